package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.syrorex.webapp.admob.AdmobHandler;
import com.syrorex.webapp.application.MyApplication;
import com.syrorex.webapp.model.UserInfoModel;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What an app start restores, and the push switch that the next start keeps. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * onCreate is called again on the already created app to replay a start with the preferences
     * set beforehand.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Resets the statics that onCreate or a test changes, so every test starts from the same
     * flags.
     */
    @After
    public void tearDown() {
        SwingVariable.IS_USE_ADMOB = false;
        SwingVariable.IS_HIDE_TOOLBAR = false;
        SwingSingleton.getInstance().setAdmobInterface(null);
    }

    @Test
    public void startRestoresStoredUserAndSettings() {
        // commit writes synchronously, so the values are stored before onCreate reads them.
        prefs.edit().putString("Notification_switch_data", "disabled")
                .putString(SwingVariable.ID_PROPERTY, "alice").putString(SwingVariable.ID_DB_ID_PROPERTY, "42").commit();

        app.onCreate();

        UserInfoModel user = SwingSingleton.getInstance().getUserInfoModel();
        assertEquals("alice", user.getUserId());
        assertEquals("42", user.getUserDbId());
        assertFalse(SwingVariable.IS_NOTIFICATION_SETTING);
        // tearDown left this false, so the start itself must set it.
        assertTrue(SwingVariable.IS_HIDE_TOOLBAR);
        assertEquals("M_pt_v3_webview", SwingVariable.PT_TYPE);
        // IS_USE_ADMOB is false here, so no handler is loaded.
        assertNull(SwingSingleton.getInstance().getAdmobInterface());
    }

    @Test
    public void startWithoutStoredUserIsGuestWithoutDbId() {
        // An empty stored id means guest, and the stored db id "42" is then ignored.
        prefs.edit().putString(SwingVariable.ID_PROPERTY, "").putString(SwingVariable.ID_DB_ID_PROPERTY, "42").commit();

        app.onCreate();

        UserInfoModel user = SwingSingleton.getInstance().getUserInfoModel();
        assertEquals(SwingVariable.GUEST_ID, user.getUserId());
        assertNull(user.getUserDbId());
        // With no stored switch value, notifications stay on.
        assertTrue(SwingVariable.IS_NOTIFICATION_SETTING);
    }

    @Test
    public void admobIsLoadedByNameOnlyWhenUsed() {
        SwingVariable.IS_USE_ADMOB = true;

        app.onCreate();

        // Only true when the class was loaded by name at start.
        assertTrue(SwingSingleton.getInstance().getAdmobInterface() instanceof AdmobHandler);
    }

    @Test
    public void pushSwitchIsStoredAndKeptByTheNextStart() {
        // disablePush must store "disabled" so that the next onCreate keeps the switch off.
        SwingVariable.disablePush(app);
        assertFalse(SwingVariable.IS_NOTIFICATION_SETTING);
        app.onCreate();
        assertFalse(SwingVariable.IS_NOTIFICATION_SETTING);
        assertEquals("disabled", prefs.getString("Notification_switch_data", null));

        SwingVariable.enablePush(app);
        assertTrue(SwingVariable.IS_NOTIFICATION_SETTING);
        app.onCreate();
        assertTrue(SwingVariable.IS_NOTIFICATION_SETTING);
    }
}
