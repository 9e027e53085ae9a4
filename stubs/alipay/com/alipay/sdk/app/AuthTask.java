/*
 * Stand-in for the Alipay SDK's AuthTask (Alipay is a billing and sign-in service, not rebuilt
 * here). There is no Alipay account service: every authorization is refused.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "success=\"false\"&result_code=\"202\"");
        result.put("memo", "no Alipay account service here");
        return result;
    }
}
