package com.welmebex.Anasheed_Mishari_Alafasy;

import android.text.TextUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, the modes that move it, and what the
 * screens and AudioService share about it.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the listener asked for the move; AUTOMATIC: the last track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistKind { MANUAL, PODCAST }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String folder;
    public String author;
    public String description;
    public String artwork;
    public String link;
    public String activityClassName;
    public String activitySimpleName;
    public PlaylistKind kind = PlaylistKind.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /** Kept for the callers that ask for it before they compare playlists; nothing to set up. */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    /** Returns null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return getCurrentIndex() == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True only for this very object. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /** True when the other playlist has this one's id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Moves to the next track: a random one under SHUFFLE, else the following one. At the end it
     * wraps when repeating all tracks or when asked by the listener; a track that ends by itself
     * under ONE_TRACK plays again. Returns false when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        int index = getCurrentIndex();
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && index != -1) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int next;
            do {
                next = random.nextInt(items.size());
            } while (next == index);
            currentIndex = next;
            return true;
        }
        if (index + 1 < items.size()) {
            currentIndex = index + 1;
            return true;
        }
        if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track, wrapping to the last from the first. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int index = getCurrentIndex();
        currentIndex = index > 0 ? index - 1 : items.size() - 1;
        return true;
    }
}
