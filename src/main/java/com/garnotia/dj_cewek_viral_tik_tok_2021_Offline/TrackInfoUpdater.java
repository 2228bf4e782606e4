package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

final class TrackInfoUpdater implements Runnable {
  final Audioplayer_1623979455_d80df698a2 owner;
  final AudioItem item;

  TrackInfoUpdater(Audioplayer_1623979455_d80df698a2 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    Audioplayer_1623979455_d80df698a2.resetTrackInfo(owner);
    Audioplayer_1623979455_d80df698a2.clearDisplay(owner);
    owner.trackName = item.title;
    owner.artist = "";
    owner.album = "";
    owner.genre = "";
    owner.lyrics = "";
    owner.trackUrl = item.url;
    Audioplayer_1623979455_d80df698a2.refreshTrackViews(owner);
    owner.infoReady = true;
    owner.showDialog(2);
  }

}
