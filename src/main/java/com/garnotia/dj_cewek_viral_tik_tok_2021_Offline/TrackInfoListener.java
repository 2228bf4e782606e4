package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

final class TrackInfoListener implements TrackInfoCallback {
  final Audioplayer_1623979455_d80df698a2 owner;
  final AudioItem item;

  TrackInfoListener(Audioplayer_1623979455_d80df698a2 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track) {
    owner.removeDialog(3);
    Audioplayer_1623979455_d80df698a2.resetTrackInfo(owner);
    owner.trackName = item.title;
    if (track != null) {
      owner.artist = track.artist;
      owner.album = track.album;
      owner.genre = track.genre;
    } else {
      owner.artist = "";
      owner.album = "";
      owner.genre = "";
    }
    owner.lyrics = "";
    owner.trackUrl = item.url;
    Audioplayer_1623979455_d80df698a2.refreshTrackViews(owner);
    owner.infoReady = true;
    Audioplayer_1623979455_d80df698a2.clearDisplay(owner);
    owner.showDialog(2);
  }

}
