package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import apiserver.ApiServer;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpContext;
import com.syrorex.network.SwingCommonClient;
import com.syrorex.webapp.model.UserInfoModel;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push token and the logins, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Fixed device id, used as ANDROID_ID, so the server's token entry can be looked up.
     */
    private static final String DEVICE = "login-device";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // Cleared so each test sees only its own token registrations.
        ApiServer.tokens.clear();
        SwingVariable.ANDROID_ID = DEVICE;
        // Gives the logins a token to register.
        SwingSingleton.getInstance().setDeviceToken("push-token-1");
    }

    /**
     * Waits until the device's entry carries the expected user_db_id. String.valueOf on both sides
     * lets a null id match a missing or null user_db_id.
     */
    private Map<String, String> awaitToken(String userDbId) {
        Wait.until(() -> ApiServer.tokens.containsKey(DEVICE)
                && String.valueOf(userDbId).equals(String.valueOf(ApiServer.tokens.get(DEVICE).get("user_db_id"))));
        return ApiServer.tokens.get(DEVICE);
    }

    /**
     * Live Volley dispatcher threads, used to check that each call's queue was stopped.
     */
    private static Set<Thread> volleyThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !(thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher));
        return threads;
    }

    @Test
    public void tokenIsKeptWithTheLoggedInUsersDbIdAndNullSendsNothing() {
        // A null token must send nothing. This is checked synchronously after the user is set.
        SwingCommonClient.updateDeviceTokenOperation(null, app);
        UserInfoModel user = new UserInfoModel();
        user.setUserId("bob");
        user.setUserDbId("77");
        SwingSingleton.getInstance().setUserInfoModel(user);
        assertFalse(ApiServer.tokens.containsKey(DEVICE));

        SwingCommonClient.updateDeviceTokenOperation("push-token-2", app);
        // The update carries the logged-in user's db id, 77.
        assertEquals("push-token-2", awaitToken("77").get("token"));
    }

    @Test
    public void newUserJoinsAndLogsInAndAnExistingUserLogsIn() {
        // Snapshot taken first, so only threads started by this test's calls must end.
        Set<Thread> running = volleyThreads();
        SwingCommonClient.makeUserToLogin(app, "alice", "Alice", true);
        // Join and login are both done once the id is stored.
        Wait.until(() -> "alice".equals(prefs.getString(SwingVariable.ID_PROPERTY, null)));
        String dbId = ApiServer.users.get("alice").get("userDbId");
        assertEquals(dbId, prefs.getString(SwingVariable.ID_DB_ID_PROPERTY, null));
        assertEquals(dbId, SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
        assertEquals("Alice", SwingSingleton.getInstance().getUserInfoModel().getUserName());
        assertEquals("push-token-1", awaitToken(dbId).get("token"));
        // join, login and token calls each stop their request queue's threads once answered
        Wait.until(() -> running.containsAll(volleyThreads()));

        // Preferences are cleared so the second login must rely on the server. An unchanged user
        // count means no second join happened.
        prefs.edit().clear().commit();
        int users = ApiServer.users.size();
        SwingCommonClient.makeUserToLogin(app, "alice", "Alice", true);
        Wait.until(() -> dbId.equals(prefs.getString(SwingVariable.ID_DB_ID_PROPERTY, null)));
        assertEquals(users, ApiServer.users.size());
    }

    @Test
    public void refusedLoginFallsBackToGuest() {
        // A refused login falls back to the guest with no db id, and the token is still registered
        // with a null user_db_id.
        SwingCommonClient.loginToUser(app, "nobody", "wrong", "YOUR_APP_ID", true);
        Wait.until(() -> SwingVariable.GUEST_ID.equals(prefs.getString(SwingVariable.ID_PROPERTY, null)));
        assertEquals(SwingVariable.GUEST_ID, SwingSingleton.getInstance().getUserInfoModel().getUserId());
        assertNull(SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
        assertEquals("push-token-1", awaitToken(null).get("token"));
    }

    @Test
    public void answersThatAreNotJsonOrLackTheirFieldsEndWithoutACrash() throws Exception {
        // the API answers this test's own bodies in turn: join, join, login, login, login
        Queue<String> answers = new ConcurrentLinkedQueue<>();
        // Counts served answers, so each call waits for its own answer.
        AtomicInteger answered = new AtomicInteger();
        // Overrides the user endpoints for this test only. It is removed in finally so other tests
        // reach the default handler.
        HttpContext users = ApiServer.start().createContext("/v2_2015_11_21//user/", exchange -> {
            // The request body is read in full before answering.
            exchange.getRequestBody().readAllBytes();
            byte[] body = answers.remove().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            answered.incrementAndGet();
        });
        try {
            // Each answer is either not JSON, lacks the expected fields, or gives "success" as a
            // string instead of a boolean. None of them may store a user.
            String[][] calls = {{"join", "<html>busy</html>"}, {"join", "{}"}, {"login", "<html>busy</html>"}, {"login", "{\"success\":true}"}, {"login", "{\"success\":\"true\"}"}};
            for (String[] call : calls) {
                answers.add(call[1]);
                int before = answered.get();
                if (call[0].equals("join")) {
                    SwingCommonClient.makeUserToLogin(app, "dave", "Dave", true);
                } else {
                    SwingCommonClient.loginToUser(app, "dave", "secret", "YOUR_APP_ID", true);
                }
                // Waits for this call's answer, then about 500 ms more so the client handles it
                // before the next call.
                Wait.until(() -> answered.get() > before);
                long settle = System.currentTimeMillis() + 500;
                Wait.until(() -> System.currentTimeMillis() > settle);
            }
            // No id was stored and no token was sent for any of the five answers.
            assertNull(prefs.getString(SwingVariable.ID_PROPERTY, null));
            assertFalse(ApiServer.tokens.containsKey(DEVICE));
        } finally {
            ApiServer.start().removeContext(users);
        }
    }
}
