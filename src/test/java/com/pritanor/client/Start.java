/*
 * Sets up devices from system properties before building the activity, because the app looks for
 * readers and NFC as it starts. It then prints the loaded URL and each bridge's class, delivers
 * the NFC intent, and runs each requested bridge call in order. After every step, settle() runs
 * the main looper and prints any new script or alert, with one script field and one alert field
 * kept across calls.
 */
package com.pritanor.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start (not a test): launches MainActivity in Robolectric, the app's host here, with the
 * stand-ins from stubs/ in place, and prints what the app did. -Dcard=FILE plugs in a USB reader
 * with that card lying on it; -Dnfc=HEX holds an NFC card with that id to the phone;
 * -Dcalls='bridge.method(args); ...' calls the page's bridges, with the arguments written as in
 * JavaScript (strings and numbers).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String card = System.getProperty("card");
        if (card != null) {
            // The card text goes to files/card.txt, the file UsbReaderTest writes to lay a card on
            // the reader. The device uses vendor 0x0102 and product 0x0001 and already has
            // permission, like that test's reader.
            Files.copy(Paths.get(card), new File(app.getFilesDir(), "card.txt").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(
                    AppHarness.usbDevice("/dev/bus/usb/001/002", 0x0102, 0x0001), true);
        }
        String nfc = System.getProperty("nfc");
        if (nfc != null) {
            AppHarness.enableNfc();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView web = shadowOf(AppHarness.webView(controller.get()));
        System.out.println("loaded " + web.getLastLoadedUrl());
        for (String name : new String[] {"tpnfc", "idreader", "alipay", "storage"}) {
            Object bridge = web.getJavascriptInterface(name);
            System.out.println("bridge " + name + ": " + (bridge == null ? null : bridge.getClass().getName()));
        }
        settle(web);
        if (nfc != null) {
            controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_TAG, AppHarness.nfcTag(HexFormat.of().parseHex(nfc))));
            settle(web);
        }
        // The string is split only at a ';' followed by bridge.method(, so
        // `storage.set("a","x;y"); storage.get("a")` gives two calls and "x;y" stays whole. When
        // the property is unset, the one empty piece fails the match below and is skipped.
        for (String call : System.getProperty("calls", "").split(";(?=\\s*\\w+\\.\\w+\\()")) {
            // DOTALL lets the arguments span lines, and the greedy (.*) runs to the last ')'.
            Matcher parts = Pattern.compile("\\s*(\\w+)\\.(\\w+)\\((.*)\\)\\s*", Pattern.DOTALL).matcher(call);
            if (!parts.matches()) {
                continue;
            }
            Object bridge = web.getJavascriptInterface(parts.group(1));
            // The arguments are parsed as a JSON array, so 0 arrives as an Integer.
            // AppHarness.call matches only on name and argument count, and invoke unboxes the
            // Integer for an int parameter.
            JSONArray args = new JSONArray("[" + parts.group(3) + "]");
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.get(i);
            }
            // A void bridge method prints as "-> null".
            System.out.println(call.trim() + " -> " + AppHarness.call(bridge, parts.group(2), values));
            settle(web);
        }
    }

    /**
     * Held by identity across settle() calls, so each script callback and each dialog prints once.
     */
    private Object script = null;
    private AlertDialog alert = null;

    /** Runs the app a while and prints each script it hands the page and each alert it shows. */
    private void settle(ShadowWebView web) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The loop always lasts the full 1.5 s, running one main-looper task at a time and
        // sleeping 20 ms when idle so that background threads can post. The change checks come
        // before the time check, so the last task's output is printed before returning.
        for (long end = System.currentTimeMillis() + 1500; ; ) {
            if (script != web.getLastEvaluatedJavascriptCallback()) {
                script = web.getLastEvaluatedJavascriptCallback();
                System.out.println("page " + web.getLastEvaluatedJavascript());
            }
            if (alert != ShadowAlertDialog.getLatestAlertDialog()) {
                alert = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("alert " + shadowOf(alert).getMessage());
            }
            if (System.currentTimeMillis() > end) {
                return;
            } else if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
    }
}
