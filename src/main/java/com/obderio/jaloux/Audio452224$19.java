package com.obderio.jaloux;

import android.widget.Toast;

final class Audio452224$19
  implements Runnable
{
  final Audio452224 this$0;

  Audio452224$19(Audio452224 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    // The failure path removes dialog 3 and only shows a toast; no track fields change.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
