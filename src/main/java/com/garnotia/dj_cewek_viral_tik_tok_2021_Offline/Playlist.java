/*
 * Holds an immutable playlist: metadata strings and a fixed track list. Storage writes a playlist
 * as a magic int, six strings, a track count and four strings per track, and reads the same order
 * back through a Builder. Storage and Builder each keep a volatile State that the main thread can
 * set to CANCELLED. Their loops check it between tracks and stop early, and a cancel is never
 * overwritten by FINISHED.
 */
package com.garnotia.dj_cewek_viral_tik_tok_2021_Offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. Storage reads and writes it as one of the app's private files;
 * Builder makes it from track arrays. Both can be cancelled from the main thread while the worker
 * thread of a playlist manager runs them.
 */
public class Playlist {
    final String id;
    final String title;
    final String description;
    final String imageUrl;
    final String author;
    final String category;
    final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String imageUrl, String author, String category,
             List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.author = author;
        this.category = category;
        // The tracks are copied, so tracks a Builder adds later never change a Playlist it already
        // built.
        this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
    }

    public static class Storage {
        /**
         * Builder uses this enum as well.
         */
        enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Marks the start of a playlist file, so a file of another kind is told apart from one
         * that breaks off.
         */
        private static final int MAGIC = 0x504c5331;

        /**
         * Set to CANCELLED by the main thread to stop a read in progress.
         */
        volatile State state = State.PENDING;
        /**
         * When the file read was written.
         */
        long timestamp;
        /**
         * Set by the one-argument constructor for write, or by a read that gets through all its
         * tracks; otherwise it stays null.
         */
        private Playlist playlist;

        Storage() {
        }

        Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't be
         * read; a file that is not a playlist leaves the storage failed.
         */
        void read(Context context, String filename) throws IOException {
            // A cancel before the read starts leaves the state CANCELLED and touches no file.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            // Set before the file is opened; File.lastModified returns 0 for a missing file, and
            // the open then throws FileNotFoundException.
            timestamp = context.getFileStreamPath(filename).lastModified();
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                // A wrong magic number returns without throwing, so callers must check isFailed as
                // well as catching exceptions.
                if (in.readInt() != MAGIC) {
                    state = State.FAILED;
                    return;
                }
                // Fields are read in the same order write puts them: id, title, description,
                // imageUrl, author, category, count, then url, title, description and trackType
                // for each track. Nulls were written as "" and so come back as "".
                Builder builder = new Builder(in.readUTF(), in.readUTF());
                builder.description = in.readUTF();
                builder.imageUrl = in.readUTF();
                builder.author = in.readUTF();
                builder.category = in.readUTF();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // A cancel mid-way returns with playlist unchanged, so createPlaylist does not
                    // see the tracks read so far.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    builder.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = builder.build();
                // A cancel that arrives after the loop keeps the state CANCELLED even though the
                // playlist was built.
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (IOException e) {
                // A file that breaks off ends in an EOFException, an IOException, and so leaves
                // the storage FAILED as well as throwing.
                state = State.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Returns null when no playlist was passed in and no read got through all its tracks.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            // Write does not check for a cancel and always runs to the end or to an exception;
            // playlist must have been passed to the constructor.
            state = State.RUNNING;
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                out.writeInt(MAGIC);
                for (String field : new String[]{playlist.id, playlist.title, playlist.description,
                        playlist.imageUrl, playlist.author, playlist.category}) {
                    // writeUTF can't take null, so null is stored as "". A string longer than
                    // 65535 encoded bytes makes writeUTF throw UTFDataFormatException, which
                    // leaves the storage FAILED.
                    out.writeUTF(field == null ? "" : field);
                }
                // The count goes before the tracks so read knows how many records follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    for (String field : new String[]{track.url, track.title, track.description, track.trackType}) {
                        out.writeUTF(field == null ? "" : field);
                    }
                }
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }
    }

    public static class Builder {
        /**
         * Package-visible so Storage.read can fill them directly.
         */
        String description;
        String imageUrl;
        String author;
        String category;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel from the main thread is seen by the loop in addTracks on the worker
         * thread.
         */
        private volatile Storage.State state = Storage.State.PENDING;

        Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // All four arrays must be at least files.length long, or an
            // ArrayIndexOutOfBoundsException is thrown. A cancel stops the loop and keeps the
            // tracks added so far; a later call after FINISHED adds more tracks to the same list.
            if (state != Storage.State.CANCELLED) {
                state = Storage.State.RUNNING;
                for (int i = 0; (i < files.length) && (state != Storage.State.CANCELLED); i++) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                if (state == Storage.State.RUNNING) {
                    state = Storage.State.FINISHED;
                }
            }
            return this;
        }

        /**
         * Can be called in any state; after a cancel it builds with whatever tracks were added.
         */
        Playlist build() {
            return new Playlist(id, title, description, imageUrl, author, category, tracks);
        }

        void cancel() {
            state = Storage.State.CANCELLED;
        }

        boolean isPending() {
            return state == Storage.State.PENDING;
        }

        boolean isRunning() {
            return state == Storage.State.RUNNING;
        }

        boolean isCancelled() {
            return state == Storage.State.CANCELLED;
        }
    }
}
