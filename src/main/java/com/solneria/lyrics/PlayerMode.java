/*
 * A two-value choice that carries no data; code compares the constants directly.
 */
package com.solneria.lyrics;

/**
 * How an episode that is not in the cache is played: streamed from its address, or downloaded
 * first and then played from the cache. PodcastPreferences keeps the user's choice.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
