// Stand-in for the China Telecom Egame pay SDK (billing), which cannot be had here: prints each call and answers as described.
package cn.egame.terminal.paysdk;

import android.content.Context;
import java.util.Map;

public class EgamePay {
    public static String answer = "cancel";

    public static void init(Context context) {
        System.out.println("[stub] EgamePay.init(Context)");
    }

    public static void pay(Context context, Map<String, String> params, EgamePayListener l) {
        System.out.println("[stub] EgamePay.pay(...) " + params);
        if ("success".equals(answer)) {
            l.paySuccess(params);
        } else if ("fail".equals(answer)) {
            l.payFailed(params, -207);
        } else {
            l.payCancel(params);
        }
    }
}
