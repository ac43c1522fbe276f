// Stand-in for the CK Alipay SDK (init and Alipay payment), which cannot be had here: prints each call and answers as described.
package com.ck.android.app;

import android.content.Context;

public class PayHelper {
    public static String answer = "cancel";

    public PayHelper(Context context) {
        System.out.println("[stub] PayHelper.<init>(Context)");
    }

    public void startAliPay(ProductInfo info, PaymentResultListener l) {
        System.out.println("[stub] PayHelper.startAliPay(...) " + info);
        if ("success".equals(answer)) {
            String orderId = info == null ? null : info.orderId();
            l.PaymentSuccess(orderId == null ? "" : orderId, 9000, "paid");
        } else if ("fail".equals(answer)) {
            l.PaymentFail();
        } else {
            l.PaymentCancel();
        }
    }
}
