/*
 * Tests WebActivity built directly from intents, with homeUrl and firstRunUrl stored in
 * preferences before each test, plus the static URL builders in SwingVariable. Pushes go through
 * SwingCommonClient.runPushNotification with a map of fields. Results are read from the WebView's
 * shadow (the last loaded URL or evaluated script) or from the next activity the screen started.
 * Each check follows an idle of the main looper. tearDown resets the static IS_FIRST_RUN and
 * IS_PREMIUM_EXTENSION and destroys any screen still held.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import apiserver.ApiServer;

import com.syrorex.lib.ui.control.webview.utils.Downloader;
import com.syrorex.network.SwingCommonClient;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The main web screen, the pushes it runs, and the server URLs built on it. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Base of push links whose function query parameter names what the app does with the linkUrl
     * parameter.
     */
    private static final String MENU_NAVI = "https://cdn.app-builder.example/public_src/html/api/menu_navi.html";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WebActivity> controller;

    @Before
    public void storeUrls() {
        // Gives WebActivity the site.test:8443 URLs to open, and gives getServerHttpUrl the host
        // it builds on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("homeUrl", "https://site.test:8443/home").putString("firstRunUrl", "https://site.test:8443/welcome").commit();
    }

    @After
    public void tearDown() {
        SwingVariable.IS_FIRST_RUN = false;
        SwingVariable.IS_PREMIUM_EXTENSION = false;
        // Null when a test never started a screen or has already destroyed it itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Keeps the controller so web() and tearDown reach the same screen.
     */
    private WebActivity start(Intent intent) {
        controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        return controller.get();
    }

    private ShadowWebView web() {
        return shadowOf(controller.get().getMainWebView());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webScreenOpensDeepLinkRunsPushOnceAndOpensHandedUrls() {
        Intent intent = new Intent(app, WebActivity.class).putExtra("url", "https://site.test:8443/deep")
                .putExtra("push_data", "{\"linkUrl\":\"https://site.test:8443/pushed\"}");
        WebActivity activity = start(intent);
        // Setup registers the screen in SwingSingleton, sets a user agent ending with getUserAgent
        // and attaches a Downloader.
        assertSame(activity, SwingSingleton.getInstance().getWebActivity());
        assertTrue(activity.getMainWebView().getSettings().getUserAgentString().endsWith(SwingVariable.getUserAgent()));
        assertTrue(web().getDownloadListener() instanceof Downloader);
        idle();
        // After idling, the push_data link replaces the url extra as the last load.
        assertEquals("https://site.test:8443/pushed", web().getLastLoadedUrl());

        // A local handle_intent broadcast loads the URL held in its name extra.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("handle_intent").putExtra("name", "https://site.test:8443/news"));
        idle();
        assertEquals("https://site.test:8443/news", web().getLastLoadedUrl());

        // Resuming again must not rerun push_data, so the broadcast URL stays the last one loaded.
        controller.pause().resume();
        idle();
        assertEquals("the push runs once", "https://site.test:8443/news", web().getLastLoadedUrl());

        // A #target=_blank suffix sends the link outside as ACTION_VIEW, with the fragment
        // stripped.
        activity.HandleIntent("https://other.test/page#target=_blank");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.test/page", outside.getDataString());

        // Destroying clears the singleton's reference. Setting controller to null keeps tearDown
        // from destroying the screen a second time.
        controller.pause().stop().destroy();
        controller = null;
        assertNull(SwingSingleton.getInstance().getWebActivity());
    }

    @Test
    public void webScreenOpensFirstRunUrlOnFirstRunElseHomeUrl() {
        // IS_FIRST_RUN true picks firstRunUrl and false picks homeUrl. The first screen is
        // destroyed before the second one starts.
        SwingVariable.IS_FIRST_RUN = true;
        start(new Intent(app, WebActivity.class));
        assertEquals("https://site.test:8443/welcome", web().getLastLoadedUrl());
        controller.pause().stop().destroy();

        SwingVariable.IS_FIRST_RUN = false;
        start(new Intent(app, WebActivity.class));
        assertEquals("https://site.test:8443/home", web().getLastLoadedUrl());
    }

    /**
     * Builds the data a push carries. A null link leaves linkUrl out, giving a push with no link.
     */
    private static HashMap<String, String> push(String linkUrl) {
        HashMap<String, String> push = new HashMap<>();
        if (linkUrl != null) {
            push.put("linkUrl", linkUrl);
        }
        return push;
    }

    @Test
    public void pushMenuNaviLinksOpenPageOrRunCommand() {
        start(new Intent(app, WebActivity.class));

        assertTrue(SwingCommonClient.runPushNotification(push(MENU_NAVI + "?function=app_page&linkUrl=https%3A%2F%2Fsite.test%3A8443%2Fpage"), app));
        idle();
        assertEquals("https://site.test:8443/page", web().getLastLoadedUrl());

        // function=command passes the decoded parameter, open"menu, to
        // swingDeviceScript.handleCommand as a JavaScript string, with its double quote escaped by
        // a backslash.
        assertTrue(SwingCommonClient.runPushNotification(push(MENU_NAVI + "?function=command&linkUrl=open%22menu"), app));
        idle();
        assertEquals("swingDeviceScript.handleCommand(\"open\\\"menu\")", web().getLastEvaluatedJavascript());
    }

    @Test
    public void pushPlainLinkOpensInsideAndSystemLinkOutside() {
        WebActivity activity = start(new Intent(app, WebActivity.class));

        // A plain link returns false yet still loads in the WebView.
        assertFalse(SwingCommonClient.runPushNotification(push("https://site.test:8443/plain"), app));
        idle();
        assertEquals("https://site.test:8443/plain", web().getLastLoadedUrl());

        // A #target=_system link returns true and opens outside without the fragment, leaving the
        // WebView on the previous URL.
        assertTrue(SwingCommonClient.runPushNotification(push("https://other.test/x#target=_system"), app));
        idle();
        assertEquals("https://other.test/x", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://site.test:8443/plain", web().getLastLoadedUrl());
    }

    @Test
    public void pushWithoutLinkShowsDialog() {
        start(new Intent(app, WebActivity.class));
        HashMap<String, String> push = push(null);
        push.put("title", "Sale");
        push.put("body", "Half price today");

        // With no link, the title and body show in an AlertDialog whose positive button reads the
        // confirm string.
        assertTrue(SwingCommonClient.runPushNotification(push, app));
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sale", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Half price today", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.confirm), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void premiumPushPostsItsReceiveLog() throws Exception {
        ApiServer.start();
        SwingVariable.ANDROID_ID = "web-device";
        // With the premium extension on, the push posts a receive log that ApiServer keys by
        // receiveId, holding messageId and the device id as uuid. The link still loads.
        SwingVariable.IS_PREMIUM_EXTENSION = true;
        start(new Intent(app, WebActivity.class));
        HashMap<String, String> push = push("https://site.test:8443/sale");
        push.put("messageId", "m-1");
        push.put("receiveId", "r-1");

        SwingCommonClient.runPushNotification(push, app);
        Wait.until(() -> ApiServer.reads.containsKey("r-1"));
        assertEquals("m-1", ApiServer.reads.get("r-1").get("messageId"));
        assertEquals("web-device", ApiServer.reads.get("r-1").get("uuid"));
        assertEquals("https://site.test:8443/sale", web().getLastLoadedUrl());
    }

    @Test
    public void serverUrlsBuildOnApiContextAndCurrentWebServer() {
        assertEquals("https://" + SwingVariable.MOBILE_CONTEXT_SERVER_URL + "/user/login-client-user",
                SwingVariable.getSwingAPIServerHttpUrl("/user/login-client-user"));
        assertEquals("https://" + SwingVariable.MAIN_CONTEXT_SERVER_URL + "page", SwingVariable.getSwingContextServerHttpUrl("page"));
        assertEquals("/Hustay.Swing.AND.YOUR_APP_ID", SwingVariable.getUserAgent());

        start(new Intent(app, WebActivity.class));
        assertEquals("https://site.test:8443/", SwingVariable.getServerHttpUrl(""));
        assertEquals("https://site.test:8443/a", SwingVariable.getServerHttpUrl("/a"));
        assertEquals("https://site.test:8443/a", SwingVariable.getServerHttpUrl("a"));
    }
}
