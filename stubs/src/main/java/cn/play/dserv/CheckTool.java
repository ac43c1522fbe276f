// Stand-in for the Egame dserv tool SDK (exit dialog and more games), which cannot be had here: prints each call and answers as described.
package cn.play.dserv;

import android.content.Context;

public class CheckTool {
    public static String answer = "confirm";

    public static void exit(Context context, ExitCallBack cb) {
        System.out.println("[stub] CheckTool.exit(Context, ExitCallBack)");
        if ("confirm".equals(answer)) {
            cb.exit();
        } else {
            cb.cancel();
        }
    }

    public static void more(Context context) {
        System.out.println("[stub] CheckTool.more(Context)");
    }
}
