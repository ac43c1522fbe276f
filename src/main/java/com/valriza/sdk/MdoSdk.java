/*
 * Cocos plugin that takes a payment by sending an SMS. On the "do_payment" action, execute gathers
 * config and SDK values, builds the SMS command text and shows an MPayDialog. The dialog's OK
 * button calls executeSendSms, whose SmsSender task shows a progress dialog and sends the command
 * to the deduction number. Receivers registered by initialize catch the send result and show an
 * outcome alert; the alert's button reports success or failure and closes the payment dialog.
 * initialize must run before execute, and onDestroy unregisters the receivers.
 */
package com.valriza.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.telephony.SmsManager;

import com.valriza.ValriZaApi;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MdoSdk extends CocosPlugin {

	private static final String MDO_SDK_CONFIG = "MDOConfig";
	private static final String MDO_SDK_DEDUCTION_NUM = "DeductionNum";
	private static final String MDO_SDK_CONTENT_INDEX = "ContentIndex";
	private static final String MDO_SDK_CONTENT_NAME = "ContentName";
	private static final String MDO_SDK_BUSSINESS_NAME = "BusinessName";
	private static final String MDO_SDK_EXPENSES = "Expenses";
	private static final String MDO_SDK_CHANNEL = "Channel";
	private static final String CONTENT_ID = "contentID";
	private static final String BUSSINESS_INDEX = "bussinessIndex";
	private static final String PAY_CODE_INDEX = "payCodeIndex";
	public final static String MDO_CONTENT_INDEX = "content_index";
	public final static String MDO_CONTENT_NAME = "content_name";
	public final static String MDO_CONTENT_ID = "content_id";
	public final static String MDO_BUSSINESS_INDEX = "bussiness_index";
	public final static String MDO_PAY_NUMBER = "pay_number";
	public final static String MDO_PAY_CODE_INDEX = "pay_code_index";
	public final static String MDO_BUSINESS_NAME = "bussiness_name";
	public final static String MDO_EXPENSES = "expenses";
	public final static String MDO_CHANNEL = "channel";
	public final static String MDO_ORDER_ID = "order_id";
	private static final String SMS_TOKEN_EXTRA = "com.valriza.sms.token";

	/**
	 * 130 random bits in base 32, at most 26 characters. sendSms attaches the token to both result
	 * intents, and SmsReceiver drops any broadcast that lacks it.
	 */
	private final String smsToken = new BigInteger(130, new SecureRandom())
			.toString(32);

	private String payNumber;
	private String payCodeIndex;
	private String expenses;
	private String channel;
	private String orderId;
	private String payCmdMsg;
	private String contentBody;

	/**
	 * SmsReceiver writes this on each matching broadcast, and onClickListener reads it later, so
	 * the alert button acts on the latest code received.
	 */
	private int resultCode;
	private SmsReceiver sendReceiver;
	private SmsReceiver deliveryReceiver;
	private SmsSender mSender;
	/**
	 * Created in SmsSender.onPreExecute and dismissed by SmsReceiver when the send result arrives;
	 * it stays null until the first send.
	 */
	private ProgressDialog dialog;
	private MPayDialog payDialog;

	/**
	 * onPreExecute shows the progress dialog on the UI thread before doInBackground sends the SMS;
	 * the outcome arrives later as a broadcast, not as the task's result.
	 */
	private class SmsSender extends AsyncTask<Void, Void, Void> {
		private final String smsAddr;
		private final String smsBody;

		public SmsSender(String addr, String msgCmd) {
			this.smsAddr = addr;
			this.smsBody = msgCmd;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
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

	private void sendSms(String smsAddress, String smsBody) {

		LogTag.debug("sendSms(): smsAddress=" + smsAddress + ", smsBody="
				+ smsBody);
		SmsManager smsMag = SmsManager.getDefault();

		Intent sendIntent = new Intent("com.valriza.sms.send");
		// Both intents are limited to this package. The two PendingIntents share request code 0
		// but have different actions, so they do not replace each other; FLAG_UPDATE_CURRENT
		// refreshes their extras on a repeat send.
		sendIntent.setPackage(this.context.getPackageName());
		sendIntent.putExtra(SMS_TOKEN_EXTRA, smsToken);
		PendingIntent sendPI = PendingIntent.getBroadcast(this.context, 0,
				sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent deliveryIntent = new Intent("com.valriza.sms.delivery");
		deliveryIntent.setPackage(this.context.getPackageName());
		deliveryIntent.putExtra(SMS_TOKEN_EXTRA, smsToken);
		PendingIntent deliveryPI = PendingIntent.getBroadcast(this.context, 0,
				deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		smsMag.sendTextMessage(smsAddress, null, smsBody, sendPI, deliveryPI);
	}

	public class SmsReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String actionName = intent.getAction();
			if (!smsToken.equals(intent.getStringExtra(SMS_TOKEN_EXTRA))) {
				return;
			}
			// For the delivery action the code is only stored, and no dialog is shown.
			resultCode = getResultCode();

			if (actionName.equals("com.valriza.sms.send")) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// RESULT_OK shows success, the four SmsManager errors show failure, and
				// RESULT_CANCELED shows cancellation. Any other code is only logged, so no alert
				// appears and the payment dialog stays open.
				switch (resultCode) {
				case Activity.RESULT_OK:
					new AlertDialog.Builder(context).setTitle("提示")
							.setCancelable(false).setMessage("支付已完成")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", onClickListener).create()
							.show();

					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_RADIO_OFF: {
					new AlertDialog.Builder(context).setTitle("提示")
							.setCancelable(false).setMessage("支付未完成")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", onClickListener).create()
							.show();

					break;
				}
				case Activity.RESULT_CANCELED: {
					new AlertDialog.Builder(context).setTitle("提示")
							.setCancelable(false).setMessage("支付已取消")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton("确定", onClickListener).create()
							.show();

					break;
				}
				default: {
					LogTag.warn("Send sms failed, unkown ResultCode!");
					break;
				}
				}
			}
		}

	}

	/**
	 * Runs when the outcome alert is confirmed. RESULT_OK reports success and the four error codes
	 * report failure; any other code reports neither. In each case the payment dialog is then
	 * dismissed if it is still showing.
	 */
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int which) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				setPaySuccess(null);
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
			case SmsManager.RESULT_ERROR_NULL_PDU:
			case SmsManager.RESULT_ERROR_RADIO_OFF: {
				setPayFail(null);
				break;
			}
			}
			if (payDialog.isShowing()) {
				payDialog.dismiss();
			}
		}
	};

	@Override
	public void initialize(CocosInterface ccInc) {
		super.initialize(ccInc);
		this.initSdk();
	}

	/**
	 * Each of these getters passes the MDOConfig group and one key name to getSdkConfigParam.
	 */
	public String getMDODeductionNum() {
		return getSdkConfigParam(MDO_SDK_CONFIG, MDO_SDK_DEDUCTION_NUM);
	}

	public String getMDOContentIndex() {
		return getSdkConfigParam(MDO_SDK_CONFIG, MDO_SDK_CONTENT_INDEX);
	}

	public String getMDOContentName() {
		return getSdkConfigParam(MDO_SDK_CONFIG, MDO_SDK_CONTENT_NAME);
	}

	public String getMDOBusinessName() {
		return getSdkConfigParam(MDO_SDK_CONFIG, MDO_SDK_BUSSINESS_NAME);
	}

	public String getMDOExpenses() {
		return getSdkConfigParam(MDO_SDK_CONFIG, MDO_SDK_EXPENSES);
	}

	public String getMDOChannel() {
		return getSdkConfigParam(MDO_SDK_CONFIG, MDO_SDK_CHANNEL);
	}

	/**
	 * One SmsReceiver class serves both actions and tells them apart in onReceive. Registration
	 * must happen before any send, or its result broadcast is not received.
	 */
	private void initSdk() {
		this.sendReceiver = new SmsReceiver();
		IntentFilter msgFilter = new IntentFilter("com.valriza.sms.send");
		this.context.registerReceiver(this.sendReceiver, msgFilter);
		this.deliveryReceiver = new SmsReceiver();
		IntentFilter deliveryFilter = new IntentFilter(
				"com.valriza.sms.delivery");
		this.context.registerReceiver(this.deliveryReceiver, deliveryFilter);
		this.isDone = true;
	}

	/**
	 * Sends payCmdMsg as built by the last do_payment call, so this must follow execute; the SMS
	 * address is the deduction number from MDOConfig.
	 */
	public void executeSendSms() {
		this.mSender = new SmsSender(this.getMDODeductionNum(), payCmdMsg);
		this.mSender.execute();
	}

	/**
	 * Gives 14 digits, year through seconds, in the default time zone.
	 */
	private String formatTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	private String getUniOrderID(Context context) {

		// ccInc must be a ValriZaApi, or this cast throws.
		return ((ValriZaApi) ccInc).getAndroidId() + formatTime();
	}

	@Override
	public boolean execute(String action, CocosArgs args, Object callbackContext)
			throws Exception {
		if (args == null) {
			return false;
		}

		if (action.equals("do_payment")) {
			Map<String, String> param = new HashMap<String, String>();
			param.put(MDO_CONTENT_INDEX, getMDOContentIndex());
			param.put(MDO_CONTENT_NAME, getMDOContentName());
			param.put(MDO_CONTENT_ID, getSdkParam(CONTENT_ID));
			param.put(MDO_BUSSINESS_INDEX, getSdkParam(BUSSINESS_INDEX));
			param.put(MDO_BUSINESS_NAME, getMDOBusinessName());
			param.put(MDO_PAY_NUMBER, getMDODeductionNum());
			param.put(MDO_PAY_CODE_INDEX, getSdkParam(PAY_CODE_INDEX));
			param.put(MDO_EXPENSES, getMDOExpenses());
			param.put(MDO_CHANNEL, getMDOChannel());
			// substring(20) keeps what follows the first 20 characters and throws if the string is
			// shorter. For example, a 16-character id plus the 14-digit time gives 30 characters
			// and leaves the last 10 digits, month through seconds.
			param.put(MDO_ORDER_ID, getUniOrderID(context).substring(20));
			// The SMS body is "YX" followed by the content index, pay code index, content id,
			// business index and channel, joined by commas in that order.
			payCmdMsg = "YX," + getMDOContentIndex() + "," + getSdkParam(PAY_CODE_INDEX)
					+ "," + getSdkParam(CONTENT_ID) + "," + getSdkParam(BUSSINESS_INDEX) + ","
					+ getMDOChannel();
			// MPayDialog reads itemName and itemPrice from this map to build its prompt.
			Map<String, String> itemInfo = getSdkItemInfo();
			param.put("itemName", itemInfo.get("itemName"));
			param.put("itemPrice", itemInfo.get("itemPrice"));
			param.put("itemNumber", itemInfo.get("itemNumber"));
			this.payDialog = MPayDialog.newInstance(this, param);
			payDialog.show();

			return true;
		}
		return false;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if initSdk never registered these receivers.
		this.context.unregisterReceiver(this.sendReceiver);
		this.context.unregisterReceiver(this.deliveryReceiver);
		if (mSender != null) {
			this.mSender.cancel(true);
		}
	}

	@Override
	public Class getClazz() {
		return this.getClass();
	}
}
