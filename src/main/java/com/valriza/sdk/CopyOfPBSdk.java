/*
 * Lets the Cocos framework start a payment SDK and take payments through it. Both payment paths
 * end in the helper's Alipay flow in the plugin's own context. execute is the entry point:
 * "init_sdk" sets up the helper on the UI thread, and "do_payment" chooses the offline or online
 * path from payMode. The offline path pays at once with a price taken from itemPrice. The online
 * path first sends order data through the payment manager and pays only after the response holds
 * an orderId. Either way, the shared payListener turns the helper's callback into the plugin's
 * success, fail or cancel result.
 */
package com.valriza.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.ck.android.app.InitHelper;
import com.ck.android.app.InitResultListener;
import com.ck.android.app.PayHelper;
import com.ck.android.app.PaymentResultListener;
import com.ck.android.app.ProductInfo;
import com.valriza.ConfigXmlParser;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class CopyOfPBSdk extends CocosPlugin {
    /**
     * The section and key names passed to getSdkConfigParam. PBKey feeds the app id and PBID feeds
     * the secret that InitHelper.initSDK receives.
     */
    private static final String PB_SDK_CONFIG = "PBSDKConfig";
    private static final String PB_SDK_APPID = "PBKey";
    private static final String PB_SDK_SECRET = "PBID";

    /**
     * Keys passed to getSdkParam for the product name and description. The online path also sends
     * the name as payCode.
     */
    private static final String PB_NAME = "pbname";
    private static final String PB_DESC = "pbdesc";

    /**
     * Order id from the latest online order response. It stays null until a response arrives, and
     * each later response overwrites it.
     */
    protected String orderId;

    public CopyOfPBSdk() {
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
     * Does nothing when there is no activity. Otherwise all the initialisation runs later on the
     * UI thread, so execute returns before InitSuccess or InitFail fires.
     */
    private void initSdk() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // isDone is inherited. InitSuccess sets it so that later init_sdk calls
                        // skip this block, and InitFail clears it so that a later call tries
                        // again.
                        if (!CopyOfPBSdk.this.isDone) {
                            InitHelper initHelper = new InitHelper(CopyOfPBSdk.this.context);
                            try {
                                initHelper.initSDK(
                                        CopyOfPBSdk.this.getPBAppId(),
                                        CopyOfPBSdk.this.getPBSecret(),
                                        new InitResultListener() {

                                    public void InitSuccess() {
                                        CopyOfPBSdk.this.isDone = true;
                                        LogTag.info("PB InitSuccess");
                                    }

                                    public void InitFail() {
                                        CopyOfPBSdk.this.isDone = false;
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
     * Returns true for do_payment and init_sdk and false otherwise. Because the args check comes
     * first, init_sdk with null args also returns false and does no initialisation. A null method
     * throws NullPointerException.
     */
    protected boolean execute(String method, CocosArgs args) throws Exception {

        if (args == null) {
            return false;
        }

        if (method.equals("do_payment")) {
            // payMode arrives as a string. A value that is not an integer throws
            // NumberFormatException out of execute before any payment starts.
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
            // Any other mode, such as 3 or -1, falls back to offline payment.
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
     * Pays without contacting the payment manager and without an order id. Results reach
     * payListener.
     */
    private void payOffline(CocosArgs args) throws Exception {
        // itemPrice is divided by 100 and truncated toward zero. For example, "1999" gives 19.99
        // and then "19", and any value below 100 gives "0". A non-numeric itemPrice throws out of
        // execute.
        String price = String.valueOf(
                (int)(Double.valueOf(args.getString("itemPrice")) / 100));

        // This constructor takes the description, price and name in that order, unlike the map
        // form on the online path.
        ProductInfo productInfo = new ProductInfo(getSdkParam(PB_DESC),
                price, getSdkParam(PB_NAME));

        PayHelper payHelper = new PayHelper(this.context);
        payHelper.startAliPay(productInfo, payListener);
    }

    private void payOnline(final CocosArgs args) throws Exception {
        // Request body for the payment manager. Every field goes through putJsonDataSafed, and
        // "extension" carries the caller's cpParam unchanged.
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

        // Payment starts only from onSuccess, and only when the response carries a non-empty
        // orderId.
        ccInc.getPaymentManager().payOnline(itemCode, payParam,
                new PaymentManager.PayOnlineListener() {
            public void onSuccess(JSONObject responseObj) {
                orderId = getJsonDataSafed(responseObj, "orderId");
                if (!TextUtils.isEmpty(orderId)) {
                    try {
                        HashMap<String, String> payParam = new HashMap<String, String>();
                        // Uses the same price rule as payOffline: itemPrice divided by 100,
                        // truncated.
                        String price = String.valueOf(
                                (int)(Double.valueOf(args.getString("itemPrice")) / 100));
                        payParam.put("money", price);
                        payParam.put("product_name", getSdkParam(PB_NAME));
                        payParam.put("product_desc", getSdkParam(PB_DESC));
                        payParam.put("app_order_id", orderId);

                        // The map form of ProductInfo, with the four keys money, product_name,
                        // product_desc and app_order_id.
                        ProductInfo productInfo = new ProductInfo(payParam);
                        PayHelper payHelper = new PayHelper(context);
                        payHelper.startAliPay(productInfo, payListener);
                    } catch (Exception e) {
                        setPayFail(PaymentResult.Status.EXCEPTION, e.toString());
                    }
                }
            }
        });
    }

    /**
     * Shared by both paths. Each helper callback maps to exactly one of the plugin's fail, cancel
     * or success results.
     */
    public PaymentResultListener payListener = new PaymentResultListener() {

        public void PaymentFail() {
            setPayFail("na");
        }

        public void PaymentCancel() {
            setPayCancel();
        }

        // The three callback arguments are not passed on. Success is reported with a null
        // argument.
        public void PaymentSuccess(String arg0, int arg1, String arg2) {
            setPaySuccess(null);
        }
    };

    String getAbsoluteUrl(String relativeUrl) {
        ConfigXmlParser configXmlParser;
        try {
            // Reads test_config.xml from the app's assets. If opening the asset fails, the parser
            // is built from the file name instead.
            configXmlParser = new ConfigXmlParser(getActivity(),
                    getActivity().getResources().getAssets().open("test_config.xml"));
        } catch (IOException e1) {
            configXmlParser = new ConfigXmlParser(getActivity(), "test_config.xml");
        }

        String urlAbs = null;
        try {
            // Uses the test server only when test mode parses as "true" (case-insensitive) and the
            // server value is non-empty. For example, server "S" and relativeUrl "/p" give "S/p".
            if (Boolean.parseBoolean(configXmlParser.getTestMode())
                    && !TextUtils.isEmpty(configXmlParser.getNewTestServer())) {
                urlAbs = configXmlParser.getNewTestServer() + relativeUrl;
                LogTag.verbose("absolute url: " + urlAbs);
                return urlAbs;
            }
        } catch (Exception e) {
        }

        // Every other case, including an exception from the parser, uses the fixed default host.
        // The URL is logged only in test mode.
        urlAbs = "http://wap.paygate.example" + relativeUrl;
        try {
            if (Boolean.parseBoolean(configXmlParser.getTestMode())) {
                LogTag.verbose("absolute url: " + urlAbs);
            }
        } catch (Exception e) {
        }

        return urlAbs;
    }

}
