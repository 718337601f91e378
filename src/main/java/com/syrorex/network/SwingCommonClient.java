/*
 * Static helpers that talk to the app's API server over HTTP POST with Volley and route incoming
 * push payloads into the single web activity held by SwingSingleton. runPushNotification turns a
 * push map into a web-activity intent, a script call in the main WebView, or a plain dialog. Its
 * boolean result tells the caller whether the message was handled here. Login runs as a chain of
 * callbacks: makeUserToLogin joins the user, then calls loginToUser, which stores the user in
 * SharedPreferences and in SwingSingleton. A failed login falls back to guestUserToLogin instead.
 * Both the successful and the guest path end in updateDeviceTokenOperation. Every request reads
 * the current SwingSingleton user when its parameters are built and runs on its own short-lived
 * queue.
 */
package com.syrorex.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syrorex.utils.SwingUtils;
import com.syrorex.webapp.R;
import com.syrorex.webapp.model.UserInfoModel;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwingCommonClient {

    /**
     * Acts on a push payload and reports whether it was fully handled here. The result is true for
     * every payload without a link and for menu-navigation links. For any other link it is true
     * only when the URL carries a "#target=_system" or "#target=_blank" marker. Map values are
     * cast to String, so a non-string value throws ClassCastException. A missing key simply yields
     * null.
     */
    public static boolean runPushNotification(HashMap pushMap, final Context context){

        String messageId = (String)pushMap.get("messageId");
        String receiveId = (String)pushMap.get("receiveId");
        // The receipt is reported in the background and does not delay or change the handling
        // below.
        if(SwingVariable.IS_PREMIUM_EXTENSION) {
            // 메시지 로그 받기 (프리미엄 기능)
            updatePushReceiveLog(messageId, receiveId, context);
        }

        // 링크 URL 처리 (WebView 렌더링)
        if(pushMap.get("linkUrl") != null){

            final String linkUrl = (String)pushMap.get("linkUrl");

            // Web Menu Navi 에서 넘어온 메시지 링크 URL을 앱에서 처리할 수 있는 Action 으로 변경
            if(linkUrl.indexOf("cdn.app-builder.example/public_src/html/api/menu_navi.html") >= 0){

                // Uri.getQueryParameter returns the decoded value. For
                // ".../menu_navi.html?function=app_page&linkUrl=x", the inner link "x" is passed
                // to the web activity's HandleIntent on the UI thread.
                if( "app_page".equals(Uri.parse(linkUrl).getQueryParameter("function")) && Uri.parse(linkUrl).getQueryParameter("linkUrl") != null){
                    final String linkCommand = Uri.parse(linkUrl).getQueryParameter("linkUrl");
                    SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            SwingSingleton.getInstance().getWebActivity().HandleIntent(linkCommand);
                        }
                    });
                } else if( "command".equals(Uri.parse(linkUrl).getQueryParameter("function")) && Uri.parse(linkUrl).getQueryParameter("linkUrl") != null){
                    // Example: function=command with linkUrl=openMenu('a') builds
                    // swingDeviceScript.handleCommand("openMenu('a')"), where JSONObject.quote
                    // adds the double quotes and escapes any inner quotes or backslashes.
                    final String linkCommand = Uri.parse(linkUrl).getQueryParameter("linkUrl");
                    // quoted as a JS string literal so the link cannot break out of the call
                    String runCommand = "swingDeviceScript.handleCommand(" + JSONObject.quote(linkCommand) + ")";

                    SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // evaluateJavascript needs API 19. Below that, the command is dropped
                            // without notice, but the method still returns true.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                                SwingSingleton.getInstance().getWebActivity().getMainWebView().evaluateJavascript(runCommand, null);
                            }
                        }
                    });
                }

                // A menu-navigation link with an unknown function or without an inner linkUrl is
                // also reported as handled, with nothing done.
                return true;

            } else {

                // WebView work must run on the UI thread, while this method may be called from a
                // push-service thread.
                SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        SwingSingleton.getInstance().getWebActivity().HandleIntent(linkUrl);
                    }
                });

                return linkUrl.indexOf("#target=_system") >= 0 || linkUrl.indexOf("#target=_blank") >= 0;
            }

        } else {

            // Without a link, only the title and body are used. Either may be null, in which case
            // the dialog shows no title or no message.
            final String title = (String)pushMap.get("title");
            final String body = (String)pushMap.get("body");
            // 푸시 메시지 사용자 UI 정의 대신 다이얼로그 그냥 표시 여부
            if(SwingVariable.IS_NOTIFICATION_SHOW_DIALOG_FOR_MSG){

                // 다이얼로그 그냥 표시
                SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The dialog cannot be cancelled with the back button or an outside
                            // tap, so the confirm button, which dismisses it by default, is the
                            // only way to close it.
                            final AlertDialog dialog = new AlertDialog.Builder(SwingSingleton.getInstance().getWebActivity()).setCancelable(false)
                                    .setTitle(title)
                                    .setMessage(body)
                                    .setPositiveButton(SwingSingleton.getInstance().getWebActivity().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .create();
                            dialog.show();
                        } catch (Exception ignored) {}
                    }
                });
                return true;

            } else {

                // With the dialog option off, the message is still reported as handled, with
                // nothing shown.
                return true;
            }

        }
    }

    /**
     * Reports to the server that a push message was received, keyed by messageId and receiveId.
     * Both are sent as given, even when they are null. The outcome is only logged.
     */
    public static void updatePushReceiveLog(final String messageId, final String receiveId, final Context context) {

        String receiveLogUrl = SwingVariable.getSwingAPIServerHttpUrl("/notify/update-receive-message-webview");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, receiveLogUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        Log.i("Ret:", strResponse);
                        Log.i("Push Token", "updateDeviceTokenOperation Success");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Push Token", "updateDeviceTokenOperation Error : "+Arrays.toString(error.getStackTrace()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("platform", "android");
                params.put("messageId", messageId);
                params.put("receiveId", receiveId);
                // user_db_id is sent only for a signed-in user whose model has a database id. A
                // guest model has no such id.
                if(SwingSingleton.getInstance().getUserInfoModel() != null && SwingSingleton.getInstance().getUserInfoModel().getUserDbId() != null ){
                    params.put("user_db_id", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
                }
                params.put("app_id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };
        // A new Volley queue is created on every call rather than shared between calls, and is
        // stopped once its request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        // With a 2000 ms initial timeout, 3 retries and Volley's default backoff multiplier of 1,
        // the timeout doubles on each retry: 2000, 4000, 8000 and 16000 ms, for at most four
        // attempts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
    }

    /**
     * Registers the device's push token with the server, together with the device id, the platform
     * and, for a signed-in user, that user's database id. Both login paths call it once the user
     * model in SwingSingleton has been set.
     */
    public static void updateDeviceTokenOperation(final String deviceToken, final Context context ){

        // A null token, for example before the push service has issued one, sends nothing at all.
        if ( deviceToken == null) return;
        Log.i("Push Token", "updateDeviceTokenOperation token received");

        /**
         * 푸시토큰 갱신
         */
        String updateTokenUrl = SwingVariable.getSwingAPIServerHttpUrl("/common/update-device-key");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, updateTokenUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        Log.i("Ret:", strResponse);
                        Log.i("Push Token", "updateDeviceTokenOperation Success");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("Push Token", "updateDeviceTokenOperation Error : "+Arrays.toString(error.getStackTrace()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", deviceToken);
                params.put("platform", "android");
                params.put("flag", "ONS_V1");
                // This parameter reflects whichever user model SwingSingleton holds when the
                // request is sent. After guestUserToLogin, the parameter is left out.
                if(SwingSingleton.getInstance().getUserInfoModel() != null  && SwingSingleton.getInstance().getUserInfoModel().getUserDbId() != null ){
                    params.put("user_db_id", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
                }
                params.put("app_id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                return params;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }

        };
        // Like every request in this class, it runs on its own queue, which the finished listener
        // stops once the single request completes.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
    }

    /**
     * Creates the user on the server and then signs in. loginToUser runs when the server reports
     * success, or when it reports the error code EXIST_USER_ID for a user who already exists. Any
     * other error, and any network failure, ends silently with no login.
     */
    public static void makeUserToLogin(final Context context, final String userId, final String userName, final boolean isAutoLogin) {

            String joinUrl = SwingVariable.getSwingAPIServerHttpUrl("/user/join-client-user");

            StringRequest stringRequest = new StringRequest(Request.Method.POST, joinUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String strResponse) {
                            Log.i("Ret:", strResponse);

                            // A body that is not valid JSON leaves response null and is treated as
                            // a lost server below.
                            JSONObject response = null;
                            try {
                                response = new JSONObject(strResponse);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // A null or empty response is logged and ends the call.
                            if (response == null || response.length() == 0) {
                                Log.d("EXT-LOGIN", "disconnect_server");
                                return;
                            }

                            try {

                                Map<String, Object> retVal = SwingUtils.jsonObjectToMap(response);
                                // A response without "success" counts as not successful, and a
                                // missing errorCode is not EXIST_USER_ID, so the call ends.
                                if (Boolean.TRUE.equals(retVal.get("success"))) {
                                    // 사용자가 신청이 된 상태
                                    loginToUser(context, userId, "YOUR_DEFAULT_PASSWORD", "YOUR_APP_ID", isAutoLogin);
                                } else {
                                    // 사용자가 가입되지 않은 상태
                                    String errorCode = (String)retVal.get("errorCode");
                                    if( "EXIST_USER_ID".equals(errorCode)){
                                        loginToUser(context, userId, "YOUR_DEFAULT_PASSWORD", "YOUR_APP_ID", isAutoLogin);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        // Network errors are ignored here, so a failed join starts no login and no
                        // guest fallback.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("user_string_id", userId);
                    params.put("user_name", userName);
                    // The same fixed password is passed to loginToUser afterwards, so the join and
                    // the login must agree on it.
                    params.put("password", "YOUR_DEFAULT_PASSWORD");
                    params.put("id_type", "I");
                    params.put("app_id", "YOUR_APP_ID");
                    return params;
                }
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("app-id", "YOUR_APP_ID");
                    params.put("uuid", SwingVariable.ANDROID_ID);
                    params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                    return params;
                }
            };
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);
            requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    requestQueue.stop();
                }
            });
    }

    /**
     * Switches the app to a guest identity without contacting the login endpoint. Only the user id
     * and name are set, and isAutoLogin is not read.
     */
    public static void guestUserToLogin(Context context, String userId, String userName, boolean isAutoLogin){

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("user_id", userId);
        // commit writes synchronously, so user_id is on disk before the device token update is
        // sent.
        editor.commit();

        UserInfoModel userInfoModel = new UserInfoModel();
        // A null userId would become the text "null" here.
        userInfoModel.setUserId(String.valueOf(userId));
        userInfoModel.setUserName(userName);

        // This replaces any signed-in model with one that has no database id, so the token update
        // below is sent without user_db_id.
        SwingSingleton.getInstance().setUserInfoModel(userInfoModel);
        updateDeviceTokenOperation(SwingSingleton.getInstance().getDeviceToken(), context);

    }

    /**
     * Signs in with the given credentials. On success, the user's database id, string id and name
     * are stored in SharedPreferences and in SwingSingleton, and then the device token is
     * registered. When the server reports success as false, the app falls back to the guest
     * identity. The appId argument is not read, and the fixed app id is sent instead.
     */
    public static void loginToUser(final Context context, String userId, String password, String appId, boolean isAutoLogin){

        String loginUrl = SwingVariable.getSwingAPIServerHttpUrl("/user/login-client-user");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, loginUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        Log.i("Ret:", strResponse);

                        Map<String, Object> retVal = null;
                        try {
                            retVal = SwingUtils.jsonObjectToMap(new JSONObject(strResponse));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A response that is empty, not valid JSON or without a boolean "success"
                        // is logged and ends the call.
                        if (retVal == null || !(retVal.get("success") instanceof Boolean)) {
                            Log.d("EXT-LOGIN", "disconnect_server");
                            return;
                        }
                        Boolean success = (Boolean)retVal.get("success");
                        if (success) {

                            Map<String, Object> userInfo = null;
                            try {
                                // user_info is expected to be a nested JSON object. A successful
                                // response without one is logged and ends the call.
                                if (!(retVal.get("user_info") instanceof JSONObject)) {
                                    Log.d("EXT-LOGIN", "no user_info");
                                    return;
                                }
                                userInfo = SwingUtils.jsonObjectToMap((JSONObject)retVal.get("user_info"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                            final SharedPreferences.Editor editor = sharedPrefs.edit();

                            UserInfoModel userInfoModel = new UserInfoModel();
                            // String.valueOf turns a missing key into the text "null", which is
                            // then stored and sent as if it were a real value.
                            userInfoModel.setUserDbId(String.valueOf(userInfo.get("userDbId")));
                            userInfoModel.setUserId(String.valueOf(userInfo.get("userStringId")));
                            userInfoModel.setUserName(String.valueOf(userInfo.get("userName")));

                            editor.putString("user_id", userInfoModel.getUserId());
                            editor.putString("user_db_id", userInfoModel.getUserDbId());
                            // The preferences are committed before SwingSingleton is updated, so
                            // the stored ids are on disk by the time other code can read the new
                            // model.
                            editor.commit();

                            SwingSingleton.getInstance().setUserInfoModel(userInfoModel);

                            // The token is registered only after the model is set, so its
                            // parameters include this user's database id.
                            updateDeviceTokenOperation(SwingSingleton.getInstance().getDeviceToken(), context);
                        } else {
                            // Only an explicit false from the server leads to the guest identity.
                            // Network errors reach the empty error listener and change nothing.
                            guestUserToLogin(context, SwingVariable.GUEST_ID, SwingVariable.GUEST_NICK, true);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_string_id", userId);
                params.put("password", password);
                params.put("id_type", "I");
                params.put("app_id", "YOUR_APP_ID");
                return params;
            }
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
    }


}
