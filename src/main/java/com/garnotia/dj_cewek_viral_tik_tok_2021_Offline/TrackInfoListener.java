/*
 * Callback for a track-info result. It dismisses dialog 3, cancels the timeout, fills the owner's
 * info fields from the item and the metadata, releases the request and then opens dialog 2.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

final class TrackInfoListener implements TrackInfoCallback {
  final Audioplayer_1623978803_d7c42d2e70 owner;
  final AudioItem item;

  TrackInfoListener(Audioplayer_1623978803_d7c42d2e70 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track) {
    owner.removeDialog(3);
    owner.cancelInfoTimeout();
    owner.infoTitle = item.title;
    // A null track still opens the dialog, with artist, album and genre blank.
    if (track != null) {
      owner.infoArtist = track.artist;
      owner.infoAlbum = track.album;
      owner.infoGenre = track.genre;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoUrl = item.url;
    owner.updateInfoDialog();
    owner.trackInfoShown = true;
    owner.releaseInfoRequest();
    owner.showDialog(2);
  }

}
