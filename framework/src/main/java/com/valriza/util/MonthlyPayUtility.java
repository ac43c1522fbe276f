package com.valriza.util;

import android.app.Activity;
import android.provider.Settings;

import com.valriza.LogTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MonthlyPayUtility {
    /**
     * Records on the external storage that this device's user holds a monthly subscription: the
     * file holds the Android id and the time of the payment.
     */
    public static void writeUserIdentifyToSD(Activity activity, String fileName) {
        String userId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The time is milliseconds since the epoch.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<order_status><user>" + userId
                + "</user><time>" + System.currentTimeMillis() + "</time></order_status>\n";
        File file = new File(activity.getExternalFilesDir(null), fileName);
        // Overwrites any earlier file of the same name, so only the latest payment is recorded. A
        // write failure is only logged and the caller is not told.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            LogTag.debug("writeUserIdentifyToSD(): %s", file);
        } catch (IOException e) {
            LogTag.error("writeUserIdentifyToSD(): " + e);
        }
    }
}
