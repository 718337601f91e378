/*
 * STAND-IN for the downloader library com.download.library (see Extra): the callbacks of one
 * download, each called on the main thread.
 */
package com.download.library;

import android.net.Uri;

public class DownloadListenerAdapter {

    public void onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, Extra extra) {
    }

    public void onProgress(String url, long downloaded, long length, long usedTime) {
    }

    /**
     * Called once at the end: with the saved file's Uri, or with the error and no Uri.
     */
    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
        return false;
    }
}
