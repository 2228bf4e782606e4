package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

final class Audioplayer_1623978803_d7c42d2e70$18 implements Runnable {
	
	final Audioplayer_1623978803_d7c42d2e70 activity;
	final AudioItem item;
	
	Audioplayer_1623978803_d7c42d2e70$18(Audioplayer_1623978803_d7c42d2e70 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// The dialog is filled from the item alone, with artist, album, genre and comment blank,
		// and trackInfoShown is set as on a successful lookup.
		activity.removeDialog(3);
		activity.cancelInfoTimeout();
		activity.releaseInfoRequest();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateInfoDialog();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
