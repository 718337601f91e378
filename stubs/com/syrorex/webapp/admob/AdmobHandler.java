/*
 * STAND-IN: AdMob is an ad service and is not rebuilt here. This plain handler only says that no
 * ad service is here, so that MyApplication's reflective load finds a class when IS_USE_ADMOB is on.
 */
package com.syrorex.webapp.admob;

import android.content.Context;
import android.util.Log;

public class AdmobHandler implements AdmobInterface {

    @Override
    public void initialize(Context context) {
        Log.i("AdmobHandler", "no ad service here: AdMob is a stand-in");
    }
}
