// Stand-in for the CK Alipay SDK (init and Alipay payment), which cannot be had here: prints each call and answers as described.
package com.ck.android.app;

public interface PaymentResultListener {
    void PaymentFail();

    void PaymentCancel();

    void PaymentSuccess(String orderId, int code, String message);
}
