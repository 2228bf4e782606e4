/*
 * Runnable that opens dialog 2 with only the item's title and URL. It first dismisses dialog 3,
 * cancels the timeout and releases the request, and it leaves the other info fields blank.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

final class TrackInfoUpdater implements Runnable {
  final Audioplayer_1623978803_d7c42d2e70 owner;
  final AudioItem item;

  TrackInfoUpdater(Audioplayer_1623978803_d7c42d2e70 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void run() {
    owner.removeDialog(3);
    owner.cancelInfoTimeout();
    owner.releaseInfoRequest();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoUrl = item.url;
    owner.updateInfoDialog();
    owner.trackInfoShown = true;
    owner.showDialog(2);
  }

}
