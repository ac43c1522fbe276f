// Stand-in for the China Unicom Unipay SDK (init and payment), which cannot be had here: prints each call and answers as described.
package com.unicom.dcLoader;

import android.content.Context;

/**
 * Imitates the Unipay entry point as a lazily created singleton: initSDK only prints its
 * arguments, and pay prints them and then reports flag 1, 2 or 3 to the listener, depending on the
 * static answer field.
 */
public class Utils {
    public static String answer = "cancel";

    private static Utils instance;

    public enum MonthType {
        Other
    }

    public interface UnipayPayResultListener {
        void PayResult(String paycode, int flag, String error);
    }

    private Utils() {
    }

    public static synchronized Utils getInstances() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    public void initSDK(Context context, String appId, String cpId, String cpCode, String cpName,
            String cpTel, String gameName, String channelCode, UnipayPayResultListener l) {
        System.out.println("[stub] Utils.initSDK(...) appId=" + appId + " cpId=" + cpId
                + " cpCode=" + cpCode + " cpName=" + cpName + " cpTel=" + cpTel
                + " gameName=" + gameName + " channelCode=" + channelCode);
    }

    public void pay(Context context, MonthType monthType, String gameAccount, String orderId,
            String price, String vacMode, String itemName, String vacCode,
            UnipayPayResultListener l) {
        System.out.println("[stub] Utils.pay(...) monthType=" + monthType
                + " gameAccount=" + gameAccount + " orderId=" + orderId + " price=" + price
                + " vacMode=" + vacMode + " itemName=" + itemName + " vacCode=" + vacCode);
        if ("success".equals(answer)) {
            l.PayResult(vacCode, 1, "");
        } else if ("fail".equals(answer)) {
            l.PayResult(vacCode, 2, "pay failed");
        } else {
            l.PayResult(vacCode, 3, "cancel");
        }
    }
}
