/*
 * Builds the SMS pay dialog from a TinyPaymentLayout whose content panel lists the item fields
 * from the map, and wires the layout's buttons through their ids 3 and 4. Pressing OK registers a
 * receiver for the sent broadcast, then sends one SMS with a PendingIntent that fires that
 * broadcast. The receiver reads the radio's result code and shows a notice whose button dismisses
 * the dialog and reports success or fail to the plugin. The registration lasts from send until
 * dismiss, which unregisters the receiver only when the flag says it is registered.
 */
package com.valriza.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valriza.LogTag;
import com.valriza.framework.CocosPlugin;

import java.util.Map;

/**
 * The pay dialog of the SMS flow: shows the item, and OK sends the plugin's SMS body to its
 * address; the sent result decides the outcome. Cancel asks through ConfirmDialog.
 */
public class TinyPayDialog extends Dialog {
    /**
     * The PendingIntent's Intent is limited to this package, so the broadcast goes to this app's
     * receiver registered in send.
     */
    private static final String ACTION_SENT = "com.valriza.sms.tiny.send";

    private final CocosPlugin plugin;
    private final Map<String, String> map;
    /**
     * True from send until dismiss; it guards unregisterReceiver, which throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean registered;

    public TinyPayDialog(CocosPlugin plugin, Map<String, String> map) {
        super(plugin.context);
        this.plugin = plugin;
        this.map = map;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key does not close the dialog; the user has to use its
        // buttons.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        View root = new TinyPaymentLayout(context) {
            @Override
            public View getContentPanel() {
                LinearLayout contents = new LinearLayout(context);
                contents.setOrientation(LinearLayout.VERTICAL);
                contents.setPadding(dp2px(13.0F), 0, dp2px(13.0F), 0);
                line(contents, "内容名称: " + map.get("contentName"));
                line(contents, "道具名称: " + map.get("itemName"));
                line(contents, "资费: " + map.get("itemPrice") + "分");
                line(contents, "数量: " + map.get("itemNumber"));
                return contents;
            }
        };
        // Ids 3 and 4 are the OK and Cancel buttons that TinyPaymentLayout creates; findViewById
        // searches the view tree under root.
        root.findViewById(3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        root.findViewById(4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ConfirmDialog.newInstance(TinyPayDialog.this, plugin).show();
            }
        });
        setContentView(root);
    }

    private static void line(LinearLayout contents, String text) {
        TextView view = new TextView(contents.getContext());
        view.setText(text);
        view.setTextColor(Color.parseColor("#131413"));
        view.setTextSize(16.0F);
        contents.addView(view);
    }

    private void send() {
        Context context = getContext();
        // Registered before the SMS goes, so the result broadcast already has a receiver.
        context.registerReceiver(sentReceiver, new IntentFilter(ACTION_SENT));
        registered = true;
        Intent sent = new Intent(ACTION_SENT).setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every send with
        // this action.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sent, PendingIntent.FLAG_UPDATE_CURRENT);
        LogTag.debug("send(): %s -> %s", plugin.getSmsBody(), plugin.getSmsAddress());
        SmsManager.getDefault().sendTextMessage(plugin.getSmsAddress(), null, plugin.getSmsBody(), sentPI, null);
    }

    private final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RESULT_OK means the radio accepted the message; every other code counts as not paid.
            final boolean paid = getResultCode() == Activity.RESULT_OK;
            new AlertDialog.Builder(getContext()).setTitle("提示").setCancelable(false)
                    .setMessage(paid ? "支付已完成" : "支付未完成")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing first also unregisters the receiver before the plugin
                            // hears the outcome.
                            dismiss();
                            if (paid) {
                                plugin.setPaySuccess();
                            } else {
                                plugin.setPayFail("sms not sent");
                            }
                        }
                    }).show();
        }
    };

    @Override
    public void dismiss() {
        super.dismiss();
        if (registered) {
            registered = false;
            getContext().unregisterReceiver(sentReceiver);
        }
    }
}
