package com.syrorex.lib.ui.control.webview.utils;

import android.webkit.URLUtil;

public class Utils {

    /**
     * Guesses a download's file name from its URL, Content-Disposition and mime type.
     */
    public static String guessFileName(String url, String contentDisposition, String mimetype) {
        // Returns exactly what URLUtil guesses. Nothing here changes or checks the name.
        return URLUtil.guessFileName(url, contentDisposition, mimetype);
    }
}
