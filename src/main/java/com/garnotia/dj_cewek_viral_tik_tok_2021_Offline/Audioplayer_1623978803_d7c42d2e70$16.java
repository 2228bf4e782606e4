package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

final class Audioplayer_1623978803_d7c42d2e70$16 implements PageRequest.Callback {

	final Audioplayer_1623978803_d7c42d2e70 activity;
	final AudioItem item;
	
	Audioplayer_1623978803_d7c42d2e70$16(Audioplayer_1623978803_d7c42d2e70 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onResponse(PageResponse cfs) {
		activity.onPageResponse(item, cfs);
    }

	@Override
	public final void onError(String cookie, int errorCode) {
		// The cookie is kept only for error codes -3 and -1. Other errors are dropped without a
		// retry or message.
		if ((errorCode == -3) || (errorCode == -1)) {
		    activity.cookie = cookie;
		}
	}
}
