/*
 * Connects a Cocos plugin to the Unicom dcLoader payment library. On initialize it reads the
 * UniPayWeb config group and hands those values, plus one shared result listener, to the library.
 * On execute with "do_payment" it starts a purchase for the current item. The library reports the
 * outcome to that same listener, which turns it into a PaymentResult.
 */
package com.valriza.sdk;

import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentResult;
import com.unicom.dcLoader.Utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class UniSdk extends CocosPlugin {
	private static final String UNIPAY_WEB_CONFIG = "UniPayWeb";
	private static final String UNIPAY_WEB_APP_ID = "AppID";
	private static final String UNIPAY_WEB_CP_ID = "CpID";
	private static final String UNIPAY_WEB_CP_CODE = "CpCode";
	private static final String UNIPAY_WEB_CP_NAME = "CpName";
	private static final String UNIPAY_WEB_CP_TEL = "CpTel";
	private static final String UNIPAY_WEB_GAME_NAME = "GameName";
	private static final String UNIPAY_WEB_CHANNEL_CODE = "ChannelCode";
	
	public static final String UNIPAY_WEB_MONTHLY = "monthly";
	public static final String UNIPAY_WEB_GAME_ACCOUNT = "gameaccount";
	public static final String UNIPAY_WEB_VAC_MODE = "vacmode";
	public static final String UNIPAY_WEB_VAC_CODE = "vaccode";
	
	/**
	 * One SimpleDateFormat instance is shared by every execute call, and SimpleDateFormat is not
	 * thread-safe.
	 */
	private Format format = new SimpleDateFormat("yyyyMMddHHmmss");

	@Override
	public void initialize(CocosInterface ccInc) {
		super.initialize(ccInc);
		
		initSdk();
	}


	private String getUniPayWebAppId() {
		return getSdkConfigParam(UNIPAY_WEB_CONFIG, UNIPAY_WEB_APP_ID);
	}
	
	private String getUniPayWebCpId() {
		return getSdkConfigParam(UNIPAY_WEB_CONFIG, UNIPAY_WEB_CP_ID);
	}
	
	private String getUniPayWebCpCode() {
		return getSdkConfigParam(UNIPAY_WEB_CONFIG, UNIPAY_WEB_CP_CODE);
	}
	
	private String getUniPayWebCpName() {
		return getSdkConfigParam(UNIPAY_WEB_CONFIG, UNIPAY_WEB_CP_NAME);
	}
	
	private String getUniPayWebCpTel() {
		return getSdkConfigParam(UNIPAY_WEB_CONFIG, UNIPAY_WEB_CP_TEL);
	}
	
	private String getUniPayWebGameName() {
		return getSdkConfigParam(UNIPAY_WEB_CONFIG, UNIPAY_WEB_GAME_NAME);
	}
	
	private String getUniPayWebChannelCode() {
		return getSdkConfigParam(UNIPAY_WEB_CONFIG, UNIPAY_WEB_CHANNEL_CODE);
	}
	
	private void initSdk() {
		Utils.getInstances().initSDK(context, 
				getUniPayWebAppId(), 
				getUniPayWebCpId(), 
				getUniPayWebCpCode(), 
				getUniPayWebCpName(), 
				getUniPayWebCpTel(), 
				getUniPayWebGameName(), 
				getUniPayWebChannelCode(), 
				mListener);
		// isDone is set as soon as initSDK returns and does not wait for any callback.
		isDone = true;
	}

	public boolean execute(String action, CocosArgs args, Object callback)
			throws Exception {

		// A null args rejects every action, even though do_payment reads no values from args.
		if (args == null) {
			return false;
		}
		
		if (action.equals("do_payment")) {
			Map<String, String> maps = getSdkItemInfo();
			String price_str = maps.get("itemPrice");
			// itemPrice is in hundredths, so "600" becomes 6.0 and is sent as "6.0". A missing or
			// non-numeric price throws here and propagates out of execute.
			String price = String.valueOf(Double.parseDouble(price_str) / 100.0);
			// The order id is a 14-digit timestamp followed by a fixed ten-character suffix, 24
			// characters in all. Two payments started in the same second therefore share an id.
			Utils.getInstances().pay(context, Utils.MonthType.Other, 
					getSdkParam(UNIPAY_WEB_GAME_ACCOUNT), 
					format.format(new Date()) + "1111111111", 
					price, 
					getSdkParam(UNIPAY_WEB_VAC_MODE), 
					maps.get("itemName"), 
					getSdkParam(UNIPAY_WEB_VAC_CODE), 
					mListener);
			// True means only that the request was handed off; the outcome arrives later through
			// mListener.
			return true;
		}
		
		return false;
	}
	
	/**
	 * The same listener instance is passed to both initSDK and pay.
	 */
	private final Utils.UnipayPayResultListener mListener = new Utils.UnipayPayResultListener() {
		
		@Override
		public void PayResult(String paycode, int flag, String error) {
			// flag: 1 success, 2 failed, 3 in progress; result codes: 0 success, 1 failed, 2 unknown
			switch (flag) {
				case 1:
					setResult(new PaymentResult(sdkType, 0));
					break;
				case 2:
					// Only the failure case forwards the library's error text.
					setResult(new PaymentResult(sdkType, 1, error));
					break;
				case 3:
					setResult(new PaymentResult(sdkType, 2));
					break;
				// Any unrecognized flag is reported as unknown (code 2), the same as in progress.
				default:
					setResult(new PaymentResult(sdkType, 2));
					break;
			}
		}
	};

	@Override
	public Class getClazz() {
		// Because this.getClass() is used, a subclass reports its own runtime class.
		return this.getClass();
	}
}
