/*
 * STAND-IN for the downloader library com.download.library (see Extra): the entry point that
 * makes a request for a URL.
 */
package com.download.library;

import android.content.Context;

public class DownloadImpl {

    private static DownloadImpl instance;

    private DownloadImpl() {
    }

    public static synchronized DownloadImpl getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadImpl();
        }
        return instance;
    }

    public ResourceRequest with(String url) {
        return new ResourceRequest(url);
    }
}
