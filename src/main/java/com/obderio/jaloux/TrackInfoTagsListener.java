/*
 * Fills the Audio452224 screen's track info fields from one AudioItem and its tags, refreshes the
 * views, and then opens the track info panel and dialog. The progress dialog is removed first, so
 * the two dialogs are never open together.
 */
package com.obderio.jaloux;

final class TrackInfoTagsListener implements TrackTagsListener
{
  final Audio452224 activity;
  final AudioItem item;

  TrackInfoTagsListener(Audio452224 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackTags(TrackTags tags)
  {
    // Track fields are all set before refreshTrackInfoViews, so the views show this item and not
    // the one before it.
    this.activity.removeDialog(Audio452224.DIALOG_PROGRESS_GETTING_TRACK_INFO);
    this.activity.clearTrackInfoDialog();
    // The title always comes from the item, never from the tags.
    this.activity.trackInfoTitle = this.item.title;
    // Null tags blank artist, album and year rather than leaving an earlier track's values in
    // place.
    if (tags != null)
    {
      this.activity.trackInfoArtist = tags.artist;
      this.activity.trackInfoAlbum = tags.album;
      // Tag fields are copied as they are, so a TrackTags whose field is null passes that null on.
      this.activity.trackInfoYear = tags.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // This path never fills the Shoutcast field.
    this.activity.trackInfoShoutcast = "";
    // The description is also taken from the item.
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showTrackInfoPanel();
    this.activity.showDialog(Audio452224.DIALOG_SHOW_TRACK_INFO);
  }
}
