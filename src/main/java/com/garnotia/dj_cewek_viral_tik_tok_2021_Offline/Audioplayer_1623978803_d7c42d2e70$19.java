package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.widget.Toast;

final class Audioplayer_1623978803_d7c42d2e70$19 implements Runnable {
	
	final Audioplayer_1623978803_d7c42d2e70 activity;
	
	Audioplayer_1623978803_d7c42d2e70$19(Audioplayer_1623978803_d7c42d2e70 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// This only dismisses dialog 3 and shows a long toast. Dialog 2 is not opened and
		// trackInfoShown stays unchanged.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
