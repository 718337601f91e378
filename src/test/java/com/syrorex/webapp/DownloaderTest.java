package com.syrorex.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.syrorex.lib.ui.control.webview.module.JavaScriptInterface;
import com.syrorex.webapp.activity.WebActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Downloads handed to the web screen's download listener. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * Compared byte for byte with the saved file. The content itself does not matter.
     */
    private static final byte[] BODY = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);

    /**
     * The server's handler thread writes this map while the test thread reads it.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private ActivityController<WebActivity> controller;
    private WebActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            seen.put("path", exchange.getRequestURI().getPath());
            // String.valueOf turns a missing header into "null", so its absence shows up in the
            // asserts.
            seen.put("cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            seen.put("agent", String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
            // Only .pdf paths are found. Others get 404, and length -1 means no body is sent.
            boolean found = exchange.getRequestURI().getPath().endsWith(".pdf");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        // as on a phone, Downloads lies in the external storage that the FileProvider's paths name
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // setup drives create, start and resume, so the listener and receiver are in place.
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // destroy unregisters the receiver and clears the singleton before the next test.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private DownloadListener listener() {
        return shadowOf(activity.getMainWebView()).getDownloadListener();
    }

    private AlertDialog askDownload(String url) {
        // The disposition carries a percent-escaped name, and the dialog must show it decoded as
        // "my report.pdf".
        listener().onDownloadStart(url, "TestAgent/1.0", "attachment; filename=\"my%20report.pdf\"", "application/pdf", BODY.length);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You want download my report.pdf?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Runs the main looper until the request was served and its answer was handled. */
    private void awaitServed() throws InterruptedException {
        // Waits up to 100 x 50 ms = 5 s for the request to arrive. Then it idles the main looper
        // 10 times over about 0.5 s so the posted result (toast, viewer) is handled.
        for (int i = 0; i < 100 && !seen.containsKey("path"); i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void yesFetchesWithPageCookieAndAgentSavesDecodedNameAndOpensViewer() throws Exception {
        ComponentName viewer = new ComponentName("com.viewer", "com.viewer.View");
        // A viewer for application/pdf is registered so the view intent has somewhere to resolve.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        String url = base + "report.pdf";
        // Cookie set for this URL so the server can check that the fetch carries the page's
        // cookie.
        CookieManager.getInstance().setCookie(url, "session=abc");

        askDownload(url).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before waiting on the server.
        shadowOf(Looper.getMainLooper()).idle();
        awaitServed();

        assertEquals("session=abc", seen.get("cookie"));
        assertEquals("TestAgent/1.0", seen.get("agent"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "my report.pdf");
        assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/pdf", opened.getType());
        // The saved file is opened through the app's FileProvider, not by a file: URI.
        assertEquals("com.syrorex.webapp.fileprovider", opened.getData().getAuthority());
    }

    @Test
    public void noCancelsWithoutFetching() throws Exception {
        askDownload(base + "report.pdf").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Downloading Cancelled my report.pdf", ShadowToast.getTextOfLatestToast());
        // Gives any fetch 200 ms to reach the server before checking that none did.
        Thread.sleep(200);
        assertNull(seen.get("path"));
    }

    @Test
    public void failedDownloadEndsWithoutToastOrViewer() throws Exception {
        askDownload(base + "missing.bin").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitServed();

        // The request did reach the server. Its 404 then ends without a toast or a viewer.
        assertEquals("/files/missing.bin", seen.get("path"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void blobIsReadByPageScriptAndSavedByJavaScriptInterface() throws Exception {
        String blobUrl = "blob:https://site.test/0b1c";
        // A blob: URL is not fetched by the app. The listener hands it to the page script instead.
        listener().onDownloadStart(blobUrl, "TestAgent/1.0", null, "text/plain", 5);

        assertEquals("Downloading blob file to Downloads folder", ShadowToast.getTextOfLatestToast());
        ShadowWebView web = shadowOf(activity.getMainWebView());
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.contains(blobUrl));
        assertTrue(script.contains(JavaScriptInterface.NAME + ".getBase64FromBlobData("));

        // what the page script hands over once it has read the blob
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ((JavaScriptInterface) web.getJavascriptInterface(JavaScriptInterface.NAME))
                .getBase64FromBlobData(Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/plain");

        // Exactly one file means the blob was the only thing saved to Downloads in this test.
        File[] files = downloads.listFiles();
        assertEquals(1, files.length);
        assertEquals("hello", new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
    }
}
