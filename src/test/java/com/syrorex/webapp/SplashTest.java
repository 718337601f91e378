/*
 * Runs Splash through three start-up paths: online with the server answering, a failing init
 * request that falls back to cached init data, and no network. Each test first starts ApiServer
 * and writes a fixed ANDROID_ID into secure settings. Each path ends when Splash starts
 * WebActivity, which nextScreen waits for. loadedUrl then builds that WebActivity to read the URL
 * its WebView opened. tearDown puts the static IS_FIRST_RUN back to false so no test inherits
 * another's value.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;

import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.system.resource.SwingVariable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start-up screen, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Key under which ApiServer.devices stores the info this device posts.
     */
    private static final String DEVICE = "splash-device";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences that hold homeUrl, firstRunUrl and the cached initData.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // Robolectric leaves ANDROID_ID unset, and the posted device info is keyed by this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void tearDown() {
        SwingVariable.IS_FIRST_RUN = false;
    }

    private static Intent nextScreen(Splash splash) {
        // A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes the intent it returns, so a second call wouldn't see it again.
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Fails unless the next screen is WebActivity.
        assertEquals(WebActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String loadedUrl(Intent webScreen) {
        // Setup runs the web screen's first load, so the last loaded URL is the one it opened at
        // start.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, webScreen).setup().get();
        return shadowOf(web.getMainWebView()).getLastLoadedUrl();
    }

    @Test
    public void onlineStartPostsDeviceStoresInitDataAndOpensFirstRunThenHomeUrl() {
        // The init answer's linkUrl is stored as homeUrl, and the webviewUrlFirstRun inside
        // linkMeta is stored as firstRunUrl. This first start then loads the welcome URL.
        Intent first = nextScreen(Robolectric.buildActivity(Splash.class).setup().get());
        assertEquals("https://webapp-home.example/welcome", prefs.getString("firstRunUrl", null));
        assertEquals("https://webapp-home.example/", prefs.getString("homeUrl", null));
        assertEquals("https://webapp-home.example/welcome", loadedUrl(first));
        // The device post can land after the screen changes, so it is polled. Its fields are the
        // form fields Splash sent, with deviceInfor holding JSON that includes the package name.
        Wait.until(() -> ApiServer.devices.containsKey(DEVICE));
        assertEquals("YOUR_APP_ID", ApiServer.devices.get(DEVICE).get("appId"));
        assertTrue(ApiServer.devices.get(DEVICE).get("deviceInfor").contains("\"package_name\":\"com.syrorex.webapp\""));

        // the next start of the app, in a new process, is not a first run
        SwingVariable.IS_FIRST_RUN = false;
        // The push_data extra given to Splash must reach WebActivity unchanged.
        Intent launch = new Intent(app, Splash.class).putExtra("push_data", "{\"title\":\"Hi\"}");
        Intent next = nextScreen(Robolectric.buildActivity(Splash.class, launch).setup().get());
        assertEquals("{\"title\":\"Hi\"}", next.getStringExtra("push_data"));
        assertEquals("https://webapp-home.example/", loadedUrl(next));
    }

    @Test
    public void apiErrorShowsErrorThenOpensCachedInitData() throws Exception {
        // Seeds cached init data in the same shape the server answers with: main_home holding
        // menuFlag, linkUrl and linkMeta.
        prefs.edit().putString("initData", new JSONObject().put("main_home", new JSONObject().put("menuFlag", "MAIN_HOME")
                .put("linkUrl", "https://cached.example/").put("linkMeta", "{}")).toString()).commit();
        // Without the app, the init request gets a 404, which Volley reports as ClientError. The
        // finally puts the app back because apps is static and shared.
        JSONObject held = ApiServer.apps.remove("YOUR_APP_ID");
        try {
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            Intent next = nextScreen(splash);
            // Splash shows the error layout with the exception's class name, yet still opens
            // WebActivity with the cached link.
            assertEquals(View.VISIBLE, splash.findViewById(R.id.api_error_layout).getVisibility());
            assertEquals("com.android.volley.ClientError", ((TextView) splash.findViewById(R.id.error_code)).getText().toString());
            assertEquals("https://cached.example/", loadedUrl(next));
        } finally {
            ApiServer.apps.put("YOUR_APP_ID", held);
        }
    }

    @Test
    public void offlineStartToastsAndGoesOnWhenTheNetworkIsBack() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored, then cleared so Splash finds no
        // connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(app.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // Still offline, the retry check shows exactly one more toast.
        splash.findViewById(R.id.error_retry_btn).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // the 5 s check finds the network and the start goes on
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // nextScreen's 15 s wait leaves room for that check to run.
        nextScreen(splash);
    }
}
