/*
 * Stand-in for the Alipay SDK's EnvUtils (Alipay is a billing and sign-in service, not rebuilt
 * here). This build never runs against Alipay's sandbox.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public static boolean isSandBox() {
        return false;
    }
}
