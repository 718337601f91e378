/*
 * Shows a splash screen, stores device and package identity in shared static fields, and waits
 * until the device is online before starting the app. Once online, loadApp waits out the splash
 * timeout on a background thread. It then either opens WebActivity with compiled-in URLs, or posts
 * device info and fetches init JSON from the server. Fetched JSON is cached in default
 * preferences, and loadInitData turns it into homeUrl and, on first run, firstRunUrl preferences.
 * If the fetch fails, the error is shown and the cached JSON is used instead; the
 * isAvailableNetwork flag keeps the connectivity checks from starting loadApp twice.
 */
package com.syrorex.webapp.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syrorex.system.variable.Variable;
import com.syrorex.webapp.DetectConnection;
import com.syrorex.webapp.R;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity whose only job is to prepare URLs and shared state, then hand off to
 * WebActivity and finish itself.
 */
public class Splash extends AppCompatActivity {

    /**
     * Retry button, error panel and error text, shown only after the init request fails.
     */
    private Button error_retry_button;
    private LinearLayout api_error_layout;
    private TextView error_code_textview;

    /**
     * Application context used for connectivity checks; set in onCreate before the first check,
     * and read lazily by the retry listener at click time.
     */
    private Context mContext;

    private String initPathUrl;

    /**
     * Package-named private preferences holding the "firstrun" flag; null until onCreate, so
     * isFirstRun must not run before that.
     */
    private SharedPreferences prefs;
    /**
     * Polls connectivity every 5 seconds while offline; cancelled once a connection is seen or
     * when the activity is destroyed.
     */
    private Timer internetTimer;
    /**
     * Becomes true the moment a connection is seen and loadApp is started, so later checks skip
     * starting it again.
     */
    private boolean isAvailableNetwork;
    private String initRequestUrl;

    public Splash() {
        this.prefs = null;
        this.internetTimer = new Timer();
        this.isAvailableNetwork = false;
        // Init endpoint is built once here; the retry button and loadApp both reuse it.
        this.initRequestUrl = SwingVariable.getSwingAPIServerHttpUrl("/webview/v3_webview_init");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        /**
         *
         * Setup For Deep Link URL in App;
         *
         */
        String data_url = this.getIntent().getStringExtra("url");
        // A "url" extra overrides the static start URL, which is later forwarded to WebActivity
        // under the same extra name.
        if(data_url != null)  {
            SwingVariable.INIT_LOAD_URL = data_url;
        }

        /**
         *
         * Setup For Notification Channel;
         *
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26 (O), so older devices skip this block.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id of the channel.
            String id = "channel_id";
            // The user-visible name of the channel.
            CharSequence name = "channel_name";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            notificationManager.createNotificationChannel(mChannel);

            // The user-visible name of the channel, also used as its id.
            CharSequence oname = "com.syrorex.custom.ANDROID";
            int oimportance = NotificationManager.IMPORTANCE_DEFAULT;
            // This second channel uses the same string as both its id and its visible name.
            NotificationChannel mOChannel = new NotificationChannel(oname.toString(), oname, oimportance);
            notificationManager.createNotificationChannel(mOChannel);
        }

        /**
         * To remove notification bar;
         */
        try {
            // Full-screen flag hides the status bar during the splash; a failure here is printed
            // and ignored.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both values are read later by the request headers and the device-info params, so they
        // must be set before any request starts.
        SwingVariable.ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SwingVariable.ANDROID_PACKAGE_NAME = this.getPackageName();

        // Kept separate from the default shared preferences, which hold the URLs, init data and
        // install date.
        this.prefs = this.getSharedPreferences(SwingVariable.ANDROID_PACKAGE_NAME, Context.MODE_PRIVATE);
        Variable.APP_ID = "YOUR_APP_ID";
        Variable.TMP_PW = "YOUR_TMP_PW";
        // Lets other screens know whether a drawable named "custom_loading" is bundled.
        SwingVariable.IS_EXIST_CUSTOM_LOADING_ICON = isResourceExist(this, "custom_loading");

        error_retry_button = this.findViewById(R.id.error_retry_btn);
        api_error_layout = this.findViewById(R.id.api_error_layout);
        error_code_textview = this.findViewById(R.id.error_code);

        error_retry_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checkInternetConnection returns true when offline. A retry goes straight to the
                // init request, skipping the splash wait and the device update.
                boolean isNetWorkOff = DetectConnection.checkInternetConnection(mContext);
                if (isNetWorkOff) {
                    Toast.makeText(getApplicationContext(),getString(R.string.internet_error),Toast.LENGTH_SHORT).show();
                } else {
                    requestForHomeUrl(initRequestUrl);
                }
            }
        });

        // Must be assigned before the check below, which passes it to DetectConnection.
        this.mContext = getApplicationContext();

        boolean isNetWorkOff = DetectConnection.checkInternetConnection(this.mContext);
        if (isNetWorkOff) {
            Toast.makeText(getApplicationContext(),getString(R.string.internet_error),Toast.LENGTH_SHORT).show();
            // Offline start: the first poll runs immediately, then every 5000 ms on the timer's
            // own thread.
            internetTimer.schedule(new CheckConnection(this), 0, 5000);
        } else {
            // The flag is set before loadApp so the onResume that follows onCreate does not start
            // the app a second time.
            this.isAvailableNetwork = true;
            this.loadApp();
        }
    }

    // synchronized with the connection check's timer thread, so only one of them starts the app
    @Override
    protected synchronized void onResume() {
        super.onResume();

        // Covers the user coming back online, for example after leaving and returning to the app,
        // without waiting for the next timer tick.
        if(!this.isAvailableNetwork) {
            boolean isNetWorkOff = DetectConnection.checkInternetConnection(this.mContext);
            if (isNetWorkOff) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
            } else {
                this.isAvailableNetwork = true;
                this.loadApp();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending connectivity poll so the task cannot start WebActivity after this
        // activity is gone.
        internetTimer.cancel();
    }

    private void loadApp() {
        // The wait advances in 100 ms steps, so it rounds up: 1500 gives 15 sleeps, 150 gives 2
        // sleeps (200 ms), and 0 or less gives none.
        final int splashTimeOut = SwingVariable.SPLASH_TIMEOUT;

        Thread splashThread = new Thread() {
            int wait = 0;

            public void run() {
                try {
                    super.run();
                    if (splashTimeOut > 0) {
                        while (this.wait < splashTimeOut) {
                            sleep(100);
                            this.wait += 100;
                        }
                    }
                } catch (Exception e) {
                    // an interrupted wait still continues to start the app below
                } finally {
                    // Webview-only permanent mode skips the server entirely and stores the
                    // compiled-in home and first-run URLs.
                    if(SwingVariable.IS_WEBVIEW_ONLY && SwingVariable.IS_PERMERNENT) {
                        final Intent i;
                        // isFirstRun clears its flag on its first call, so the first-run URL is
                        // stored on one launch only.
                        if (isFirstRun()) {
                            SwingVariable.IS_FIRST_RUN = true;
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("firstRunUrl", SwingVariable.WEBVIEW_FIRST_RUN_SRC).apply();
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("homeUrl", SwingVariable.WEBVIEW_LOAD_SRC).apply();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("homeUrl", SwingVariable.WEBVIEW_LOAD_SRC).apply();
                        }
                        i = new Intent(Splash.this, WebActivity.class);
                        // Starting in a new, cleared task means Back from WebActivity does not
                        // return to this splash.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if (getIntent() != null) {
                            if (getIntent().getData() != null) {
                                i.setData(getIntent().getData());
                            }
                        }
                        if (SwingVariable.INIT_LOAD_URL != null)
                            i.putExtra("url", SwingVariable.INIT_LOAD_URL);
                        // The push payload is passed through unchanged, as null when the launch
                        // intent carries none.
                        i.putExtra("push_data", getIntent().getStringExtra("push_data"));
                        startActivity(i);
                        finish();
                    } else {
                        // Server path: device info is posted without waiting, and only the init
                        // response decides when WebActivity opens.
                        updateDeviceInfo();
                        requestForHomeUrl(initRequestUrl);
                        System.out.println("load request Url");
                    }
                }
            }
        };
        splashThread.start();
    }

    /**
     * Fallback after a failed init request: reuses the last init JSON saved by a successful
     * request. If nothing was ever cached, parsing fails, the exception is printed, and the splash
     * stays on the error panel with its retry button.
     */
    private void readInitDataFromLocal() {
        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String initData = prefs.getString("initData", "");

            JSONObject buildCodeJson = new JSONObject(initData);

            // The singleton must hold the data before loadInitData reads "main_home" from it.
            SwingSingleton.getInstance().setInitData(buildCodeJson);

            loadInitData();

            Intent i = new Intent(this, WebActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if(getIntent() != null) {
                if(getIntent().getData() != null) {
                    i.setData(getIntent().getData());
                }
            }
            if(SwingVariable.INIT_LOAD_URL != null)
                i.putExtra("url", SwingVariable.INIT_LOAD_URL);

            i.putExtra("push_data", getIntent().getStringExtra("push_data"));

            startActivity(i);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadInitData() {
        try {
            // "main_home" must contain menuFlag, linkUrl and linkMeta. A missing one throws
            // JSONException, which is caught below, so no URL preference is written.
            JSONObject mainHomeMenuObj = (JSONObject) (SwingSingleton.getInstance().getInitData()).get("main_home");
            String menuFlag = mainHomeMenuObj.getString("menuFlag");
            String linkUrl = mainHomeMenuObj.getString("linkUrl");
            String firstRunUrl = null;
            String linkMeta = mainHomeMenuObj.getString("linkMeta");

            try {

                // linkMeta is itself a JSON string. For example,
                // {"webviewSpecificUrlYn":"Y","webviewUrlFirstRun":"A"} sets firstRunUrl to "A"; a
                // parse failure here only leaves firstRunUrl null.
                JSONObject metaLinkJsonObj = new JSONObject(linkMeta);

                if(metaLinkJsonObj.has("webviewSpecificUrlYn")) {
                    String webviewSpecificUrlYn = metaLinkJsonObj.getString("webviewSpecificUrlYn");

                    if("Y".equals(webviewSpecificUrlYn)) {
                        firstRunUrl = metaLinkJsonObj.getString("webviewUrlFirstRun");
                    }
                }

            } catch(Exception e) {
                System.out.println(e);
            }

            // Only a MAIN_HOME flag writes homeUrl; any other flag leaves the previously stored
            // homeUrl in place.
            if("MAIN_HOME".equals(menuFlag)) {

                // isFirstRun is evaluated before the null test, so the first-run flag is used up
                // even when no first-run URL is configured.
                if(isFirstRun() && firstRunUrl != null) {
                    SwingVariable.IS_FIRST_RUN = true;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("firstRunUrl", firstRunUrl).apply();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("homeUrl", linkUrl).apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("homeUrl", linkUrl).apply();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Timer task run off the main thread. It starts the app once connectivity returns, and only if
     * nothing else has started it.
     */
    class CheckConnection extends TimerTask {
        private Context context;

        public CheckConnection(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            // Locks the same monitor as the synchronized onResume, so checking and setting
            // isAvailableNetwork cannot interleave between the two.
            synchronized (Splash.this) {
                boolean isNetWorkOn = !DetectConnection.checkInternetConnection(this.context);
                if (isNetWorkOn && !isAvailableNetwork) {
                    isAvailableNetwork = true;
                    // Cancelling from inside the task stops further runs; the timer cannot be
                    // scheduled again afterwards, and later checks rely on onResume instead.
                    internetTimer.cancel();
                    loadApp();
                }
            }
        }
    }

    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isFirstRun() {
        // Returns true only while the "firstrun" flag is absent or true, in which case it records
        // the install date and clears the flag.
        if (prefs.getBoolean("firstrun", true)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String now_date_str = dateFormat.format(new Date(System.currentTimeMillis()));
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("app_install_date", now_date_str).apply();
            // commit writes synchronously, so a second isFirstRun call during the same launch
            // already returns false.
            prefs.edit().putBoolean("firstrun", false).commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts device, OS and app-version details as form parameters; the response is only logged and
     * never affects navigation.
     */
    private void updateDeviceInfo() {
        //Device Info Update;
        String updateDeviceUrl = SwingVariable.getSwingAPIServerHttpUrl("/app_device/update-device");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, updateDeviceUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Ret:", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("error");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("appId", "YOUR_APP_ID");
                params.put("platform", "AND");

                String manufacture = Build.MANUFACTURER;
                String model = Build.MODEL;
                int version = Build.VERSION.SDK_INT;
                String versionRelease = Build.VERSION.RELEASE;
                String radioVersion = Build.getRadioVersion();

                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The version name goes into the device-info JSON below.
                String appVersion = pInfo.versionName;

                JSONObject rJsonObj = new JSONObject();
                try {
                    rJsonObj.put("model", model);
                    rJsonObj.put("sdk_version", version);
                    rJsonObj.put("version_release", versionRelease);
                    rJsonObj.put("manufacturer", manufacture);
                    rJsonObj.put("app_version",appVersion);
                    rJsonObj.put("radio_version",radioVersion);
                    rJsonObj.put("package_name",pInfo.packageName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The device details are sent as a single JSON-string form field rather than as
                // separate parameters.
                params.put("deviceInfor", rJsonObj.toString());
                params.put("uuid", SwingVariable.ANDROID_ID);

                params.put("metaValue", "");
                return params;
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };
        // A fresh queue is created per call and stopped by the finished listener once this single
        // request completes, whether it succeeded or failed.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // 2000 ms initial timeout with 3 retries allows up to 4 attempts, the timeout growing by
        // the backoff multiplier each time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

        RequestQueue.RequestFinishedListener listener = new RequestQueue.RequestFinishedListener() {
            @Override
            public void onRequestFinished(Request request) {
                requestQueue.stop();
            }
        };
        requestQueue.addRequestFinishedListener(listener);
    }

    public boolean isResourceExist(Context context, String resourceName) {
        try {
            // getIdentifier returns 0 when no drawable has that name, which maps to false.
            int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            return resourceId != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches init JSON for this app and version. On success it caches the JSON, derives the URLs
     * and opens WebActivity; on any failure it shows the error and falls back to the cached copy.
     */
    private void requestForHomeUrl(String api_link){
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = pInfo.versionName;

        // A local variable shadows the field; it adds the query, for example
        // ...?app=<id>&menu=<PT_TYPE>&version_value=1.0&platform=AND.
        String initRequestUrl =
                api_link
                + "?app=" + "YOUR_APP_ID"
                + "&menu=" + SwingVariable.PT_TYPE
                + "&version_value=" + versionName
                + "&platform=AND";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, initRequestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Ret:", response);
                        try {
                            // The JSON is parsed before caching, so only a response that parses as
                            // an object replaces the stored initData.
                            JSONObject responseJsonObj = new JSONObject(response);
                            SwingSingleton.getInstance().setInitData(responseJsonObj);
                            // This cached copy is what readInitDataFromLocal loads when a later
                            // request fails.
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("initData", response).apply();
                            loadInitData();

                            Intent i = new Intent(Splash.this, WebActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            if (getIntent() != null) {
                                if (getIntent().getData() != null) {
                                    i.setData(getIntent().getData());
                                }
                            }
                            if (SwingVariable.INIT_LOAD_URL != null)
                                i.putExtra("url", SwingVariable.INIT_LOAD_URL);

                            i.putExtra("push_data", getIntent().getStringExtra("push_data"));

                            startActivity(i);
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response that is not valid JSON is treated like a network error:
                            // shown to the user, then the cache is tried.
                            api_error_layout.setVisibility(View.VISIBLE);
                            error_code_textview.setText(e.toString());
                            readInitDataFromLocal();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Volley delivers callbacks on the main thread, so the error views can be
                        // updated directly here.
                        api_error_layout.setVisibility(View.VISIBLE);
                        error_code_textview.setText(error.toString());

                        // If the cache loads, WebActivity opens anyway and the error panel
                        // disappears with this finished activity.
                        readInitDataFromLocal();
                    }
                }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        int socketTimeout = 2000; // 2 sec.
        int maxNumRetries = 2;
        // 2000 ms timeout and 2 retries give at most 3 attempts, with the timeout growing by the
        // default backoff multiplier on each retry.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxNumRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

        RequestQueue.RequestFinishedListener listener = new RequestQueue.RequestFinishedListener() {
            @Override
            public void onRequestFinished(Request request) {
                requestQueue.stop();
            }
        };
        requestQueue.addRequestFinishedListener(listener);
    }
}
