package com.syrorex.webapp.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syrorex.webapp.R;
import com.syrorex.webapp.adapter.NotificationAdapter;
import com.syrorex.webapp.datamember.DataMembers_Page_Menu;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notification list: fetches the messages this device received from the API server and shows
 * them through NotificationAdapter, whose clicks open a message's link in WebActivity.
 */
public class NotificationActivity extends AppCompatActivity {

    /**
     * Final and handed to the adapter. showMessages refills this same list in place and never
     * replaces it.
     */
    private final List<DataMembers_Page_Menu> messages = new ArrayList<>();
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        RecyclerView list = findViewById(R.id.notification_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter exists before the request is sent, so a reply always finds it.
        adapter = new NotificationAdapter(this, messages);
        list.setAdapter(adapter);

        // The path is appended to the API server's base URL.
        String listUrl = SwingVariable.getSwingAPIServerHttpUrl("/notify/receive-message-list-webview");

        // A POST carrying the form fields from getParams. The answer is expected as
        // {"messages":[...]}.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, listUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String strResponse) {
                        try {
                            // Volley delivers responses on the main thread, so the adapter may be
                            // updated here.
                            showMessages(new JSONObject(strResponse).getJSONArray("messages"));
                        } catch (JSONException e) {
                            // A body that is not JSON, or that has no "messages" array, is only
                            // logged and never reaches showMessages.
                            Log.i("Notification list", "not a message list : " + strResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors are only logged, and the list stays as it was.
                        Log.i("Notification list", "Error : " + error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("platform", "android");
                // A guest, or a user without a db id, sends no user_db_id at all.
                if(SwingSingleton.getInstance().getUserInfoModel() != null && SwingSingleton.getInstance().getUserInfoModel().getUserDbId() != null ){
                    params.put("user_db_id", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
                }
                params.put("app_id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                return params;
            }
            // Overrides Request.getHeaders. Volley adds these to the request alongside the form
            // fields.
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", "YOUR_APP_ID");
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };
        // Each opening of this screen builds its own queue. The listener stops it once the request
        // finishes, whether it succeeded or failed.
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.stop();
            }
        });
    }

    /**
     * Replaces the list with the answer's items, kept in the answer's order.
     */
    private void showMessages(JSONArray list) throws JSONException {
        messages.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            DataMembers_Page_Menu message = new DataMembers_Page_Menu();
            // a field the answer leaves out stays null: no link, no image, or not read yet
            message.postTitle = item.optString("postTitle", null);
            message.postdescription = item.optString("postdescription", null);
            message.posturl = item.optString("posturl", null);
            message.postContent = item.optString("postContent", null);
            message.imgurl = item.optString("imgurl", null);
            message.date = item.optString("date", null);
            message.value = item.optString("value", null);
            message.messageId = item.optString("messageId", null);
            message.receiveId = item.optString("receiveId", null);
            // getLong also takes a numeric string. A value that is not a number throws, which ends
            // here and is logged in onResponse.
            message.readDatetime = item.has("readDatetime") ? item.getLong("readDatetime") : null;
            messages.add(message);
        }
        // One full refresh after filling, because any row may have changed.
        adapter.notifyDataSetChanged();
    }
}
