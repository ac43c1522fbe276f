// Stand-in for the China Mobile game billing SDK (billing, exit dialog, settings), which cannot be had here: prints each call and answers as described.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import java.util.HashSet;
import java.util.Set;

public class GameInterface {
    public static String answer = "cancel";
    public static String exitAnswer = "confirm";
    public static boolean musicEnabled = true;
    private static final Set<String> activated = new HashSet<String>();

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object message);
    }

    public interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    public static void initializeApp(Activity activity) {
        System.out.println("[stub] GameInterface.initializeApp(Activity)");
    }

    public static void doBilling(Context context, boolean isUseSim, boolean isRepeated,
            String billingIndex, String cpParam, IPayCallback cb) {
        System.out.println("[stub] GameInterface.doBilling(...) isUseSim=" + isUseSim
                + " isRepeated=" + isRepeated + " billingIndex=" + billingIndex
                + " cpParam=" + cpParam);
        answerBilling(billingIndex, cb);
    }

    public static void doBilling(Context context, int useSimType, int repeatType,
            String billingIndex, String cpParam, IPayCallback cb) {
        System.out.println("[stub] GameInterface.doBilling(...) useSimType=" + useSimType
                + " repeatType=" + repeatType + " billingIndex=" + billingIndex
                + " cpParam=" + cpParam);
        answerBilling(billingIndex, cb);
    }

    /**
     * Answers synchronously from the static answer field and shows no billing screen, unlike the
     * real SDK, whose doBilling shows its own payment dialog before calling back.
     */
    private static void answerBilling(String billingIndex, IPayCallback cb) {
        if ("success".equals(answer)) {
            synchronized (activated) {
                activated.add(billingIndex);
            }
            cb.onResult(1, billingIndex, "success");
        } else if ("fail".equals(answer)) {
            cb.onResult(2, billingIndex, "fail");
        } else {
            cb.onResult(3, billingIndex, "cancel");
        }
    }

    public static boolean getActivateFlag(String billingIndex) {
        System.out.println("[stub] GameInterface.getActivateFlag(...) billingIndex=" + billingIndex);
        synchronized (activated) {
            return activated.contains(billingIndex);
        }
    }

    public static void exit(Context context, GameExitCallback cb) {
        System.out.println("[stub] GameInterface.exit(Context, GameExitCallback)");
        if ("confirm".equals(exitAnswer)) {
            cb.onConfirmExit();
        } else {
            cb.onCancelExit();
        }
    }

    public static boolean isMusicEnabled() {
        System.out.println("[stub] GameInterface.isMusicEnabled()");
        return musicEnabled;
    }

    public static void viewMoreGames(Context context) {
        System.out.println("[stub] GameInterface.viewMoreGames(Context)");
    }
}
