/*
 * STAND-IN for the app builder's API server (the host in SwingVariable.MAIN_CONTEXT_SERVER_URL),
 * which can't be had here: a small working replacement on this machine. It speaks HTTPS on the
 * host and port that the system property MAIN_CONTEXT_SERVER_URL names, with the key in the
 * keystore that javax.net.ssl.keyStore names (keytool makes it during the build), serves the paths
 * the app calls, and keeps what they post in memory, seeded from api-server-data.json beside it:
 * its apps, and the messages that every device is taken to have received.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** The API's base path, as SwingVariable.MOBILE_CONTEXT_SERVER_URL ends. */
    private static final String BASE = "/v2_2015_11_21/";

    /** App id to its home URL and first-run URL. */
    public static final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    /** Device uuid to the device info it posted. */
    public static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** Device uuid to the push token it posted, with the user_db_id when sent. */
    public static final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
    /** User id to the user: user_string_id, user_name, password and userDbId. */
    public static final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** The messages each device received, in the app's DataMembers_Page_Menu field names. */
    private static final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    /** Receive id to its receive log: messageId, uuid and readDatetime (epoch milliseconds). */
    public static final Map<String, Map<String, String>> reads = new ConcurrentHashMap<>();

    private static final AtomicInteger nextUserDbId = new AtomicInteger(1);
    private static HttpsServer server;

    /** Starts the server once per JVM and returns it. */
    public static synchronized HttpsServer start() throws Exception {
        if (server != null) {
            return server;
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/apiserver/api-server-data.json")), StandardCharsets.UTF_8));
        JSONObject seededApps = data.getJSONObject("apps");
        for (Iterator<String> ids = seededApps.keys(); ids.hasNext(); ) {
            String id = ids.next();
            apps.put(id, seededApps.getJSONObject(id));
        }
        JSONArray seededMessages = data.getJSONArray("messages");
        for (int i = 0; i < seededMessages.length(); i++) {
            messages.add(seededMessages.getJSONObject(i));
        }

        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.keyStore")), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        URI address = URI.create("https://" + System.getProperty("MAIN_CONTEXT_SERVER_URL"));
        server = HttpsServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(BASE, ApiServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // the app's paths start with "/" after a base that ends with one
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        Map<String, String> in = form(exchange.getRequestURI().getRawQuery());
        in.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JSONObject out = new JSONObject();
        int status = 200;
        try {
            switch (path) {
                case "/webview/v3_webview_init":
                    JSONObject app = apps.get(String.valueOf(in.get("app")));
                    if (app == null) {
                        status = 404;
                        out.put("success", false).put("errorCode", "NO_APP");
                        break;
                    }
                    JSONObject linkMeta = new JSONObject().put("webviewSpecificUrlYn", "Y")
                            .put("webviewUrlFirstRun", app.getString("firstRunUrl"));
                    out.put("main_home", new JSONObject().put("menuFlag", "MAIN_HOME")
                            .put("linkUrl", app.getString("homeUrl")).put("linkMeta", linkMeta.toString()));
                    break;
                case "/app_device/update-device":
                    devices.put(in.get("uuid"), in);
                    out.put("success", true);
                    break;
                case "/common/update-device-key":
                    tokens.put(in.get("uuid"), in);
                    out.put("success", true);
                    break;
                case "/user/join-client-user":
                    if (users.putIfAbsent(in.get("user_string_id"), in) != null) {
                        out.put("success", false).put("errorCode", "EXIST_USER_ID");
                    } else {
                        in.put("userDbId", String.valueOf(nextUserDbId.getAndIncrement()));
                        out.put("success", true);
                    }
                    break;
                case "/user/login-client-user":
                    Map<String, String> user = users.get(String.valueOf(in.get("user_string_id")));
                    if (user == null || !user.get("password").equals(in.get("password"))) {
                        out.put("success", false);
                        break;
                    }
                    out.put("success", true).put("user_info", new JSONObject().put("userDbId", Integer.parseInt(user.get("userDbId")))
                            .put("userStringId", user.get("user_string_id")).put("userName", user.get("user_name")));
                    break;
                case "/notify/update-receive-message-webview":
                    in.put("readDatetime", String.valueOf(System.currentTimeMillis()));
                    reads.put(in.get("receiveId"), in);
                    out.put("success", true);
                    break;
                case "/notify/receive-message-list-webview":
                    JSONArray list = new JSONArray();
                    for (JSONObject message : messages) {
                        // each device has its own receive id for a message
                        String receiveId = message.getString("messageId") + "-" + in.get("uuid");
                        JSONObject row = new JSONObject(message.toString()).put("receiveId", receiveId);
                        if (reads.containsKey(receiveId)) {
                            row.put("readDatetime", Long.parseLong(reads.get(receiveId).get("readDatetime")));
                        }
                        list.put(row);
                    }
                    out.put("success", true).put("messages", list);
                    break;
                default:
                    status = 404;
                    out.put("success", false).put("errorCode", "NO_PATH");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(body);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                map.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
