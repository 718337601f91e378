/*
 * Sets up process-wide services at app start: an ad handler loaded by class name, a SwingVariable
 * user-data reset and, when a OneSignal app id is set, push handling. A foreground handler either
 * lets a notification display or suppresses it and passes its payload to
 * SwingCommonClient.runPushNotification. An opened handler restarts into WebActivity or Splash
 * with the payload as the push_data extra. The OneSignal user id is stored in SwingSingleton and
 * sent through updateDeviceTokenOperation at startup and whenever the subscription turns on.
 */
package com.syrorex.webapp.application;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.multidex.MultiDexApplication;

import com.onesignal.OSDeviceState;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;
import com.syrorex.network.SwingCommonClient;
import com.syrorex.utils.SwingUtils;
import com.syrorex.webapp.R;
import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.admob.AdmobInterface;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver, OSSubscriptionObserver, OSPermissionObserver {

    /**
     * Gates all OneSignal setup in onCreate: that block runs only when this id is non-empty.
     */
    private static final String ONESIGNAL_APP_ID = "";

    private Activity currentActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(SwingVariable.IS_USE_ADMOB){
            Class<?> admobClass;
            try {
                // Looks up the handler by name at runtime and builds it with its public
                // no-argument constructor. A missing class, a missing constructor or a type that
                // is not an AdmobInterface all land in the catch, which only prints the stack
                // trace.
                admobClass = Class.forName("com.syrorex.webapp.admob.AdmobHandler");
                Constructor<?> ctor = admobClass.getConstructor();
                Object obj = ctor.newInstance();
                SwingSingleton.getInstance().setAdmobInterface((AdmobInterface)obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the reflective load failed, no interface is set and nothing is initialized.
            if(SwingSingleton.getInstance().getAdmobInterface()!=null && getString(R.string.appid)!=null && !"".equals(getString(R.string.appid))){
                // initialize receives the Application itself, and runs only when the appid string
                // resource is also non-empty.
                SwingSingleton.getInstance().getAdmobInterface().initialize(this);
            }
        }

        // Runs before the OneSignal block, which reads IS_NOTIFICATION_SETTING during setup and
        // IS_SHOW_FOREGROUND for each foreground notification.
        SwingVariable.resetDataByUserData(this);

        if(!"".equals(ONESIGNAL_APP_ID)){

            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

            // OneSignal Initialization
            OneSignal.initWithContext(this);
            OneSignal.setAppId(ONESIGNAL_APP_ID);
            OneSignal.addSubscriptionObserver(this);
            OneSignal.addPermissionObserver(this);

            OneSignal.setNotificationWillShowInForegroundHandler(new OneSignal.OSNotificationWillShowInForegroundHandler() {
                @Override
                public void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent) {
                    OSNotification notification = notificationReceivedEvent.getNotification();

                    // When IS_SHOW_FOREGROUND is false, OneSignal displays the notification as
                    // usual; when it is true, complete(null) suppresses it and the app handles the
                    // payload itself.
                    if (!SwingVariable.IS_SHOW_FOREGROUND) {
                        notificationReceivedEvent.complete(notification);
                    } else {
                        notificationReceivedEvent.complete(null);

                        JSONObject pushObject = notification.getAdditionalData();

                        if(pushObject==null){
                            pushObject = new JSONObject();
                        }
                        try {
                            // put replaces same-named keys, so additional data {"a":1,"title":"x"}
                            // becomes {"a":1,"title":notification title,"body":notification body}.
                            pushObject.put("title",notification.getTitle());
                            pushObject.put("body",notification.getBody());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // If conversion throws, runPushNotification is skipped, and the
                            // notification has already been suppressed.
                            HashMap onesignalMap = SwingUtils.convertOnsToModel(pushObject);
                            SwingCommonClient.runPushNotification(onesignalMap,getBaseContext());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
            // Disables push when IS_NOTIFICATION_SETTING is false; the flag is read only here, at
            // startup.
            OneSignal.disablePush(!SwingVariable.IS_NOTIFICATION_SETTING);
            OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
                @Override
                public void notificationOpened(OSNotificationOpenedResult result) {
                    String actionId = result.getAction().getActionId();
                    result.getAction().getType();
                    JSONObject pushObject = result.getNotification().getAdditionalData();

                    if(pushObject==null){
                        pushObject = new JSONObject();
                    }
                    try {
                        pushObject.put("title",result.getNotification().getTitle());
                        pushObject.put("body",result.getNotification().getBody());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent;
                    // Opens WebActivity when SwingSingleton holds one and Splash otherwise. In the
                    // WebActivity case, that instance also receives the payload directly through
                    // setPushData.
                    if(SwingSingleton.getInstance().getWebActivity()!=null){
                        intent = new Intent(getApplicationContext(), WebActivity.class);
                        Log.d("Activity", "Push - WebActivity Activity Start");
                    }else{
                        intent = new Intent(getApplicationContext(), Splash.class);
                        Log.d("Activity", "Push - Splash Activity Start");
                    }
                    // NEW_TASK is required when starting an activity from the application context,
                    // and CLEAR_TASK makes the new activity the root of a fresh task; the payload
                    // goes along as JSON text.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("push_data",pushObject.toString());

                    if(SwingSingleton.getInstance().getWebActivity()!=null){
                        SwingSingleton.getInstance().getWebActivity().setPushData(pushObject);
                    }

                    startActivity(intent);
                }
            });

            // Registers the current user id at startup; onOSSubscriptionChanged repeats the same
            // two calls later.
            OSDeviceState device = OneSignal.getDeviceState();
            String playerId = device.getUserId();
            SwingSingleton.getInstance().setDeviceToken(playerId);
            SwingCommonClient.updateDeviceTokenOperation(playerId,getBaseContext());

        }
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        // Only a change from unsubscribed to subscribed resends the id: false to true resends it,
        // while true to false is just logged.
        if (!stateChanges.getFrom().isSubscribed() &&
                stateChanges.getTo().isSubscribed()) {
            // get player ID
            String playerId=stateChanges.getTo().getUserId();
            SwingSingleton.getInstance().setDeviceToken(playerId);
            SwingCommonClient.updateDeviceTokenOperation(playerId,getBaseContext());
        }
        Log.i("Debug", "onOSSubscriptionChanged: " + stateChanges);
    }

    // Handler for when permission status changes
    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        // Permission changes are only logged.
        Log.i("Debug", "onOSPermissionChanged: " + stateChanges);
    }
}
