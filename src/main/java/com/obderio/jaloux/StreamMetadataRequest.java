/*
 * Declares only the callback through which a metadata fetch hands back either a StreamMetadata or
 * the failure's text and code.
 */
package com.obderio.jaloux;

/**
 * a request for a stream's metadata; only its listener is used.
 */
public final class StreamMetadataRequest {
    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        /**
         * body is the text received, when there was any; code tells what went wrong.
         */
        void onError(String body, int code);
    }
}
