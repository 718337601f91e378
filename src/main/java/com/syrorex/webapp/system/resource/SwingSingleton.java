package com.syrorex.webapp.system.resource;

import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.admob.AdmobInterface;
import com.syrorex.webapp.model.UserInfoModel;

import org.json.JSONObject;

/**
 * The one instance that holds the app's shared state: the live web activity, the current user,
 * the push token, the init data, the current web server URL and the AdMob interface.
 */
public class SwingSingleton {

    /**
     * Created when the class loads, so getInstance never returns null and needs no lock.
     */
    private static final SwingSingleton instance = new SwingSingleton();

    /**
     * No field is synchronized or volatile. This field holds an Activity, which WebActivity clears
     * in onDestroy.
     */
    private WebActivity webActivity;
    private UserInfoModel userInfoModel;
    private String deviceToken;
    private JSONObject initData;
    /**
     * Scheme and authority of the home URL, set by WebActivity.onCreate.
     */
    private String webServerUrl;
    private AdmobInterface admobInterface;

    private SwingSingleton() {
    }

    public static SwingSingleton getInstance() {
        return instance;
    }

    public WebActivity getWebActivity() {
        return webActivity;
    }

    public void setWebActivity(WebActivity webActivity) {
        this.webActivity = webActivity;
    }

    public UserInfoModel getUserInfoModel() {
        return userInfoModel;
    }

    public void setUserInfoModel(UserInfoModel userInfoModel) {
        this.userInfoModel = userInfoModel;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public JSONObject getInitData() {
        return initData;
    }

    public void setInitData(JSONObject initData) {
        this.initData = initData;
    }

    public String getWebServerUrl() {
        return webServerUrl;
    }

    public void setWebServerUrl(String webServerUrl) {
        this.webServerUrl = webServerUrl;
    }

    public AdmobInterface getAdmobInterface() {
        return admobInterface;
    }

    /**
     * Stays null when AdMob is not used.
     */
    public void setAdmobInterface(AdmobInterface admobInterface) {
        this.admobInterface = admobInterface;
    }
}
