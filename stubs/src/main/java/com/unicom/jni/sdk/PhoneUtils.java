// Stand-in for the China Unicom SMS pay SDK (payment SMS body), which cannot be had here: prints each call and answers as described.
package com.unicom.jni.sdk;

import android.content.Context;

public class PhoneUtils {
    public static String getMsgString(Context context, String cpId, String payCode, String channel) {
        System.out.println("[stub] PhoneUtils.getMsgString(...) cpId=" + cpId
                + " payCode=" + payCode + " channel=" + channel);
        return "UP#" + cpId + "#" + payCode + "#" + channel;
    }
}
