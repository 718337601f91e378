package com.syrorex.lib.ui.control.webview.model;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The in-app downloader: fetches a URL into the Downloads folder and tells the user when it is
 * saved.
 */
public class DownloadFile extends AsyncTask<String, Void, File> {

    private final Activity mActivity;

    public DownloadFile(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Runs off the main thread and reads only urls[0]. Any failure returns null, so onPostExecute
     * shows nothing.
     */
    @Override
    protected File doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Reading a header connects the request, so the name comes from the response headers
            // before the body is read.
            String fileName = URLUtil.guessFileName(urls[0], connection.getHeaderField("Content-Disposition"), connection.getContentType());
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            // FileOutputStream truncates, so an existing file with the same name in Downloads is
            // overwritten.
            File file = new File(dir, fileName);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 at the end. Only the first read bytes are written, because the
                // last chunk is usually shorter than 8192.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return file;
        } catch (Exception e) {
            Log.e("DownloadFile", "download failed: " + urls[0], e);
            return null;
        } finally {
            // Runs on success and on failure, once the streams above are closed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        // Only a saved file is announced. A failure is only logged in doInBackground.
        if (file != null) {
            Toast.makeText(mActivity, "Download Complete", Toast.LENGTH_SHORT).show();
        }
    }
}
