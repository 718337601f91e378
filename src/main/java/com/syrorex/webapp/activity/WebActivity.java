package com.syrorex.webapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.syrorex.lib.ui.control.webview.module.JavaScriptInterface;
import com.syrorex.lib.ui.control.webview.utils.Downloader;
import com.syrorex.network.SwingCommonClient;
import com.syrorex.utils.SwingUtils;
import com.syrorex.webapp.R;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main web screen: shows the site in a WebView, opens URLs handed to it by pushes and by the
 * "handle_intent" broadcast, and runs a push it was given once it is in front.
 */
public class WebActivity extends AppCompatActivity {

    private WebView mainWebView;
    private JSONObject pushData;

    /**
     * Listens for the "handle_intent" local broadcast. Its "name" extra is the URL to open.
     */
    private final BroadcastReceiver handleIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HandleIntent(intent.getStringExtra("name"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // webview-only apps hide the action bar, and the menu with it
        if (SwingVariable.IS_HIDE_TOOLBAR) {
            getSupportActionBar().hide();
        }
        // Registered before the page loads. onDestroy clears it only while it still points at this
        // instance.
        SwingSingleton.getInstance().setWebActivity(this);

        mainWebView = findViewById(R.id.webview);
        WebSettings settings = mainWebView.getSettings();
        // JavaScript is needed for the blob script and the JavaScriptInterface calls.
        settings.setJavaScriptEnabled(true);
        // Appends the app's marker and keeps the WebView's own agent in front.
        settings.setUserAgentString(settings.getUserAgentString() + SwingVariable.getUserAgent());
        // links stay inside the app
        mainWebView.setWebViewClient(new WebViewClient());
        // Downloads started by the page go to Downloader, which asks before fetching.
        mainWebView.setDownloadListener(new Downloader(this, mainWebView));
        // The name must match the one the blob script calls, JavaScriptInterface.NAME.
        mainWebView.addJavascriptInterface(new JavaScriptInterface(), JavaScriptInterface.NAME);

        // Unregistered in onDestroy. Until then a broadcast loads its URL even when this screen is
        // not in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(handleIntentReceiver, new IntentFilter("handle_intent"));

        // Push JSON text from the launching intent. Bad JSON is only printed; valid JSON waits and
        // runs in onResume.
        String pushString = getIntent().getStringExtra("push_data");
        if (pushString != null) {
            try {
                setPushData(new JSONObject(pushString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored homeUrl takes precedence over WEBVIEW_LOAD_SRC.
        String homeUrl = prefs.getString("homeUrl", SwingVariable.WEBVIEW_LOAD_SRC);
        Uri home = Uri.parse(homeUrl);
        SwingSingleton.getInstance().setWebServerUrl(home.getScheme() + "://" + home.getAuthority());

        // Priority order: the intent's data URI, then the "url" extra, then the first-run URL
        // (which defaults to home), then home.
        String url;
        if (getIntent().getData() != null) {
            url = getIntent().getData().toString();
        } else if (getIntent().getStringExtra("url") != null) {
            url = getIntent().getStringExtra("url");
        } else if (SwingVariable.IS_FIRST_RUN) {
            url = prefs.getString("firstRunUrl", homeUrl);
        } else {
            url = homeUrl;
        }
        mainWebView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pushData != null) {
            // Cleared before running so that a later onResume never runs the same push twice.
            JSONObject push = pushData;
            pushData = null;
            try {
                // convertOnsToModel drops JSON nulls and turns every other value into text.
                SwingCommonClient.runPushNotification(SwingUtils.convertOnsToModel(push), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (SwingVariable.IS_HIDE_TOOLBAR) {
            // Returning false shows no menu.
            return false;
        }
        getMenuInflater().inflate(R.menu.web_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_notifications) {
            startActivity(new Intent(this, NotificationActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(handleIntentReceiver);
        // A newer WebActivity that has already registered itself is left in place.
        if (SwingSingleton.getInstance().getWebActivity() == this) {
            SwingSingleton.getInstance().setWebActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Opens the URL in the WebView, or outside the app when it carries #target=_system or
     * #target=_blank.
     */
    public void HandleIntent(String url) {
        if (url.contains("#target=_system") || url.contains("#target=_blank")) {
            String outsideUrl = url.replace("#target=_system", "").replace("#target=_blank", "");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(outsideUrl)));
        } else {
            mainWebView.loadUrl(url);
        }
    }

    public WebView getMainWebView() {
        return mainWebView;
    }

    /** Leaves a push pending; it runs when this screen is next resumed. */
    public void setPushData(JSONObject pushData) {
        // Only the latest push is kept if this is called twice before the next resume.
        this.pushData = pushData;
    }
}
