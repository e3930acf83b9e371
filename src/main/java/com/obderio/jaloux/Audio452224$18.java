package com.obderio.jaloux;

/**
 * Tag-less fallback: only title and description come from the item, and every tag field is
 * blanked.
 */
final class Audio452224$18
  implements Runnable
{
  final Audio452224 this$0;
  final AudioItem val$item;

  Audio452224$18(Audio452224 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Same fields as the tags listener, but the panel is shown before they are filled.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoDialog();
    this.this$0.showTrackInfoPanel();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
