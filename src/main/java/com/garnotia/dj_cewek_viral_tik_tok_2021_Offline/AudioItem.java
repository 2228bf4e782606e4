/*
 * An immutable value for one track: its URL, which also keys the cache and playback, plus a
 * display title, a description and a track type.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

/**
 * One track of a playlist.
 */
public class AudioItem {
    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
