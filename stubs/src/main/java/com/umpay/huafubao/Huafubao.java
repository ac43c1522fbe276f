// Stand-in for the Umpay Huafubao SDK (phone bill payment), which cannot be had here: prints each call and answers as described.
package com.umpay.huafubao;

import android.app.Activity;
import java.util.Map;

public class Huafubao {
    public static String answer = "cancel";

    private final HuafubaoListener listener;

    public Huafubao(Activity activity, HuafubaoListener listener) {
        System.out.println("[stub] Huafubao.<init>(Activity, HuafubaoListener)");
        this.listener = listener;
    }

    public void setRequest(Map<String, String> request, boolean isNetQuery) {
        System.out.println("[stub] Huafubao.setRequest(...) " + request + " isNetQuery=" + isNetQuery);
        String orderId = request == null ? null : request.get("orderId");
        if ("success".equals(answer)) {
            listener.onResult("0", orderId);
        } else if ("fail".equals(answer)) {
            listener.onError(5, "pay failed");
        } else {
            listener.onResult("1", orderId);
        }
    }
}
