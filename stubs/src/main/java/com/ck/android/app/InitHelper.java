// Stand-in for the CK Alipay SDK (init and Alipay payment), which cannot be had here: prints each call and answers as described.
package com.ck.android.app;

import android.content.Context;

public class InitHelper {
    public static String answer = "success";

    public InitHelper(Context context) {
        System.out.println("[stub] InitHelper.<init>(Context)");
    }

    public void initSDK(String appId, String secret, InitResultListener l) {
        System.out.println("[stub] InitHelper.initSDK(...) appId=" + appId + " secret=" + secret);
        if (appId == null || appId.isEmpty() || secret == null || secret.isEmpty()
                || "fail".equals(answer)) {
            l.InitFail();
        } else {
            l.InitSuccess();
        }
    }
}
