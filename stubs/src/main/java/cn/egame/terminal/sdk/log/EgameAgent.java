// Stand-in for the China Telecom Egame statistics agent (lifecycle logging), which cannot be had here: prints each call.
package cn.egame.terminal.sdk.log;

import android.content.Context;

public class EgameAgent {
    public static void onPause(Context context) {
        System.out.println("[stub] EgameAgent.onPause(Context)");
    }

    public static void onResume(Context context) {
        System.out.println("[stub] EgameAgent.onResume(Context)");
    }
}
