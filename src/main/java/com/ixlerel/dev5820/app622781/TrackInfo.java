package com.ixlerel.dev5820.app622781;

/**
 * Tags read from an audio file; any of them may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
}
