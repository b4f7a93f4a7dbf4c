/*
 * A one-method interface, so a screen can hold any of the three task types under one type and
 * cancel it.
 */
package com.solneria.lyrics;

/**
 * A running track-info request that a screen keeps so it can cancel it. A cancelled task calls no
 * listener. Downloader, AssetMetadataTask and RemoteMetadataTask are AsyncTasks, whose own
 * cancel(boolean) fills this.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
