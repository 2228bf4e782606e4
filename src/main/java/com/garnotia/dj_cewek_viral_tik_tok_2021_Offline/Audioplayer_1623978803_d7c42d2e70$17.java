package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

final class Audioplayer_1623978803_d7c42d2e70$17 implements TrackInfoCallback {

	final Audioplayer_1623978803_d7c42d2e70 activity;
	final AudioItem item;
	
	Audioplayer_1623978803_d7c42d2e70$17(Audioplayer_1623978803_d7c42d2e70 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo iInfo) {
		// The pending request and its timeout are cleared first. Title and URL always come from
		// the item, and null info leaves the other fields blank.
		activity.removeDialog(3);
		activity.cancelInfoTimeout();
		activity.infoTitle = item.title;
		if (iInfo != null) {
			activity.infoArtist = iInfo.artist;
			activity.infoAlbum = iInfo.album;
			activity.infoGenre = iInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoUrl = item.url;
		activity.updateInfoDialog();
		activity.trackInfoShown = true;
		activity.releaseInfoRequest();
		activity.showDialog(2);
	}
}
