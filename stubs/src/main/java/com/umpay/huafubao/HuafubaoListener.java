// Stand-in for the Umpay Huafubao SDK (phone bill payment), which cannot be had here: prints each call and answers as described.
package com.umpay.huafubao;

public interface HuafubaoListener {
    boolean onError(int code, String msg);

    void onResult(String result, String orderId);
}
