/*
 * A posted runnable for an Audio452224 screen that drops the progress dialog, fills the screen's
 * track info fields from the item alone and opens the track info dialog. Title and description are
 * the only values that vary; the other fields are always "".
 */
package com.obderio.jaloux;

/**
 * Tag-less fallback: only title and description come from the item, and every tag field is
 * blanked.
 */
final class TrackInfoWithoutTags
  implements Runnable
{
  final Audio452224 activity;
  final AudioItem item;

  TrackInfoWithoutTags(Audio452224 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same fields as the tags listener, but the panel is shown before they are filled.
    this.activity.removeDialog(Audio452224.DIALOG_PROGRESS_GETTING_TRACK_INFO);
    this.activity.clearTrackInfoDialog();
    this.activity.showTrackInfoPanel();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    // showingTrackInfo is set only after the views are refreshed and before the track info dialog
    // is shown.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio452224.DIALOG_SHOW_TRACK_INFO);
  }
}
