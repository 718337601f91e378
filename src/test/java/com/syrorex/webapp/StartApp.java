/*
 * Runs the app from its launcher intent and prints each screen it reaches, with its visible texts
 * and the latest toast. It starts ApiServer and sets a device id, then polls the launcher screen
 * every 100 ms for up to 150 rounds, reprinting whenever the visible texts change. It stops at the
 * first started activity, which it builds as WebActivity and prints with the URL its WebView
 * loaded. When the toolbar isn't hidden, openList then taps Notifications and prints the list once
 * rows appear or its own 150 rounds run out.
 */
package com.syrorex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import com.syrorex.webapp.activity.NotificationActivity;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.system.resource.SwingVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone's launcher does (MyApplication, then the launcher activity from its
 * launcher intent), with the API server stand-in, and prints each screen it reaches with what it
 * shows. With -DwithToolbar=true it starts as an app that isn't webview-only, whose web screen
 * shows the action bar, and then opens the notification list from its menu. Not part of the test
 * suite: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // start returns the HttpsServer, whose getAddress shows the bound host and port.
        System.out.println("== API server stand-in on " + ApiServer.start().getAddress());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application: " + app.getClass().getName());
        // Boolean.getBoolean is true only for a system property equal to true, ignoring case.
        // Otherwise IS_HIDE_TOOLBAR keeps its current value.
        if (Boolean.getBoolean("withToolbar")) {
            SwingVariable.IS_HIDE_TOOLBAR = false;
        }
        // the device id that a phone has and Robolectric's device leaves unset
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
        // The launcher class is found from the manifest's launch intent rather than named here,
        // and that same intent is handed to it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        print(screen);
        // The texts shown now, compared each round so a screen is reprinted only when what it
        // shows changes.
        String shown = texts(screen.getWindow().getDecorView());
        for (int i = 0; i < 150; i++) {
            // Sleeping gives background work time to finish on its threads, and idling then runs
            // what it posted to the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            String now = texts(screen.getWindow().getDecorView());
            if (!now.equals(shown)) {
                shown = now;
                print(screen);
            }
            // The first started activity is built as WebActivity, and the run ends there.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(WebActivity.class, next).setup().get();
                print(screen);
                System.out.println("   WebView loaded: " + shadowOf(((WebActivity) screen).getMainWebView()).getLastLoadedUrl());
                // The Notifications action exists only while the toolbar is shown.
                if (!SwingVariable.IS_HIDE_TOOLBAR) {
                    openList(screen);
                }
                return;
            }
        }
    }

    private static void openList(Activity web) throws InterruptedException {
        System.out.println("== menu: Notifications");
        ((Toolbar) web.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(R.id.menu_notifications, 0);
        // The tap records the list's intent instead of starting it, so the list is built from that
        // intent.
        Activity list = Robolectric.buildActivity(NotificationActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.notification_list);
        // A RecyclerView with no child views has laid out no rows yet.
        for (int i = 0; i < 150 && rows.getChildCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(list);
    }

    private static void print(Activity screen) {
        System.out.println("== screen: " + screen.getClass().getSimpleName());
        System.out.println("   shows: " + texts(screen.getWindow().getDecorView()));
        // The latest toast is kept across screens, so the same toast can print again under a later
        // screen.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Walks the view tree depth first and joins each visible non-empty TextView's text in
     * brackets. For example, a button reading Retry gives "[Retry] ". A hidden view drops its
     * whole subtree.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : "[" + text + "] ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
