package com.valriza.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.valriza.framework.CocosPlugin;

/**
 * Asks before a payment is cancelled: confirming closes the pay dialog and gives the game a
 * cancel; declining returns to the pay dialog.
 */
public class ConfirmDialog {
    private final Dialog payDialog;
    private final CocosPlugin plugin;

    private ConfirmDialog(Dialog payDialog, CocosPlugin plugin) {
        this.payDialog = payDialog;
        this.plugin = plugin;
    }

    public static ConfirmDialog newInstance(Dialog payDialog, CocosPlugin plugin) {
        return new ConfirmDialog(payDialog, plugin);
    }

    /**
     * Not cancelable, so the user has to pick a button. Declining passes a null listener, which
     * closes only this dialog and leaves the pay dialog open.
     */
    public void show() {
        new AlertDialog.Builder(payDialog.getContext()).setTitle("提示").setCancelable(false)
                .setMessage("确定要取消支付吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The pay dialog closes before the game hears the cancel, so
                        // TinyPayDialog's dismiss unregisters its receiver first.
                        payDialog.dismiss();
                        plugin.setPayCancel();
                    }
                })
                .setNegativeButton("返回", null).show();
    }
}
