// Stand-in for the China Telecom Egame SMS pay extension (pay code lookup), which cannot be had here: prints each call and answers as described.
package cn.egame.terminal.paysdk.ext;

import android.content.Context;

public class EgamePayExt {
    public static String getPayCode(Context context, String alias, long channelId, String cpOrderId) {
        System.out.println("[stub] EgamePayExt.getPayCode(...) alias=" + alias
                + " channelId=" + channelId + " cpOrderId=" + cpOrderId);
        int errCode = (alias == null || alias.isEmpty()) ? -202 : 0;
        String smsBody = "EG#" + alias + "#" + channelId + "#" + cpOrderId;
        return errCode + ";" + "10659811" + ";" + smsBody;
    }
}
