/*
 * DownloadTask calls these on the main thread.
 */
package com.jalbeza.audio;

/**
 * Hears how a DownloadTask goes: its progress, and its end unless it was cancelled.
 */
public interface DownloadListener {
    void onProgress(int percent);

    void onFinished(boolean success);
}
