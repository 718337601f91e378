package com.syrorex.webapp.system.resource;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.onesignal.OneSignal;
import com.syrorex.webapp.model.UserInfoModel;

public class SwingVariable {

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// *****  이하 기본 서버 관련 설정
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String CERTIFICATE_SHA1= "042B051156A86CDA4F7C05111C458015206CABC4";
    public static String ANDROID_ID="";
    public static String ANDROID_PACKAGE_NAME="";  //현재 사용하는 패키지명
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// 기본 레이아웃 및 동작관련 옵션설정
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public final static String APP_ID = "YOUR_APP_ID";

    public static final String MAIN_CONTEXT_SERVER_URL = System.getProperty("MAIN_CONTEXT_SERVER_URL", "www.swing2app.co.kr/");
    public static final String MOBILE_CONTEXT_SERVER_URL = MAIN_CONTEXT_SERVER_URL + "v2_2015_11_21/";
    public static String INIT_LOAD_URL = null;

    public static String WEBVIEW_FIRST_RUN_SRC = "https://webapp-home.example"; //처음 실행시 로드할 URL
    public static String WEBVIEW_LOAD_SRC = "https://webapp-home.example"; //기본 홈페이지

    public static boolean IS_PERMERNENT = false; //영구적인 도메인인지 여부
    public static boolean IS_WEBVIEW_ONLY = true; //단순 웹뷰 로드하는 경우 True 이고 아닌경우 False

    public static final String DEVICE_TOKEN = "";
    public static final String TMP_PW = "@wd";
    public static final String GUEST_NICK = "손님";
    public static final String GUEST_ID = "GUEST";
    public static final String GUEST_PW = "password";
    public static final String PREMIUM_SKU =  "premium_subscription";
    public static final String BASIC_SKU = "basic_subscription";
	public static final String PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions";
    /**
     * This is a format string. The first %s takes the SKU and the second takes the package name.
     */
    public static final String PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";

    public static boolean IS_CKWEBVIEW = false; //CrossWalk 기반의 웹뷰로 변경할 것인지 여부

    public static boolean IS_GLOBAL_APP = false; //세계 어디서든 사용할 수 있는 서비스 - 지역 및 국가제한이 없는 서비스

    public static boolean IS_FIRST_RUN = false;

    public static final String PRODUCT_TYPE = "T"; //tablet + Phone

    public static final String DEFAULT_IDTYPE = "I";
    public static boolean IS_CHECK_ROOTING = true; //루팅 체크여부
    
    public static boolean IS_AD_CONFIG = false; //광고 적용 처리 여부
    
    public static boolean IS_PERMISSION_DIALOG = true; //권한 요청 Dialog창을 처리할 것인지 여부

    public static boolean IS_GPS_LOCATION_ACCESS = true; // GPS 사용여부
    /**
     * Each of these string comparisons is a compile-time switch. Here "true".equals("false") makes
     * the flag false, and the next line's "true".equals("true") makes it true.
     */
    public static boolean IS_INIT_PER_LOCATION = "true".equals("false") ? true : false ; // LOCATION 권한
    public static boolean IS_INIT_PER_EXT_STORAGE = "true".equals("true") ? true : false ; // 외부 저장소 접근 권한
    public static boolean IS_INIT_PER_CAM = "true".equals("false") ? true : false ; // 카메라 권한

	public static boolean IS_SHOW_FOREGROUND = false; //백그라운드로 전환되는 순간 사용자에게 백그라운드 실행 여부를 보여줄지 여부
    /**
     * The value follows the literal pair: "Y".equals("Y") gives true and "Y".equals("N") gives
     * false.
     */
    public static boolean IS_AUTOHIDE_TOOLBAR = "Y".equals("Y") ? true : false ; ///상단바/메시지바/ACTION BAR 전체 설정
    public static boolean IS_HIDE_TOOLBAR = false;
    public static boolean IS_SHOW_TOPBUTTON = "Y".equals("N") ? true : false ; ///상단의 새로고침버튼 / 홈버튼 등 추가해주는 버튼
    public static boolean IS_USE_PULL_TO_REFRESH = "Y".equals("Y") ? true : false ; //PULL TO REFRESH 기능 적용

    public static boolean IS_SHOW_PROGRESS_BAR = "Y".equals("Y") ? true : false ;  //모든 RELOAD 시에 프로그레스바 표시 여부
    public static boolean IS_SHOW_BANNER_AD = false;  //애드몹 광고 표시 여부
    public static boolean IS_SHOW_INIT_AD = false; //애드몹 광고 전면 광고 표시여부

    public static boolean IS_USE_ADMOB = false; //애드몹앱 발행여부

    public static boolean IS_ASK_EXIT = "Y".equals("Y") ? true : false ; //뒤로가기버튼을 누르면 종료 여부를 물을지 여부
    public static boolean IS_NOTIFICATION_SETTING = true; //푸시알림 받을 것인지 여부

    public static boolean IS_USE_SYSTEM_FONT_SIZE = "Y".equals("Y") ? true : false ; //시스템 글꼴 크기 사용 여부

    public static boolean IS_INAPP_USE = false; //인앱 연동 프로세스가 있는지 여부

    /**
     * The value is in milliseconds, so 1000 is one second.
     */
    public static int SPLASH_TIMEOUT = 1000; //SPLASH 시간 1/1,000 초

    public static boolean IS_NOTIFICATION_SHOW_DIALOG_FOR_MSG = true; //PUSH 수신시에 다이얼로그 적용을 할 것인지 여부 옵션

	public static final String USER_AGENT = "/Hustay.Swing.AND";
	public static boolean IS_EXIST_CUSTOM_LOADING_ICON = false; //사용자 커스텀 프로그레스 아이콘이 있는지 여부
	/**
	 * "Y".equals("") always gives false.
	 */
	public static boolean Test= "Y".equals("") ? true : false;
	public static final String BODY_COLOR = "";

	public static int IS_SIGNED =1;
	public static boolean IS_BADGE = true;

    public final static Boolean IS_USE_LOCATION_PERMISSION = true;

    public static boolean IS_PREMIUM_EXTENSION = false; // Whether enable PREMIUM
    public static boolean IS_PREMIUM_EXT_TTS = false; // Whether enable PREMIUM, TTS
    public static boolean IS_PREMIUM_EXT_IAP = false; // Whether enable PREMIUM, In App Purchase
    public static boolean IS_PREMIUM_EXT_ADMOB = false; // Whether enable PREMIUM, Admob
    //Template Type
    public static String PT_TYPE = "M_pt_v3_pushOnly";

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//  파라미터 변수을 위한 OPEN된 변수들은 아래와 같음.
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public static final String ID_PROPERTY = "user_id";

    public static final String ID_DB_ID_PROPERTY = "user_db_id";

    public static final String ADMIN_IMAGE_URL_PROPERTY = "admin_image_url";

    public static final String PUSH_PROPERTY = "push";

    public static final String APP_NAME_PROPERTY = "app_name";

    public static final String APP_URL_PROPERTY = "app_url";

    public static final String APP_INSTALL_DATE_PROPERTY = "app_install_date";
    public static final String SERVER_URL_PROPERTY = "server_url";


    /**
     * Rebuilds runtime flags and the current user from default SharedPreferences. It overwrites
     * IS_NOTIFICATION_SETTING, IS_HIDE_TOOLBAR and PT_TYPE, so calling it later discards any
     * earlier in-memory changes to them.
     */
    public static void resetDataByUserData(Context context){
        String stringSwitch = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Notification_switch_data", "enabled");
        // Any stored value other than "enabled" turns notifications off. A missing key counts as
        // enabled.
        IS_NOTIFICATION_SETTING = stringSwitch.equals("enabled") ? true : false;


        // Webview-only mode forces the toolbar hidden. The other branch leaves IS_HIDE_TOOLBAR
        // unchanged rather than resetting it.
        if (IS_WEBVIEW_ONLY) {
            IS_HIDE_TOOLBAR = true;
            PT_TYPE = "M_pt_v3_webview";
        } else {
            PT_TYPE = "M_pt_v3_pushOnly";
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        UserInfoModel userData = new UserInfoModel();
        userData.setUserId(prefs.getString(SwingVariable.ID_PROPERTY, null));
        userData.setUserDbId(prefs.getString(SwingVariable.ID_DB_ID_PROPERTY, null));

        // 아이디가 없으면 GUEST 으로 발행
        String userId = userData.getUserId();
        // An empty stored id is treated like a missing one. The stored db id is then cleared so a
        // guest never carries a leftover database id.
        if (userId == null || "".equals(userId)) {
            userId = SwingVariable.GUEST_ID;
            userData.setUserDbId(null);
        }

        // A null user id has already been replaced by GUEST_ID at this point, so String.valueOf
        // never yields the text "null".
        userData.setUserId(String.valueOf(userId));

        // 변수로 저장한다.
        SwingSingleton.getInstance().setUserInfoModel(userData);

    }

    public static String getSwingContextServerHttpUrl(String strProgUrl) {
        // MAIN_CONTEXT_SERVER_URL already ends with "/", so strProgUrl should not start with one
        // or the URL gets a double slash.
        String returnUrl = "https://" + MAIN_CONTEXT_SERVER_URL + strProgUrl;
        return returnUrl;
    }

    public static String getSwingAPIServerHttpUrl(String strProgUrl) {
        // only includes v2_2015_11_21
        String returnUrl = "https://" + MOBILE_CONTEXT_SERVER_URL + strProgUrl;
        return returnUrl;
    }

    /**
     * Returns whatever server URL the singleton currently holds. Callers that append paths depend
     * on it having been set first.
     */
    public static String getServerHttpUrl() {
        SwingSingleton instance = SwingSingleton.getInstance();
        return instance.getWebServerUrl();
    }

    /**
     * The preference is written with apply(), which saves in the background, while the static flag
     * changes at once. Both use the same key and values that resetDataByUserData reads.
     */
    public static void enablePush(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("Notification_switch_data", "enabled").apply();
        IS_NOTIFICATION_SETTING = true;

        // disablePush(false) turns OneSignal push delivery back on. The boolean means "disabled",
        // so it is the reverse of this method's name.
        OneSignal.disablePush(false);
    }

    public static void disablePush(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("Notification_switch_data", "disabled").apply();
        IS_NOTIFICATION_SETTING = false;
        // Passing true stops OneSignal delivery. The stored "disabled" value keeps the setting off
        // after resetDataByUserData runs on the next start.
        OneSignal.disablePush(true);
    }

    public static String getUserAgent() {
        // Joins the agent suffix and APP_ID with a dot, giving "/Hustay.Swing.AND.YOUR_APP_ID"
        // with the current values.
        return SwingVariable.USER_AGENT + "." + SwingVariable.APP_ID;
    }

    //path 만을 입력하면 현재 서버의 domain 추가한다.
    public static String getServerHttpUrl(String strProgUrl) {
        String returnUrl = "";
        // An empty path gives the server's root; it throws NullPointerException on null. A
        // leading slash is kept as is, so "/a" and "a" both become server URL + "/a".
        if (strProgUrl.startsWith("/")) {
            returnUrl = getServerHttpUrl() + strProgUrl;
            return returnUrl;
        } else {
            returnUrl = getServerHttpUrl() + "/" + strProgUrl;
        }

        return returnUrl;

    }
    
}
