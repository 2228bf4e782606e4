/*
 * Reads artist, album and genre from an ID3v2.3 or ID3v2.4 tag at the start of a byte array, such
 * as the head of a track that PageRequest fetches. fromId3 checks the header, skips an extended
 * header, then walks the frames up to the tag end or the array end. It decodes only the three
 * wanted text frames and leaves a field as "" when its frame is missing.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Artist, album and genre, as an ID3v2 tag at the head of a track holds them in its TPE1, TALB
 * and TCON text frames.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String genre = "";

    /**
     * Returns null when the bytes do not start with an ID3v2.3 or ID3v2.4 tag. Frames cut off by
     * the end of the bytes are left out.
     */
    static TrackInfo fromId3(byte[] data) {
        // The 10-byte header is "ID3", a major version byte, a revision byte, a flags byte and
        // four size bytes.
        if ((data.length < 10) || (data[0] != 'I') || (data[1] != 'D') || (data[2] != '3')
                || (data[3] < 3) || (data[3] > 4)) {
            return null;
        }
        final boolean v4 = data[3] == 4;
        // The tag size does not count the 10-byte header. For size bytes 00 00 02 01 the size is
        // 2*128+1 = 257, so end is 267. The cap at data.length lets a cut-off prefix be read only
        // as far as it goes.
        final int end = Math.min(data.length, 10 + syncsafe(data, 6));
        int pos = 10;
        // Bit 0x40 of the flags byte marks an extended header.
        if ((data[5] & 0x40) != 0) {
            // The extended header's size counts itself in 2.4 and not in 2.3.
            pos += v4 ? syncsafe(data, 10) : 4 + int32(data, 10);
        }
        final TrackInfo info = new TrackInfo();
        // The scan stops at padding, which starts with a zero byte, or when a whole 10-byte frame
        // header no longer fits before end.
        while ((pos + 10 <= end) && (data[pos] != 0)) {
            final String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            // Frame sizes are syncsafe in 2.4 and plain big-endian in 2.3.
            final int size = v4 ? syncsafe(data, pos + 4) : int32(data, pos + 4);
            final int start = pos + 10;
            // An empty or overrunning frame ends the scan; fields already found are kept.
            if ((size < 1) || (start + size > end)) {
                break;
            }
            if ("TPE1".equals(id)) {
                info.artist = text(data, start, size);
            } else if ("TALB".equals(id)) {
                info.album = text(data, start, size);
            } else if ("TCON".equals(id)) {
                info.genre = text(data, start, size);
            }
            pos = start + size;
        }
        return info;
    }

    private static int syncsafe(byte[] data, int pos) {
        // Each byte gives its low 7 bits, for a 28-bit value; bytes 00 00 01 7f give 128+127 =
        // 255.
        return ((data[pos] & 0x7f) << 21) | ((data[pos + 1] & 0x7f) << 14) | ((data[pos + 2] & 0x7f) << 7) | (data[pos + 3] & 0x7f);
    }

    private static int int32(byte[] data, int pos) {
        // A size with its top bit set comes out negative and then stops the frame loop at size <
        // 1.
        return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
    }

    /**
     * A text frame's first byte names its encoding; the text may end in a null.
     */
    private static String text(byte[] data, int start, int size) {
        // The array is indexed by the encoding byte: 0 gives Latin-1, 1 UTF-16 with a byte-order
        // mark, 2 UTF-16BE and 3 UTF-8. Any other value, including a negative byte, falls back to
        // Latin-1.
        final Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        final int encoding = data[start];
        final Charset charset = ((encoding >= 0) && (encoding < 4)) ? charsets[encoding] : StandardCharsets.ISO_8859_1;
        final String text = new String(data, start + 1, size - 1, charset);
        // Cutting at the first null drops the terminator, and when several null-separated values
        // are present it keeps only the first.
        final int nul = text.indexOf('\0');
        return (nul >= 0) ? text.substring(0, nul) : text;
    }
}
