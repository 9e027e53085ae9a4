/*
 * Checks NFC card reading and the bridges' answers when no vendor server is reachable. The LostTag
 * shadow replaces connect() on every tag technology, so a test can make it throw as if the card
 * were taken away. The first test delivers tags through newIntent while the activity is resumed
 * and reads each outcome back through GetLastRead. The second calls the tpnfc and idreader bridges
 * directly.
 */
package com.pritanor.client;

import static com.pritanor.client.AppHarness.await;
import static com.pritanor.client.AppHarness.call;
import static com.pritanor.client.AppHarness.nfcTag;
import static com.pritanor.client.AppHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcAndBridgeTest.LostTag.class)
public class NfcAndBridgeTest {
    /** A tag that may be taken away before the app connects to it. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class LostTag extends ShadowBasicTagTechnology {
        /**
         * Static and never reset, so once a test sets it, every later connect in this JVM fails.
         */
        static boolean lost;

        @Implementation
        protected void connect() throws IOException {
            if (lost) {
                throw new IOException("Tag was lost.");
            }
            super.connect();
        }
    }

    @Test
    public void anNfcCardIsReadWhileTheAppIsInFrontAndItsErrorsReachThePage() throws Exception {
        ShadowNfcAdapter nfc = shadowOf(AppHarness.enableNfc());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf(webView(activity));
        Object tpnfc = web.getJavascriptInterface("tpnfc");
        // After resume, the adapter's foreground dispatch points at this activity; after pause it
        // is turned off for the same activity.
        assertSame(activity, nfc.getEnabledActivity());

        // The id bytes 0a 1b fc are expected back as the lowercase hex "0a1bfc".
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, nfcTag(new byte[] {0x0a, 0x1b, (byte) 0xfc})));
        // The test waits, idling the main looper, until on_tpnfc_ready is evaluated. Only then
        // does the read record hold the id, along with an errorMsg naming the API host.
        assertTrue(await(() -> "javascript:on_tpnfc_ready()".equals(web.getLastEvaluatedJavascript())));
        JSONObject read = new JSONObject((String) call(tpnfc, "GetLastRead"));
        assertEquals("0a1bfc", read.getJSONObject("data").getString("id"));
        assertTrue(read.getString("errorMsg").contains("api.cardreader.example"));

        LostTag.lost = true;
        // Here GetLastRead is called with no wait, so the failed connect must be recorded before
        // newIntent returns: errorNo 34 with the IOException's message.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, nfcTag(new byte[] {1})));
        read = new JSONObject((String) call(tpnfc, "GetLastRead"));
        assertEquals(34, read.getInt("errorNo"));
        assertEquals("Tag was lost.", read.getString("errorMsg"));

        controller.pause();
        assertSame(activity, nfc.getDisabledActivity());
    }

    @Test
    public void theBridgesAnswerFromTheLibraryAndRefuseWhatNeedsTheVendorsServer() throws Exception {
        ShadowWebView web = shadowOf(webView(Robolectric.buildActivity(MainActivity.class).setup().get()));
        Object tpnfc = web.getJavascriptInterface("tpnfc");

        // Without enableNfc, LocalNfcSupport answers 0. Login must give a nonzero ret and a
        // message that starts with "Login refused" and names the host.
        assertEquals("api.cardreader.example", call(tpnfc, "GetApiServer", 0));
        assertEquals(0, call(tpnfc, "LocalNfcSupport"));
        JSONObject login = new JSONObject((String) call(tpnfc, "Login", "li", "secret"));
        assertTrue(login.getInt("ret") != 0);
        assertTrue(login.getString("errorMsg").matches("Login refused.*api\\.cardreader\\.example.*"));

        JSONObject reply = new JSONObject((String) call(web.getJavascriptInterface("idreader"), "WebSocketAPI",
                "{\"module\":\"idcard\",\"msgid\":\"9\",\"function\":\"readcard\"}"));
        // The reply echoes the request's msgid. With no reader attached, readcard answers ret 2.
        assertEquals("9", reply.getString("msgid"));
        assertEquals(2, reply.getInt("ret"));
    }
}
