/*
 * Wraps the system TelephonyManager, fetched once in the constructor, to give the device IMEI
 * inside a TelephonyInfo and the SIM operator code.
 */
package com.valriza.framework;

import android.content.Context;
import android.telephony.TelephonyManager;

/** Reads the phone's identity for the payment requests. */
public class TelephonyUtility {
    public static class TelephonyInfo {
        private final String imei;

        TelephonyInfo(String imei) {
            this.imei = imei;
        }

        public String getImei() {
            return imei;
        }
    }

    private final TelephonyManager telephonyManager;

    public TelephonyUtility(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public TelephonyInfo getTelephonyInfo() {
        // Stays null when the permission is missing, so any caller of getImei must accept a null
        // IMEI.
        String imei = null;
        try {
            imei = telephonyManager.getImei();
        } catch (SecurityException e) {
            // READ_PHONE_STATE not granted: the requests go without it
        }
        return new TelephonyInfo(imei);
    }

    public String getOperator() {
        return telephonyManager.getSimOperator();
    }
}
