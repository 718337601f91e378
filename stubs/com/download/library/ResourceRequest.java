/*
 * STAND-IN for the downloader library com.download.library (see Extra): one download. enqueue
 * fetches the URL on a background thread with the added headers and saves the file in Downloads
 * under the Content-Disposition's name (the one set here first, else the server's, else the
 * URL's), reporting to the listener on the main thread.
 */
package com.download.library;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class ResourceRequest extends Extra {

    ResourceRequest(String url) {
        mUrl = url;
    }

    /** Logs the download's progress as it goes. */
    public ResourceRequest setEnableIndicator(boolean enableIndicator) {
        mEnableIndicator = enableIndicator;
        return this;
    }

    /** This downloader checks no MD5 and opens nothing itself: the listener opens the file. */
    public ResourceRequest autoOpenIgnoreMD5() {
        return this;
    }

    public ResourceRequest setContentDisposition(String contentDisposition) {
        mContentDisposition = contentDisposition;
        return this;
    }

    /** A header with a null value is not sent. */
    public ResourceRequest addHeader(String name, String value) {
        if (value != null) {
            mHeaders.put(name, value);
        }
        return this;
    }

    public void enqueue(final DownloadListenerAdapter listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri result = null;
                Throwable error = null;
                HttpURLConnection connection = null;
                try {
                    final long started = System.currentTimeMillis();
                    connection = (HttpURLConnection) new URL(mUrl).openConnection();
                    for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (connection.getResponseCode() >= 400) {
                        throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + mUrl);
                    }
                    final String disposition = mContentDisposition != null ? mContentDisposition : connection.getHeaderField("Content-Disposition");
                    final String mimetype = connection.getContentType();
                    final long length = connection.getContentLengthLong();
                    main.post(new Runnable() {
                        public void run() {
                            listener.onStart(mUrl, mHeaders.get("User-Agent"), disposition, mimetype, length, ResourceRequest.this);
                        }
                    });
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    dir.mkdirs();
                    File file = new File(dir, URLUtil.guessFileName(mUrl, disposition, mimetype));
                    long downloaded = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            downloaded += read;
                            final long done = downloaded;
                            // In this stub the indicator is only a log line for each chunk read,
                            // whereas the real library's indicator shows the download's progress
                            // as a notification.
                            if (mEnableIndicator) {
                                Log.i("Download", mUrl + ": " + done + "/" + length);
                            }
                            main.post(new Runnable() {
                                public void run() {
                                    listener.onProgress(mUrl, done, length, System.currentTimeMillis() - started);
                                }
                            });
                        }
                    }
                    result = Uri.fromFile(file);
                } catch (Throwable t) {
                    error = t;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Uri path = result;
                final Throwable throwable = error;
                main.post(new Runnable() {
                    public void run() {
                        listener.onResult(throwable, path, mUrl, ResourceRequest.this);
                    }
                });
            }
        }).start();
    }
}
