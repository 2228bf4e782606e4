/*
 * Holds a PageRequest's status code and up to maxBytes of body; data is empty when the status was
 * 400 or above.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

/**
 * The HTTP status of a PageRequest and the bytes it read.
 */
final class PageResponse {
    final int statusCode;
    final byte[] data;

    PageResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
