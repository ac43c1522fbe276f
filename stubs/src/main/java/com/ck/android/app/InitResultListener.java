// Stand-in for the CK Alipay SDK (init and Alipay payment), which cannot be had here: prints each call and answers as described.
package com.ck.android.app;

public interface InitResultListener {
    void InitSuccess();

    void InitFail();
}
