/*
 * Drives MainActivity's Alipay handling under Robolectric. Requests sent through the page's alipay
 * bridge reach the PayTask and AuthTask shown, which always refuse, so the successful answers are
 * posted straight to the activity's handler instead. Each check then waits for the newest
 * AlertDialog and compares its message with a string resource plus details from the result.
 */
package com.pritanor.client;

import static com.pritanor.client.AppHarness.await;
import static com.pritanor.client.AppHarness.call;
import static com.pritanor.client.AppHarness.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(webView(activity));
    }

    /**
     * The latest dialog is never cleared, so after the first alert this returns at once; later
     * checks read the new message only because answer() has already idled the looper.
     */
    private String awaitAlert() throws InterruptedException {
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(alert).getMessage().toString();
    }

    /** Hands the handler an answer as the SDK would (what 1 is a payment, 2 an authorization). */
    private void answer(int what, String resultStatus, String result) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", resultStatus);
        answer.put("result", result);
        answer.put("memo", "");
        // mHandler is read by reflection. obtainMessage carries the map as obj, and idle() runs
        // the message before this returns.
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        handler.obtainMessage(what, answer).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUnpaidOrderEndsInPayFailedWithAlipaysMessages() throws Exception {
        call(web.getJavascriptInterface("alipay"), "pay", "app_id=1&biz_content=order");
        // The expected text is pay_failed, a colon, then msg and sub_msg from payV2's result JSON:
        // "Business Failed" + ", " + "no Alipay cashier here" + "!".
        assertEquals(activity.getString(R.string.pay_failed) + ":Business Failed, no Alipay cashier here!", awaitAlert());
    }

    @Test
    public void aPaidOrderTellsThePageAndAnUnreadableOneFailsPlainly() throws Exception {
        String result = "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\"}}";
        answer(1, "9000", result);
        // JSONObject.quote escapes the inner quotes, so the page gets the whole result as one
        // JavaScript string literal.
        assertEquals("javascript:on_alipay_success(" + JSONObject.quote(result) + ")", web.getLastEvaluatedJavascript());
        assertEquals(activity.getString(R.string.pay_success), awaitAlert());

        answer(1, "6001", "cancelled");
        // A result that is not the success JSON makes the expected message pay_failed followed at
        // once by PayResult.toString(), starting "resultStatus={6001}".
        assertTrue(awaitAlert().startsWith(activity.getString(R.string.pay_failed) + "resultStatus={6001}"));
    }

    @Test
    public void authorizationIsRefusedUnlessAlipayAnswers9000With200() throws Exception {
        call(web.getJavascriptInterface("alipay"), "auth", "apiname=com.alipay.account.auth");
        assertTrue(awaitAlert().startsWith(activity.getString(R.string.auth_failed)));

        // AuthResult strips the quote marks, so result_code reads 200. In the next answer, status
        // 9000 with code 202 must still fail.
        answer(2, "9000", "success=\"true\"&result_code=\"200\"&auth_code=\"A1\"");
        assertTrue(awaitAlert().startsWith(activity.getString(R.string.auth_success)));
        answer(2, "9000", "success=\"false\"&result_code=\"202\"");
        assertTrue(awaitAlert().startsWith(activity.getString(R.string.auth_failed)));
    }
}
