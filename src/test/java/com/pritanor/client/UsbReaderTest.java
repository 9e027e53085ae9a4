/*
 * Checks the app's USB reader handling. RecordingUsbManager records each permission request
 * instead of asking anyone. The first test checks which devices are asked for at start, after a
 * permission broadcast and on attach. The second grants a reader permission, reads its SAM id, and
 * then lays a card on it and takes it off by writing and deleting files/card.txt.
 */
package com.pritanor.client;

import static com.pritanor.client.AppHarness.await;
import static com.pritanor.client.AppHarness.call;
import static com.pritanor.client.AppHarness.usbDevice;
import static com.pritanor.client.AppHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWebView;

/** The USB reader jobs; surefire gives this class a JVM of its own, as the readers stay in the library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderTest.RecordingUsbManager.class)
public class UsbReaderTest {
    /** Records the devices the app asks the user's permission for. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static and shared across the run, so each phase clears it before acting.
         */
        static final List<String> requested = new ArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            requested.add(device.getDeviceName());
        }
    }

    private final ShadowUsbManager usb = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));

    @Test
    public void readersLackingPermissionAreAskedAtStartAndOnEachBroadcast() {
        UsbDevice hid = usbDevice("hid", 0x0102, 0x0101);
        usb.addOrUpdateUsbDevice(hid, false);
        usb.addOrUpdateUsbDevice(usbDevice("sdt", 0x0400, 0xc352), false);
        usb.addOrUpdateUsbDevice(usbDevice("keyboard", 0x0102, 0x0003), false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Of the three devices without permission, only hid (0x0102/0x0101) and sdt
        // (0x0400/0xc352) are asked for. The keyboard shares hid's vendor 0x0102 but has product
        // 0x0003, so vendor alone does not decide.
        assertEquals(new HashSet<>(Arrays.asList("hid", "sdt")), new HashSet<>(RecordingUsbManager.requested));

        RecordingUsbManager.requested.clear();
        // Once hid holds permission, the USB_PERMISSION broadcast asks again only for sdt. idle()
        // delivers the broadcast.
        usb.addOrUpdateUsbDevice(hid, true);
        activity.sendBroadcast(new Intent("com.android.usb.USB_PERMISSION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("sdt"), RecordingUsbManager.requested);

        RecordingUsbManager.requested.clear();
        // Each attached device arrives only in EXTRA_DEVICE, not in the manager's device list. The
        // mouse (0x046d) is ignored, and new (0x0102/0x0001) is asked for.
        for (UsbDevice attached : new UsbDevice[] {usbDevice("mouse", 0x046d, 0xc077), usbDevice("new", 0x0102, 0x0001)}) {
            activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, attached));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("new"), RecordingUsbManager.requested);
    }

    /**
     * This wraps the reflective call's checked exceptions so that it fits inside the
     * BooleanSupplier lambdas passed to await.
     */
    private static JSONObject lastRead(Object tpnfc) {
        try {
            return new JSONObject((String) call(tpnfc, "GetLastRead"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aPermittedReaderReportsItsSamThenTheCardsLaidOnItAndTakenOff() throws Exception {
        usb.addOrUpdateUsbDevice(usbDevice("hid", 0x0102, 0x0001), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(webView(activity));
        Object tpnfc = web.getJavascriptInterface("tpnfc");
        // The samid comes from getsam's data. The page must then receive on_usb_dev_ready with
        // that same id as a quoted argument.
        String sam = (String) call(web.getJavascriptInterface("idreader"), "WebSocketAPI",
                "{\"module\":\"idcard\",\"msgid\":\"0\",\"function\":\"getsam\"}");
        String samid = new JSONObject(sam).getJSONObject("data").getString("samid");
        assertTrue(await(() -> ("javascript:on_usb_dev_ready('" + samid + "')").equals(web.getLastEvaluatedJavascript())));

        File card = new File(activity.getFilesDir(), "card.txt");
        // The text mixes '|', a quote, a newline and non-ASCII characters, and data.text must
        // return it unchanged. on_reader_ready must be evaluated too.
        String text = "LI LEI|\"M\"|110101199001011234\n北京市";
        Files.write(card.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertTrue(await(() -> {
            JSONObject data = lastRead(tpnfc).optJSONObject("data");
            return data != null && text.equals(data.optString("text"))
                    && "javascript:on_reader_ready()".equals(web.getLastEvaluatedJavascript());
        }));

        // Deleting the file takes the card off the reader, after which GetLastRead is expected to
        // report ret 1.
        assertTrue(card.delete());
        assertTrue(await(() -> lastRead(tpnfc).optInt("ret") == 1));
    }
}
