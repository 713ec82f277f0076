/*
 * Holds listener counts, stream status, bitrate and song title of a server status as plain values,
 * and empty() gives one shared all-zero instance.
 */
package com.ixlerel.dev5820.app622781;

/**
 * A SHOUTcast server's status, as its /7.html page gives it.
 */
public class AudioData {

    private static final AudioData EMPTY = new AudioData(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    public AudioData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The shared "no data" value; callers compare it by identity.
     */
    public static AudioData empty() {
        // Every call returns the same object, so its public counters must not be written.
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
