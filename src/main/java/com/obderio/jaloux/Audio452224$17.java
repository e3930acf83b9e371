package com.obderio.jaloux;

final class Audio452224$17 implements TrackTagsListener
{
  final Audio452224 this$0;
  final AudioItem val$item;

  Audio452224$17(Audio452224 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackTags(TrackTags tags)
  {
    // Track fields are all set before refreshTrackInfoViews, so the views show this item and not
    // the one before it.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Null tags blank artist, album and year rather than leaving an earlier track's values in
    // place.
    if (tags != null)
    {
      this.this$0.trackInfoArtist = tags.artist;
      this.this$0.trackInfoAlbum = tags.album;
      this.this$0.trackInfoYear = tags.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // This path never fills the Shoutcast field.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showTrackInfoPanel();
    this.this$0.showDialog(2);
  }
}
