/*
 * Matching AsyncTask.cancel's signature lets a subclass satisfy it without extra code.
 */
package com.dralerio.lagudangdutreggae;

/**
 * A running track-info lookup that the screen can cancel. AsyncTask's cancel implements it.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
