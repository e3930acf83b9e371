/*
 * A posted runnable for the failure path of the track info request on an Audio452224 screen. It
 * closes the progress dialog and shows a toast with the screen as its context, so it must run on
 * the main thread.
 */
package com.obderio.jaloux;

import android.widget.Toast;

final class TrackInfoFailure
  implements Runnable
{
  final Audio452224 activity;

  TrackInfoFailure(Audio452224 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // The failure path removes the progress dialog and only shows a toast; no track fields change.
    this.activity.removeDialog(Audio452224.DIALOG_PROGRESS_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
