package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final Audioplayer_1623978803_d7c42d2e70 owner;

  TrackInfoErrorToast(Audioplayer_1623978803_d7c42d2e70 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Removes the same dialog the success paths remove, then reports the failure with a long
    // toast.
    // Dialog 2 is not opened, and trackInfoShown stays unchanged.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
