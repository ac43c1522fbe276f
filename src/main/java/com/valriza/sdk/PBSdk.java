/*
 * A Cocos payment plugin like CopyOfPBSdk, except that each payment runs inside SubActivity
 * instead of the plugin's context. Both paths build a four-entry map, which startAliPay puts into
 * the Intent that launches the activity. The activity's result code comes back through
 * onActivityResult as success, fail or cancel. The offline path makes its own 14-character order
 * id, and the online path takes it from the payment manager's response. Both store it in orderId,
 * which getCustomOrderId returns.
 */
package com.valriza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ck.android.app.InitHelper;
import com.ck.android.app.InitResultListener;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PBSdk extends CocosPlugin {
    /**
     * Config section and keys for the app id and secret handed to InitHelper.initSDK.
     */
    private static final String PB_SDK_CONFIG = "PBSDKConfig";
    private static final String PB_SDK_APPID = "PBKey";
    private static final String PB_SDK_SECRET = "PBID";

    private static final String PB_NAME = "pbname";
    private static final String PB_DESC = "pbdesc";

    /**
     * Id of the latest payment. payOffline sets it before launching, and the online onSuccess sets
     * it from the response.
     */
    protected String orderId;

    /**
     * Tags SubActivity launches. onActivityResult ignores results that carry any other request
     * code.
     */
    static final int REQUEST_CODE = 1000;

    public PBSdk() {
    }

    @Override
    protected void initialize(CocosInterface ci) {
        super.initialize(ci);
    }

    private String getPBAppId() throws Exception {
        return getSdkConfigParam(PB_SDK_CONFIG, PB_SDK_APPID);
    }

    private String getPBSecret() throws Exception {
        return getSdkConfigParam(PB_SDK_CONFIG, PB_SDK_SECRET);
    }

    /**
     * Without an activity this is a no-op. The init runs on the UI thread, and its outcome arrives
     * only through the listener.
     */
    private void initSdk() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Once InitSuccess sets the inherited isDone, repeated init_sdk calls skip
                        // this block. InitFail clears it, so the next call retries.
                        if (!PBSdk.this.isDone) {
                            InitHelper initHelper = new InitHelper(PBSdk.this.context);
                            try {
                                initHelper.initSDK(
                                        PBSdk.this.getPBAppId(),
                                        PBSdk.this.getPBSecret(),
                                        new InitResultListener() {

                                    public void InitSuccess() {
                                        PBSdk.this.isDone = true;
                                        LogTag.info("PB InitSuccess");
                                    }

                                    public void InitFail() {
                                        PBSdk.this.isDone = false;
                                        LogTag.info("PB InitFail");
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    };
                });
        }
    }

    /**
     * Returns false for null args, including for init_sdk, and for unknown methods. A null method
     * throws NullPointerException.
     */
    protected boolean execute(String method, CocosArgs args) throws Exception {

        if (args == null) {
            return false;
        }

        if (method.equals("do_payment")) {
            // A payMode that is not an integer throws NumberFormatException, so nothing is
            // launched.
            int payMode = Integer.valueOf(args.getString("payMode"));
            String cpParam = args.getString("cpParam");
            switch (payMode) {
            case 0:
                payOffline(args);
                break;
            case 1:
                payOnline(args);
                break;
            case 2:
                // Online only when a network is available and a cp parameter is given
                if (ccInc.isActiveNetwork() &&
                        !TextUtils.isEmpty(cpParam)) {
                    payOnline(args);
                } else {
                    payOffline(args);
                }
                break;
            // Modes other than 0, 1 and 2 pay offline.
            default:
                payOffline(args);
            }

            return true;
        } else if (method.equals("init_sdk")) {
            initSdk();
            return true;
        }

        return false;
    }

    /**
     * Returns null before any payment. After an online response it returns whatever that response
     * held.
     */
    public String getCustomOrderId() {
        return this.orderId;
    }

    // Pads with trailing zeros or truncates to the given length
    private String formatTransParam(String trxId, int length) {
        String formatTrxId = trxId;
        int trxIdLen = trxId.length();

        // For example, "12345" with length 14 becomes "12345000000000", and a 17-character id
        // keeps its first 14 characters. An id of exactly the length returns whole. A null trxId
        // throws NullPointerException.
        if (trxIdLen < length) {
            for (int i = 0; i < length - trxIdLen; i++) {
                formatTrxId += "0";
            }
        } else {
            formatTrxId = formatTrxId.substring(0, length);
        }

        LogTag.debug("formatTransParam(%s): %s", trxId, formatTrxId);
        return formatTrxId;
    }

    // Result codes are set by SubActivity: 0 success, 1 fail, 2 cancel
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes outside 0 to 2 set no result.
        if (requestCode == REQUEST_CODE) {
            switch (resultCode) {
            case 0:
                setPaySuccess();
                break;
            case 1:
                setPayFail("na");
                break;
            case 2:
                setPayCancel();
                break;
            }
        }
    }

    private void startAliPay(Map<String, Object> map) {
        // The payment itself runs in SubActivity, which reads the map and reports back through its
        // result code.
        Intent intent = new Intent(ccInc.getActivity(), SubActivity.class);
        Bundle bundle = new Bundle();
        SerializableMap serializableMap = new SerializableMap();
        serializableMap.setMap(map);
        // The key "map" must match the one SubActivity.onCreate reads.
        bundle.putSerializable("map", serializableMap);
        intent.putExtras(bundle);
        // Hands this plugin and REQUEST_CODE to ccInc. onActivityResult checks that code.
        ccInc.startActivityForResult(this, intent, REQUEST_CODE);
    }

    private void payOffline(CocosArgs args) throws Exception {
        Map<String, Object> payParam = new HashMap<String, Object>();
        // itemPrice is divided by 100 and truncated. For example, "250" becomes "2".
        String price = String.valueOf(
                (int)(Double.valueOf(args.getString("itemPrice")) / 100));
        payParam.put("money", price);
        payParam.put("product_name", getSdkParam(PB_NAME));
        payParam.put("product_desc", getSdkParam(PB_DESC));
        // The order id comes from the inherited generateWeakConnectionOrderId, forced to exactly
        // 14 characters by formatTransParam.
        orderId = formatTransParam(generateWeakConnectionOrderId(), 14);
        payParam.put("app_order_id", orderId);

        startAliPay(payParam);
    }

    private void payOnline(final CocosArgs args) throws Exception {
        JSONObject payParam = new JSONObject();
        String itemCode = args.getString("itemCode");
        putJsonDataSafed(payParam, "uid", ccInc.getUid());
        putJsonDataSafed(payParam, "appId", ccInc.getAppInfo().getAppId());
        putJsonDataSafed(payParam, "appVersion", ccInc.getAppInfo().getAppVersion());
        putJsonDataSafed(payParam, "appChannel", ccInc.getAppInfo().getAppChannel());
        putJsonDataSafed(payParam, "proxyChannel",
                ccInc.getItemMapper().getPaySDKChannel(itemCode, getPluginType()));
        putJsonDataSafed(payParam, "itemCode", itemCode);
        putJsonDataSafed(payParam, "payCode", getSdkParam(PB_NAME));
        putJsonDataSafed(payParam, "province", ccInc.getAppInfo().getProvince());
        putJsonDataSafed(payParam, "operator", ccInc.getOperator());
        putJsonDataSafed(payParam, "payType", getPluginType());
        putJsonDataSafed(payParam, "imei", ccInc.getTelephonyUtility().getTelephonyInfo().getImei());
        putJsonDataSafed(payParam, "extension", args.getString("cpParam"));

        ccInc.getPaymentManager().payOnline(itemCode, payParam,
                new PaymentManager.PayOnlineListener() {
            public void onSuccess(JSONObject responseObj) {
                // Overwritten from every response, so getCustomOrderId reflects this response even
                // when it holds no id.
                orderId = getJsonDataSafed(responseObj, "orderId");
                if (!TextUtils.isEmpty(orderId)) {
                    try {
                        Map<String, Object> payParam = new HashMap<String, Object>();
                        String price = String.valueOf(
                                (int)(Double.valueOf(args.getString("itemPrice")) / 100));
                        payParam.put("money", price);
                        payParam.put("product_name", getSdkParam(PB_NAME));
                        payParam.put("product_desc", getSdkParam(PB_DESC));
                        payParam.put("app_order_id", orderId);

                        startAliPay(payParam);
                    } catch (Exception e) {
                        setPayFail(PaymentResult.Status.EXCEPTION, e.toString());
                    }
                }
            }

        });
    }

}
