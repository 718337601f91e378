package com.syrorex.lib.ui.control.webview.module;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's JavaScript interface for blob downloads: the page script from
 * getBase64StringFromBlobUrl reads the blob and hands its data here, where it is saved in
 * Downloads.
 */
public class JavaScriptInterface {

    /** The name the page script calls this interface by. */
    public static final String NAME = "Android";

    /**
     * Returns the page script that reads the blob at blobUrl and hands its data, as base64 with its
     * mime type, to getBase64FromBlobData.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // The script runs inside the page, so it can read a blob: URL that only the page can
        // reach. It hands data over only on status 200. readAsDataURL gives
        // "data:text/plain;base64,QUJD", and the part after the first comma ("QUJD") is what is
        // passed on.
        return "javascript: var xhr = new XMLHttpRequest();"
                + "xhr.open('GET', '" + blobUrl + "', true);"
                + "xhr.responseType = 'blob';"
                + "xhr.onload = function(e) {"
                + "  if (this.status == 200) {"
                + "    var blob = this.response;"
                + "    var reader = new FileReader();"
                + "    reader.readAsDataURL(blob);"
                + "    reader.onloadend = function() {"
                + "      var data = reader.result;"
                + "      " + NAME + ".getBase64FromBlobData(data.substring(data.indexOf(',') + 1), blob.type);"
                + "    };"
                + "  }"
                + "};"
                + "xhr.send();";
    }

    /**
     * Without this annotation the page script cannot call the method. WebView calls it off the
     * main thread.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data, String mimeType) {
        // Null for an unknown or null mime type. The file then gets no extension.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // The name is built from the current millis, e.g. "download_<millis>.txt". Two blobs in
        // the same millisecond share a name, and the later one overwrites the earlier.
        File file = new File(dir, "download_" + System.currentTimeMillis() + (extension != null ? "." + extension : ""));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Base64.DEFAULT decoding also accepts line-wrapped input.
            out.write(Base64.decode(base64Data, Base64.DEFAULT));
            Log.i("JavaScriptInterface", "blob saved: " + file);
        } catch (IOException e) {
            // The page is never told of a failure. It is only logged.
            Log.e("JavaScriptInterface", "blob not saved: " + file, e);
        }
    }
}
