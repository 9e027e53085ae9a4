/*
 * Checks MainActivity's WebView wiring under Robolectric. The tests cover the start page and its
 * four bridges, NFC support and the API host as TpNfc reports them, the pull-to-refresh spinner,
 * which URLs are loaded, asset interception, the storage bridge, and teardown. Each test builds
 * its own activity with setup(), which runs it through create, start and resume.
 */
package com.pritanor.client;

import static com.pritanor.client.AppHarness.call;
import static com.pritanor.client.AppHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pritanor.IDReader;
import com.pritanor.TpNfc;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page's base URL. Its host is also what TpNfc.GetApiServer(0) is expected to report.
     */
    private static final String BASE = "https://api.cardreader.example/tpnfc/android/";

    @Test
    public void startLoadsThePageWithItsBridgesAndSetsUpNfcAndTheApiServer() {
        // NFC must be switched on before the activity is built so that the app finds it. Without
        // this, NfcAndBridgeTest expects LocalNfcSupport to answer 0 instead of 1.
        AppHarness.enableNfc();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowWebView web = shadowOf(webView(activity));
        assertEquals(BASE + "index.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("tpnfc") instanceof TpNfc);
        assertTrue(web.getJavascriptInterface("idreader") instanceof IDReader);
        assertTrue(web.getJavascriptInterface("alipay") != null && web.getJavascriptInterface("storage") != null);
        assertEquals(1, TpNfc.nfc_support);
        assertEquals("api.cardreader.example", TpNfc.GetApiServer(0));
    }

    @Test
    public void pullToRefreshReloadsTheCurrentPageAndTheSpinnerFollowsProgress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = webView(activity);
        ShadowWebView web = shadowOf(view);
        // This makes orders.html the current page, so the refresh below can be seen reloading it
        // rather than index.html.
        web.pushEntryToHistory(BASE + "orders.html");

        // Progress below 100 shows the spinner, and 100 hides it again.
        web.getWebChromeClient().onProgressChanged(view, 40);
        assertTrue(activity.layout.isRefreshing());
        web.getWebChromeClient().onProgressChanged(view, 100);
        assertFalse(activity.layout.isRefreshing());

        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // directly stands for the user's pull.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.layout, "mListener");
        listener.onRefresh();
        assertEquals(BASE + "orders.html", web.getLastLoadedUrl());
    }

    @Test
    public void navigationRefusesNonHttpsUrlsAndLoadsHttpsOnesAlipayDeclines() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = webView(activity);
        ShadowWebView web = shadowOf(view);

        // Returning true means the WebView itself loads nothing. For tel: and plain http the last
        // loaded URL stays index.html. An https URL that PayTask.payInterceptorWithUrl declines,
        // as the one shown always does, is loaded by the app through loadUrl.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "http://api.cardreader.example/tpnfc/android/orders.html"));
        assertEquals(BASE + "index.html", web.getLastLoadedUrl());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, BASE + "orders.html"));
        assertEquals(BASE + "orders.html", web.getLastLoadedUrl());
    }

    @Test
    public void bundledFilesAreServedFromAssetsAndTheRestFallsThrough() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = webView(activity);
        ShadowWebView web = shadowOf(view);
        WebViewClient client = web.getWebViewClient();

        // A file the app bundles under BASE is answered from assets as text/javascript. A page
        // under BASE, a foreign host and a missing file each give null, so the WebView fetches
        // them itself.
        WebResourceResponse script = client.shouldInterceptRequest(view, request(BASE + "js/app.js"));
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("var bundled = true;", new Scanner(script.getData(), "UTF-8").nextLine());
        assertNull(client.shouldInterceptRequest(view, request(BASE + "web.html")));
        assertNull(client.shouldInterceptRequest(view, request("http://example.org/js/app.js")));
        assertNull(client.shouldInterceptRequest(view, request(BASE + "js/missing.js")));
    }

    private static WebResourceRequest request(String url) {
        // The proxy answers every method with the parsed Uri, so it serves only code that calls
        // getUrl(). A call to any other method would fail with a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void storageKeepsValuesInSharedPreferencesAndQuitFinishes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object storage = shadowOf(webView(activity)).getJavascriptInterface("storage");

        // An unset key reads as "none". set writes to the preferences file "SP" (mode 0, private),
        // where the value is read back directly.
        assertEquals("none", call(storage, "get", "user"));
        call(storage, "set", "user", "Li Lei");
        assertEquals("Li Lei", call(storage, "get", "user"));
        assertEquals("Li Lei", activity.getSharedPreferences("SP", 0).getString("user", null));
        call(storage, "quit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingDestroysTheWebViewAndStopsPollingTheReader() throws InterruptedException {
        // The thread snapshot taken before launch leaves only threads the activity starts. A
        // thread counts as polling if any frame's class name starts with MainActivity's, which
        // includes its inner and anonymous classes. After pause, stop and destroy, each must end
        // within 3 s.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView web = shadowOf(webView(controller.get()));
        List<Thread> polling = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (!before.contains(thread) && Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName()))) {
                polling.add(thread);
            }
        });
        assertFalse(polling.isEmpty());
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        for (Thread thread : polling) {
            thread.join(3000);
            assertFalse(thread.isAlive());
        }
    }
}
