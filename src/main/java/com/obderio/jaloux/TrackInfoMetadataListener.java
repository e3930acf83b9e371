/*
 * Receives the stream metadata result for one AudioItem and passes it to the Audio452224 screen
 * together with that item.
 */
package com.obderio.jaloux;

final class TrackInfoMetadataListener implements StreamMetadataRequest.Listener
{
  final Audio452224 activity;
  final AudioItem item;

  TrackInfoMetadataListener(Audio452224 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    // The item captured at construction is passed along, so the screen shows the track that was
    // asked about even if the selection has changed since.
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String body, int code)
  {
    // Only these two error codes keep the received text
    switch (code)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = body;
      break;
    // Any other code drops the body, and nothing on the screen changes in this method.
    default:
      break;
    }
  }
}
