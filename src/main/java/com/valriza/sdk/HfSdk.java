/*
 * Bridges a Cocos "do_payment" request to the Huafubao payment SDK and reports the outcome back as
 * a PaymentResult. initialize must run first, since it creates the Huafubao instance with this
 * object as its listener. execute builds the request map from SDK parameters and gets an order id.
 * With a mobile or Wi-Fi network it asks the server (command 1) for one; otherwise, or when that
 * request fails, it makes one from the Android id and a timestamp. It then passes the map to
 * Huafubao, which answers through onError and onResult. doCheckPayResult separately polls the
 * server (command 2) for an order's status.
 */
package com.valriza.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.valriza.CocosHttpClient;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umpay.huafubao.Huafubao;
import com.umpay.huafubao.HuafubaoListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HfSdk extends CocosPlugin implements HuafubaoListener {
	private Huafubao mHf;
	private String orderId;
	/**
	 * Passed as the second argument of every setRequest call; it is set to false in initSdk and
	 * not changed elsewhere in this class.
	 */
	private boolean isNetQuery;
	/**
	 * Static so the static doCheckPayResult and its anonymous callback can reuse the id on each
	 * retry.
	 */
	private static String payOrderId; // 查询购买的orderId号

	/**
	 * Keys looked up through getSdkParam; the map sent to Huafubao uses different spellings, such
	 * as "merId" for "merID".
	 */
	private final static String HF_MERID = "merID";
	private final static String HF_GOODSID = "goodsID";
	private final static String HF_ORDERID = "orderID";
	private final static String HF_MERDATE = "merDate";
	private final static String HF_AMOUNT = "amount";
	private final static String HF_MERPRIV = "merPriv";
	private final static String HF_EXPAND = "expand";
	private final static String HF_GOODSINF = "goodsInf";

    @Override
    public void initialize(CocosInterface ccInc) {
    	super.initialize(ccInc);
    	initSdk();
    }
    
	private void initSdk() {
		mHf = new Huafubao(getActivity(), this);
		isNetQuery = false;
		isDone = true;
	}
    
	private String formatTime() {
		// Yields 14 digits, from year down to second.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/* 本地订单号：设备标识 + 时间 */
	private String getUniOrderID(Context context) {
		// The order id is the Android id followed by the 14-digit timestamp, so two calls on one
		// device within the same second give the same id.
		return api.getAndroidId() + formatTime();
	}

	/**
	 * 判断网络是否可用
	 */
	private boolean isActiveNetwork() {
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mgr.getActiveNetworkInfo();
		if (null != info) {
			// Only mobile and Wi-Fi count as active; any other connection type returns false and
			// leads to a locally generated order id.
			if (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}
		return false;
	}
	

	public boolean execute(final String action, final CocosArgs args, final Object callback) throws Exception {
		if (args == null)
			return false;
		
		// Read before the action is checked, so the first argument must be a JSON object even for
		// other actions.
		final JSONObject jo = args.getJSONObject(0);
		if (action.equals("do_payment")) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put("merId", getSdkParam(HF_MERID));
			map.put("goodsId", getSdkParam(HF_GOODSID));
			map.put("merDate", getDate());
			map.put("amount", getSdkParam(HF_AMOUNT));
			// A null or empty optional parameter becomes "", so these map entries are never null.
			map.put("merPriv", TextUtils.isEmpty(getSdkParam(HF_MERPRIV)) ? "" : getSdkParam(HF_MERPRIV));
			map.put("expand", TextUtils.isEmpty(getSdkParam(HF_EXPAND)) ? "" : getSdkParam(HF_EXPAND));
			map.put("goodsInf", TextUtils.isEmpty(getSdkParam(HF_GOODSINF)) ? "" : getSdkParam(HF_GOODSINF));

			if (!isActiveNetwork()) { // 网络不可用时，本地生成orderId号
				orderId = getUniOrderID(context);
				map.put("orderId", orderId);
				mHf.setRequest(map, isNetQuery);
			} else {
				RequestParams paras = new RequestParams();
				String uap = getUAPInfoURLParas();
				paras.put("uapinfo", uap);
				paras.put("payinfo", jo.toString());
				// The response arrives asynchronously: execute returns true before the order id is
				// known, and setRequest runs later inside this handler.
				CocosHttpClient.doCommand(1, paras, new AsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						LogTag.debug("onSuccess(): response=" + response);

						try {
							JSONObject jo = new JSONObject(response);
							orderId = getJsonDataSafed(jo, "payid");
							map.put("orderId", orderId);
							mHf.setRequest(map, isNetQuery);
						} catch (JSONException e) {
							LogTag.error("error: " + e);
						}
					}

					// On a failed request, falls back to a local order id so the payment still
					// goes ahead.
					public void onFailure(Throwable error) {
						LogTag.debug("onFailure()");
						orderId = getUniOrderID(context);
						map.put("orderId", orderId);
						mHf.setRequest(map, isNetQuery);
					}
				});
			}
			return true;
		} else
		return false;
	}

	// 商户日期 merDate
	private String getDate() {
		// Yields 8 digits, year, month and day.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}
	
	/**
	 * 当从挂起的Activity得到结果后，会回调这个方法
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTag.debug("onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

		if (requestCode == 5554 && resultCode == 5556 && data != null) {
			data.getExtras().getBoolean("succ");
		}
		
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean onError(int code, String msg) {
		boolean flag = false;
		// Codes 5, 6 and 7 report status 1 with the message and return true; codes 1, 2, 4 and any
		// other code return false and report nothing.
		switch (code) {
		case 1:
			break;
		case 2:
			break;
		case 4:
			break;
		case 5:
			flag = true;
			break;
		case 6:
			flag = true;
			break;
		case 7:
			flag=true;
			break;
		default:
			break;
		}

		if (flag) {
			setResult(new PaymentResult(sdkType, 1, msg));
		}
		return flag;
	}
	
	public void onResult(String result, String orderId) {
		// "0" maps to status 0, while "1" and "2" both map to status 2 and carry the result
		// string; any other value reports nothing.
		if ("0".equals(result)) {
			setResult(new PaymentResult(sdkType, 0));
		} else if ("1".equals(result)) {
			setResult(new PaymentResult(sdkType, 2, result));
		} else if ("2".equals(result)) {
			setResult(new PaymentResult(sdkType, 2, result));
		}
	}

	protected static boolean doCheckPayResult(final String orderId) {
		payOrderId = orderId;
		
		RequestParams paras = new RequestParams();
		paras.put("payid", orderId);
		CocosHttpClient.doCommand(2, paras, new AsyncHttpResponseHandler() {
			public void onSuccess(String response) {
				try {
					JSONObject payStatus = new JSONObject(response);
					// The status is read from the "payid" field of the response. A value of 0
					// starts a new query with the same id, so polling continues until another
					// value arrives or a request fails.
					int pay = payStatus.getInt("payid");

					switch(pay){
					case 0: // 状态为0时重新查询
						doCheckPayResult(payOrderId);
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					LogTag.error("error: " + e);
				}
			}

			public void onFailure(Throwable error) {
			}
		});
		
        // Returns before the query completes, so this value does not reflect the order's status.
        return false;
	}

    public Class getClazz() {
    	return getClass();
    }
}
