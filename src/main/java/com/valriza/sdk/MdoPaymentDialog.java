/*
 * Shows a confirmation dialog for a payment made by text message and reports the outcome to the
 * shared PaymentManager. newInstance copies the order fields from a map into static fields and
 * builds the command text. onCreate builds the view, registers receivers for the send and delivery
 * broadcasts and prepares an SmsSender, which runs when the pay button is tapped. The send
 * broadcast closes the progress dialog and shows an alert chosen by its result code. Confirming
 * that alert records the result and dismisses, and dismiss unregisters both receivers and reports
 * cancellation if no message was sent.
 */
package com.valriza.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valriza.LogTag;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;

import java.util.Map;

public class MdoPaymentDialog extends Dialog {
    /**
     * The order fields are static, so every instance shares them and sees the values from the
     * latest newInstance call that had a non-null map.
     */
    private static String contentIndex;
    private static String contentName;
    private static String contentId;
    private static String bussinessIndex;
    private static String bussinessName;
    private static String payNumber;
    private static String payCodeIndex;
    private static String expenses;
    private static String channel;
    private static String orderId;
    private static String payCmdMsg;
    private static String item_name;
    private static String item_price;
    private static String item_number;

    /**
     * Created in SmsSender.onPreExecute and closed by the receiver when the send broadcast
     * arrives.
     */
    private ProgressDialog dialog;

    private Button mPay;
    private TextView mTextContentName;
    private TextView mTextBusinessName;
    private TextView mTextExpenses;

    private final Context mContext;

    private SmsSender mSender;
    private SmsReceiver sendReceiver;
    private SmsReceiver deliveryReceiver;

    /**
     * Set only after sendTextMessage returns; dismiss reads it to decide whether to report a
     * cancelled payment.
     */
    private boolean isPaying;

    /**
     * Written by each broadcast and read again by onClickListener when the alert is confirmed, so
     * the reported result follows the latest code received.
     */
    private int resultCode;

    private static int sdkType;

    private static PaymentManager paymentManager;

    /**
     * onPreExecute runs on the UI thread and shows a non-cancellable progress dialog before
     * doInBackground sends the message off the UI thread.
     */
    private class SmsSender extends AsyncTask<Void, Void, Void> {
        private final String smsAddr;
        private final String smsBody;

        public SmsSender(String addr, String msg) {
            smsAddr = addr;
            smsBody = msg;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage("执行支付，请等待...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendSms(smsAddr, smsBody);
            return null;
        }
    }

    /**
     * Each pending intent broadcasts a custom action that a receiver registered in onCreate
     * listens for: the first fires with the radio's send result, the second when the network
     * reports delivery.
     */
    private void sendSms(String smsAddress, String smsBody) {
        LogTag.debug("sendSms(): smsAddress=" + smsAddress + ", smsBody=" + smsBody);

        SmsManager smsMag = SmsManager.getDefault();
        Intent sendIntent = new Intent("com.valriza.sms.send");
        PendingIntent sendPI = PendingIntent.getBroadcast(mContext, 0, sendIntent, 0);
        Intent deliveryIntent = new Intent("com.valriza.sms.delivery");
        PendingIntent deliveryPI = PendingIntent.getBroadcast(mContext, 0, deliveryIntent, 0);
        smsMag.sendTextMessage(smsAddress, null, smsBody, sendPI, deliveryPI);

        isPaying = true;
    }

    public class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // This is the code carried back by the pending intent, for example Activity.RESULT_OK
            // when the radio accepted the message.
            resultCode = getResultCode();
            // Only the send action shows anything; a delivery broadcast still overwrites
            // resultCode above without showing an alert.
            if (actionName.equals("com.valriza.sms.send")) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Every alert is non-cancellable, so the user must press its button, which runs
                // onClickListener with the code saved above.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        new AlertDialog.Builder(mContext).setTitle("提示").setCancelable(false).setMessage("支付已完成")
                                .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", onClickListener)
                                .create().show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        new AlertDialog.Builder(mContext).setTitle("提示").setCancelable(false).setMessage("支付未完成")
                                .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", onClickListener)
                                .create().show();
                        break;
                    case Activity.RESULT_CANCELED:
                        new AlertDialog.Builder(mContext).setTitle("提示").setCancelable(false).setMessage("支付已取消")
                                .setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定", onClickListener)
                                .create().show();
                        break;
                    // No alert is shown for an unknown code, so onClickListener and dismiss are
                    // not reached from this broadcast.
                    default:
                        LogTag.warn("Send sms failed, unkown ResultCode!");
                        break;
                }
            }
        }
    };

    // Pay result codes: 0 = finished, 1 = failed, 2 = cancelled
    DialogInterface.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For RESULT_CANCELED or any other code nothing is reported here, and because isPaying
            // is already true, dismiss reports nothing either.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    paymentManager.setPayResult(new PaymentResult(sdkType, 0));
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    paymentManager.setPayResult(new PaymentResult(sdkType, 1));
                    break;
                default:
                    break;
            }

            // Dismissing the payment dialog also unregisters the receivers and cancels the sender.
            if (isShowing()) {
                dismiss();
            }
        }
    };

    /**
     * With a null map, the static fields and command text keep the values from an earlier call.
     */
    public static MdoPaymentDialog newInstance(Context context, Map<String, String> map, int sdkType) {
        MdoPaymentDialog newDialog = new MdoPaymentDialog(context);

        paymentManager = PaymentManager.getInstance();
        paymentManager.setSdkType(sdkType);
        MdoPaymentDialog.sdkType = sdkType;

        if (map != null) {
            contentIndex = map.get("content_index");
            contentName = map.get("content_name");
            contentId = map.get("content_id");
            bussinessIndex = map.get("bussiness_index");
            bussinessName = map.get("bussiness_name");
            payNumber = map.get("pay_number");
            payCodeIndex = map.get("pay_code_index");
            expenses = map.get("expenses");
            channel = map.get("channel");
            orderId = map.get("order_id");
            item_name = map.get("itemName");
            item_price = map.get("itemPrice");
            item_number = map.get("itemNumber");
            // SMS payment command body
            payCmdMsg = "YX" + "," + contentIndex + "," + payCodeIndex + "," + contentId + "," + bussinessIndex + ","
                    + channel;
        }

        return newDialog;
    }

    private MdoPaymentDialog(Context context) {
        super(context);
        mContext = context;
        // A window feature has to be requested before content is set, so it is done here, ahead of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = new UniPaySmsLayout(mContext);
        findView(v);
        setContentView(v);

        sendReceiver = new SmsReceiver();
        IntentFilter sendFilter = new IntentFilter("com.valriza.sms.send");
        mContext.registerReceiver(sendReceiver, sendFilter);
        deliveryReceiver = new SmsReceiver();
        IntentFilter deliveryFilter = new IntentFilter("com.valriza.sms.delivery");
        mContext.registerReceiver(deliveryReceiver, deliveryFilter);

        // The sender captures the number and command text current when the dialog is created.
        mSender = new SmsSender(payNumber, payCmdMsg);
    }

    private void findView(View v) {
        // View ids as assigned by UniPaySmsLayout
        mTextContentName = (TextView) v.findViewById(0);
        mTextBusinessName = (TextView) v.findViewById(1);
        mTextExpenses = (TextView) v.findViewById(2);

        mPay = (Button) v.findViewById(3);
        mPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSender != null) {
                    mSender.execute();
                }
            }

        });

        mTextContentName.setText(contentName);
        mTextBusinessName.setText(item_name);
        // The price is shown as supplied with the 分 unit appended; a missing itemPrice shows as
        // null分.
        mTextExpenses.setText(item_price + "分");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // isPaying false means no message was sent, so closing the dialog is reported as a
        // cancellation.
        if (!isPaying) {
            paymentManager.setPayResult(new PaymentResult(sdkType, 2));
        }

        mContext.unregisterReceiver(sendReceiver);
        mContext.unregisterReceiver(deliveryReceiver);

        if (mSender != null) {
            // cancel(true) can interrupt a sender still in doInBackground; it has no effect once
            // the task has finished.
            mSender.cancel(true);
        }
    }

}
