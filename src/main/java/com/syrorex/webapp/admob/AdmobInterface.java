package com.syrorex.webapp.admob;

import android.content.Context;

/**
 * What MyApplication calls on the AdMob handler that it loads by name.
 */
public interface AdmobInterface {
    /**
     * MyApplication calls this on the handler it loaded by name.
     */
    void initialize(Context context);
}
