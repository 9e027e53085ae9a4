/*
 * Stand-in for the Alipay SDK's PayTask (Alipay is a billing and sign-in service, not rebuilt
 * here). There is no Alipay cashier: every order answers unpaid, and no URL is intercepted.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"40004\","
                + "\"msg\":\"Business Failed\",\"sub_msg\":\"no Alipay cashier here\"}}");
        result.put("memo", "not paid");
        return result;
    }

    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        return false;
    }
}
