/*
 * STAND-IN for the downloader library com.download.library, which no registry here serves: a
 * small working downloader with just the members the app calls. Extra holds what a download was
 * asked with, and is handed back to the listener.
 */
package com.download.library;

import java.util.LinkedHashMap;
import java.util.Map;

public class Extra {
    protected String mUrl;
    protected String mContentDisposition;
    protected final Map<String, String> mHeaders = new LinkedHashMap<>();
    protected boolean mEnableIndicator;
}
