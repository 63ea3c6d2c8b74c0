package com.zalvono.lib.net;

/**
 * Told how many bytes of a transfer have gone so far.
 */
public interface ProgressUpdateListener {
    void onProgressUpdate(long transferred, String src);
}
