package com.obderio.jaloux;

final class Audio452224$16 implements StreamMetadataRequest.Listener
{
  final Audio452224 this$0;
  final AudioItem val$item;

  Audio452224$16(Audio452224 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.this$0.showTrackInfo(this.val$item, metadata);
  }

  @Override
  public final void onError(String body, int code)
  {
    // Only these two error codes keep the received text
    switch (code)
    {
    case -3:
    case -1:
      this.this$0.lastBadHtml = body;
      break;
    default:
      break;
    }
  }
}
