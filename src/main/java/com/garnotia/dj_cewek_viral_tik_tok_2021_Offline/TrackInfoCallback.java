/*
 * Receives either the TrackInfo that TrackInfo.fromId3 returns or null.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

/**
 * Receives the track info read from a track's tag, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
