/*
 * Stand-in for the Alipay SDK's H5PayCallback (Alipay is a billing and sign-in service, not
 * rebuilt here): what PayTask.payInterceptorWithUrl reports an intercepted H5 payment to.
 */
package com.alipay.sdk.app;

import com.alipay.sdk.util.H5PayResultModel;

public interface H5PayCallback {
    void onPayResult(H5PayResultModel result);
}
