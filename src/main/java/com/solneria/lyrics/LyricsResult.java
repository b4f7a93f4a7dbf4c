/*
 * An immutable holder of four tag strings, built only inside this package. The year is kept as
 * text, not as a number.
 */
package com.solneria.lyrics;

/**
 * The tags of an audio file. A tag the file does not have is an empty string.
 */
public class LyricsResult {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    LyricsResult(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
