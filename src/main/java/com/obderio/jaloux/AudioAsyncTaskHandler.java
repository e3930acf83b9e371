/*
 * two callbacks, one per outcome, each given a single long; AssetMetadataLoader calls only
 * onSuccess.
 */
package com.obderio.jaloux;

/**
 * told on the main thread how a file loader ended: onSuccess with the file's length in bytes,
 * onError with the HTTP code (-1 when the server could not be reached).
 */
public interface AudioAsyncTaskHandler {
    void onSuccess(long count);

    void onError(long count);
}
