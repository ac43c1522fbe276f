/*
 * Shows a confirmation dialog for an SMS-billed purchase and reports the outcome to the owning
 * UniSmsSdk. newInstance stores the SDK and the purchase values in static fields, and onCreate
 * registers two SmsReceivers and builds the layout. The pay button starts SmsSender, which shows a
 * progress dialog and sends the billing SMS off the UI thread. The send-status broadcast, filtered
 * by a per-instance token, replaces the progress dialog with a result alert whose button maps the
 * result code to a PaymentResult and closes the dialog. dismiss reports code 2 if no SMS was sent,
 * then unregisters both receivers and cancels the sender.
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
import com.valriza.payment.PaymentResult;
import com.unicom.jni.sdk.PhoneUtils;

import java.security.SecureRandom;
import java.util.Map;

public class UniPaySmsPaymentDialog extends Dialog {
	private ProgressDialog dialog;
	private final Context mContext;
	private SmsReceiver sendReceiver;
	private SmsReceiver deliveryReceiver;
	private SmsSender mSender;
	/**
	 * The receiver writes this value and the alert's OK listener reads it later, so it links the
	 * broadcast to the reported result.
	 */
	private int resultCode;
	/**
	 * This becomes true only after sendTextMessage returns. dismiss checks it to decide whether to
	 * report code 2.
	 */
	private boolean isPaying = false;
    /**
     * The SDK reference is static and shared by all instances; each newInstance call replaces it.
     */
    private static UniSmsSdk _sdk;
	private TextView mTextContentName;
	private TextView mTextBusinessName;
	private TextView mTextExpenses;
	/**
	 * These static values are overwritten by each newInstance call. findView reads them in
	 * onCreate, so a dialog shows whatever the latest newInstance call stored.
	 */
	private static String contentName;
	private static String cpId;
	private static String channel;
	private static String item_name;
	private static String item_price;
	private static String item_number;
	private static String payCodeIndex;
	private Button mPay;
	private static final String EXTRA_SMS_TOKEN = "com.valriza.sms.token";
	/**
	 * A random 64-bit value in hex, attached to both PendingIntents. The receiver drops any
	 * broadcast whose token differs, so status from another dialog instance is ignored.
	 */
	private final String smsToken = Long.toHexString(new SecureRandom().nextLong());

	private class SmsSender extends AsyncTask<Void, Void, Void> {

		public SmsSender() {

		}

		/**
		 * Runs on the UI thread before doInBackground. The progress dialog cannot be cancelled, so
		 * it stays up until the send broadcast dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mContext);
			dialog.setMessage("执行支付，请等待...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			sendSms();
			return null;
		}

	}

	public class SmsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			// A null action, or a missing or different token, leaves the intent unhandled.
			if (actionName == null || !smsToken.equals(intent.getStringExtra(EXTRA_SMS_TOKEN))) {
				return;
			}
			// The result code is the one the system set on the send-status PendingIntent
			// broadcast.
			resultCode = getResultCode();
			// Only the send action is acted on; delivery broadcasts pass the token check but
			// change nothing beyond resultCode.
			if (actionName.equals("com.valriza.sms.send")) {

				if (dialog.isShowing()) {
					dialog.dismiss();
				}

				switch (resultCode) {
				case Activity.RESULT_OK:
					new AlertDialog.Builder(mContext).setTitle("提示").setCancelable(false)
							.setMessage("支付已完成").setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", onClickListener).create().show();

					break;

				case Activity.RESULT_CANCELED:
					new AlertDialog.Builder(mContext).setTitle("提示").setCancelable(false)
							.setMessage("支付已取消").setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", onClickListener).create().show();

					break;

				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					new AlertDialog.Builder(mContext).setTitle("提示").setCancelable(false)
							.setMessage("支付未完成").setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", onClickListener).create().show();
					break;

				// An unlisted code only logs. No alert appears, so the payment dialog stays open
				// with its progress dialog already gone.
				default:
					LogTag.warn("Send sms failed, unkown ResultCode!");
					break;
				}
			}
		}
	}

	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			// RESULT_OK reports code 0 and the four radio errors report code 1. RESULT_CANCELED
			// reports nothing here, and since isPaying is already true, dismiss reports nothing
			// either.
			switch (resultCode) {
			case Activity.RESULT_OK:
				_sdk.setResult(new PaymentResult(_sdk.sdkType, 0));
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
			case SmsManager.RESULT_ERROR_NULL_PDU:
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				_sdk.setResult(new PaymentResult(_sdk.sdkType, 1));
				break;
			}
			if (isShowing()) {
				dismiss();
			}
		}
	};

	/**
	 * The message text comes from PhoneUtils. Both PendingIntents use request code 0 with
	 * FLAG_UPDATE_CURRENT, and their different actions keep them apart. setPackage limits both
	 * broadcasts to this app's package.
	 */
	private void sendSms() {

		String msg = PhoneUtils.getMsgString(mContext, cpId, payCodeIndex, channel);

		SmsManager smsMag = SmsManager.getDefault();
		Intent sendIntent = new Intent("com.valriza.sms.send");
		sendIntent.setPackage(mContext.getPackageName());
		sendIntent.putExtra(EXTRA_SMS_TOKEN, smsToken);
		PendingIntent sendPI = PendingIntent.getBroadcast(mContext, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent deliveryIntent = new Intent("com.valriza.sms.delivery");
		deliveryIntent.setPackage(mContext.getPackageName());
		deliveryIntent.putExtra(EXTRA_SMS_TOKEN, smsToken);
		PendingIntent deliveryPI = PendingIntent.getBroadcast(mContext, 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		smsMag.sendTextMessage("10655198000", null, msg, sendPI, deliveryPI);

		isPaying = true;
	}

	/**
	 * A null map leaves the static values from the previous call in place.
	 */
	public static UniPaySmsPaymentDialog newInstance(Context context, Map<String, String> param, UniSmsSdk sdk) {
		_sdk = sdk;
		UniPaySmsPaymentDialog newDialog = new UniPaySmsPaymentDialog(context);
		if (param != null) {
			contentName = param.get(UniSmsSdk.UNIPAYSMS_SDK_CONTENT_NAME);
			cpId = param.get(UniSmsSdk.UNIPAYSMS_SDK_CPID);
			channel = param.get(UniSmsSdk.UNIPAYSMS_SDK_CHANNEL);
			payCodeIndex = param.get(UniSmsSdk.UNIPAYSMS_PAY_CODE);
			item_name = param.get("itemName");
			item_price = param.get("itemPrice");
			item_number = param.get("itemNumber");
		}
		return newDialog;
	}

	private UniPaySmsPaymentDialog(Context context) {
		super(context);
		mContext = context;
		// Window features must be requested before content is set, which is why this happens in
		// the constructor rather than in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both receivers registered here are unregistered in dismiss, so each onCreate must be
		// followed by one dismiss.
		sendReceiver = new SmsReceiver();
		IntentFilter sendfilter = new IntentFilter("com.valriza.sms.send");
		mContext.registerReceiver(sendReceiver, sendfilter);

		deliveryReceiver = new SmsReceiver();
		IntentFilter deliveryfilter = new IntentFilter("com.valriza.sms.delivery");
		mContext.registerReceiver(deliveryReceiver, deliveryfilter);

		mSender = new SmsSender();

		View v = new UniPaySmsLayout(mContext);
		findView(v);
		setContentView(v);
	}

	private void findView(View v) {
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
		// Plain concatenation, so a null price shows as "null" followed by the unit.
		mTextExpenses.setText(item_price + "分");
	}

	@Override
	public void dismiss() {
		super.dismiss();

		// Code 2 is reported only when closing before any SMS was sent.
		if (!isPaying) {
			_sdk.setResult(new PaymentResult(_sdk.sdkType, 2));
		}
		mContext.unregisterReceiver(sendReceiver);
		mContext.unregisterReceiver(deliveryReceiver);
		if (mSender != null) {
			mSender.cancel(true);
		}
	}

}
