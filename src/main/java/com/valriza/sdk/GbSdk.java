/*
 * Bridges the game's payment, monthly-subscription, exit, splash and sound requests to the billing
 * SDK's GameInterface. Script actions arrive through execute: "init_sdk" initializes the SDK once
 * on the UI thread, and "do_payment" chooses an offline path or an online path before calling
 * doBilling. The offline path generates a 16-character order id locally, and the online path asks
 * the payment server for one. Both paths store the id in the shared orderId field and report
 * through payCallback, which maps SDK result codes to setPaySuccess, setPayFail or setPayCancel.
 * Exit, splash and sound behaviour switch on inReporting().
 */
package com.valriza.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.api.GameOpenActivity;

import com.valriza.ValriZaExitCallback;
import com.valriza.ValriZaMonthCallback;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;
import com.valriza.util.MonthlyPayUtility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class GbSdk extends CocosPlugin {
    /**
     * Serves both as the key for the pay code looked up with getSdkParam and as the JSON field
     * name sent to the payment server.
     */
    private static final String PAY_CODE = "payCode";

    // order id of the current payment, passed to the billing SDK
    protected String orderId;

    /**
     * The pay code comes from the payInfo JSON and the order id from the callbackDesc JSON. params
     * must parse as an integer and picks the doBilling overload: 0 passes the integers 2 and 4, 1
     * passes two true flags, and any other number starts no billing and calls no callback at all.
     */
    @Override
    public void doMonthlyPayment(String payInfo, String params,
                                 String callbackDesc, ValriZaMonthCallback cb) {
        super.doMonthlyPayment(payInfo, params, callbackDesc, cb);
        String payCode;
        String transactionID;
        try {
            JSONObject callbackDescObject = new JSONObject(callbackDesc);
            JSONObject payJsonObject = new JSONObject(payInfo);
            payCode = getJsonDataSafed(payJsonObject, "payCode");

            transactionID = getJsonDataSafed(callbackDescObject, "orderId");
            Log.i("MonthlyPay", "GB pay code is " + payCode + " and orderid is " + transactionID);
            if (Integer.valueOf(params) == 0) {
                GameInterface.doBilling(context, 2, 4,
                        payCode, transactionID,
                        new PayMonthCallback(cb, callbackDesc));
            } else if (Integer.valueOf(params) == 1) {
                GameInterface.doBilling(this.context, true, true,
                        payCode, transactionID,
                        new PayMonthCallback(cb, callbackDesc));
            }
        } catch (Exception e) {
            // Any parse failure lands here, including a non-numeric params or malformed JSON, and
            // is reported to the game as payFail with the exception text.
            cb.payFail(e.toString());
        }
    }

    /**
     * Keeps the game's monthly callback together with the original callbackDesc JSON, so the
     * success branch can rebuild a confirmation request from the same fields: uid, orderId,
     * packageId, itemId, bossItemId and confirmUrl.
     */
    public class PayMonthCallback implements GameInterface.IPayCallback {
        private ValriZaMonthCallback mCallback;
        private String mDesc;

        PayMonthCallback(final ValriZaMonthCallback cb, String desc) {
            super();
            mCallback = cb;
            mDesc = desc;
        }

        @Override
        public void onResult(int resultCode, String billingIndex, Object reason) {
            Log.i("MonthlyPay", "Confirm package response is " + "billingindex is " + billingIndex + " and the resultcode is " + resultCode + " and reason is " + reason.toString());
            // Result codes other than 1, 2 and 3 match no case, so the game callback is not called
            // for them.
            switch (resultCode) {
                case 1: // success
                    // The game hears of success before the confirmation POST is attempted. A
                    // failure while building or sending that request is only logged through
                    // LogTag.error and does not change the reported result.
                    mCallback.paySuccess((String) reason);
                    MonthlyPayUtility.writeUserIdentifyToSD(getActivity(), "order_status_file.xml");
                    try {
                        JSONObject body = new JSONObject(mDesc);
                        String uid = getJsonDataSafed(body, "uid");
                        String orderId = getJsonDataSafed(body, "orderId");
                        String packageId = getJsonDataSafed(body, "packageId");
                        String itemId = getJsonDataSafed(body, "itemId");
                        String bossItemId = getJsonDataSafed(body, "bossItemId");
                        String confirmUrl = getJsonDataSafed(body, "confirmUrl");
                        // The payload repeats the description's fields except confirmUrl. That
                        // value is used only as the POST target.
                        JSONObject payload = new JSONObject();
                        putJsonDataSafed(payload, "uid", uid);
                        putJsonDataSafed(payload, "packageId", packageId);
                        putJsonDataSafed(payload, "orderId", orderId);
                        putJsonDataSafed(payload, "itemId", itemId);
                        putJsonDataSafed(payload, "bossItemId", bossItemId);
                        // A new client is created for each confirmation and given the full
                        // confirmUrl. sendFakeRequest instead posts a relative path through
                        // ccInc's shared client.
                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        httpClient.addHeader("Content-Type", "application/json");
                        StringEntity entity = new StringEntity(payload.toString(), "UTF-8");
                        httpClient.post(context, confirmUrl, entity, "application/json", new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    // The body is parsed as JSON. message is read with getString,
                                    // so if it is missing the call throws and the empty catch
                                    // skips both log lines.
                                    JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
                                    String result = getJsonDataSafed(json, "result");
                                    String message = json.getString("message");
                                    LogTag.info("Confirm result is %s and the message is %s", result, message);
                                    Log.i("MonthlyPay", "Confirm package response is " + result + " and the message is " + message);
                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Only logged; the purchase has already been reported to the game
                                // as successful.
                                Log.e("MonthlyPay", "Confirm package response is err");
                            }
                        });
                    } catch (Exception e) {
                        LogTag.error("confirm not sent: " + e);
                    }
                    break;
                case 2: // failed
                    mCallback.payFail((String) reason);
                    break;
                case 3: // cancelled
                    mCallback.payCancel((String) reason);
                    break;
            }
        }
    }

    /**
     * Inverts the SDK's activation flag into an int: 0 means the pay code is activated, 1 means it
     * is not.
     */
    public int queryMonthly(String payCode) {
        if (GameInterface.getActivateFlag(payCode)) {
            return 0;
        }
        else
            return 1;
    }

    /**
     * Only delegates. The SDK itself is initialized later, when the "init_sdk" action arrives.
     */
    @Override
    protected void initialize(CocosInterface ci) {
        super.initialize(ci);

    }

    /**
     * If no activity is attached, nothing is scheduled and "init_sdk" is never marked successful.
     * The isDone check runs inside the UI-thread runnable, so repeated "init_sdk" actions may
     * queue several runnables, but initializeApp and setActionSuccess still run only once.
     */
    private void initSdk() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!isDone) {
                        GameInterface.initializeApp(getActivity());
                        setActionSuccess("init_sdk");
                        isDone = true;
                    }

                }
            });
        }
    }

    /**
     * Shared by payOffline and payOnline. reason is cast to String in the success and failure
     * branches, so the SDK must deliver a String there or a ClassCastException follows.
     */
    private GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
        @Override
        public void onResult(int resultCode, String billingIndex, Object reason) {
            switch (resultCode) {
                case 1: // success
                    setPaySuccess((String) reason);
                    if (inReporting()) // reporting builds also post a billing notification
                        sendFakeRequest();
                    break;
                case 2: // failed
                    setPayFail((String) reason);
                    break;
                case 3: // cancelled
                    setPayCancel();
                    break;
            }
        }
    };


    /**
     * Builds a billing notification from fixed field values, using the current orderId as cpparam.
     * GbXmlParser renders it to XML, which is then posted to "/gb/syn/billing" through ccInc's
     * shared HTTP client. orderId is whatever the latest payOffline or payOnline left in it.
     */
    private void sendFakeRequest() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("msgType", "WebGameBuyToolNotifyReq");
        map.put("versionId", "01");
        map.put("hRet", "0");
        map.put("status", "1800");
        map.put("userId", "133999");
        map.put("cpId", "723456");
        map.put("cpServiceId", "600000000001");
        map.put("consumeCode", "000000000002");
        map.put("channelId", "10001000");
        map.put("cpparam", orderId);
        GbXmlParser parser = new GbXmlParser(getActivity(),
                GbXmlParser.FILENAME);
        parser.createXml(map);
        String xmlBody = parser.getXmlBody();
        LogTag.debug("xml body: \n" + xmlBody);

        // The XML file the parser writes is deleted once its body is held as a string, so only the
        // in-memory text is sent.
        if (xmlBody != null) {
            File xmlFile = parser.getXmlFile();
            if (xmlFile != null && xmlFile.exists()) {
                xmlFile.delete();
            }
        }
        // A null xmlBody makes the StringEntity constructor throw. That lands in this catch and
        // skips the POST.
        StringEntity entity = null;
        try {
            entity = new StringEntity(xmlBody, "UTF-8");
        } catch (Exception e) {
            LogTag.error("billing notification not sent: " + e);
            return;
        }
        // Both handlers are empty, so the notification's outcome is neither logged nor passed back
        // to the game.
        ccInc.getHttpClient().post(getActivity(), "/gb/syn/billing", entity,
                "application/xml", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                    }
                });
    }


    /**
     * Returns false for null data or an unknown action so the caller sees it as unhandled. Both
     * known actions return true once dispatched; payment results arrive later through payCallback.
     * A non-numeric payMode throws NumberFormatException, which propagates out of execute.
     */
    @Override
    protected boolean execute(String action, CocosArgs data) throws Exception {
        if (data == null)
            return false;
        if (action.equals("do_payment")) {

            int payMode = Integer.valueOf(data.getString("payMode"));
            String cpParam = data.getString("cpParam");

            switch (payMode) {
                case 0: // offline
                    payOffline();
                    break;

                case 1: // online
                    payOnline(data);
                    break;

                // For example, with an active network and cpParam "abc" the online path runs. If
                // the network is down or cpParam is empty, the offline path runs.
                case 2: // online when possible, otherwise offline
                    if (ccInc.isActiveNetwork()
                            && !TextUtils.isEmpty(cpParam)) {
                        payOnline(data);
                    } else {
                        payOffline();
                    }
                    break;

                default:
                    payOffline();
                    break;
            }
            return true;
        } else if (action.equals("init_sdk")) {
            Log.i("test", "go here init");
            initSdk();
            return true;
        }
        return false;

    }

    /**
     * Returns the order id from the latest payment attempt, or null before any payment.
     */
    public String getCustomOrderId() {
        return orderId;
    }

    /**
     * Forces the id to exactly wantedLen characters by appending zeros or truncating. With
     * wantedLen 16, "A1B2" becomes "A1B2000000000000", and a 20-character id keeps only its first
     * 16 characters. A null transid throws NullPointerException at length().
     */
    private String formatTransParam(String transid, int wantedLen) {
        String result = transid;
        int transidLength = transid.length();
        if (transidLength < wantedLen) {
            for (int j = 0; j < wantedLen - transidLength; j++) {
                result += "0";
            }
        } else {
            result = result.substring(0, wantedLen);
        }
        LogTag.debug("formatTransParam(%s): %s", transid, result);
        return result;
    }

    /**
     * The order id is created locally, without the payment server, and fixed at 16 characters
     * before billing. It stays in orderId for getCustomOrderId and sendFakeRequest.
     */
    private void payOffline() throws Exception {
        orderId = generateWeakConnectionOrderId();
        orderId = formatTransParam(orderId, 16);

        GameInterface.doBilling(this.context, true, true, getSdkParam(PAY_CODE), orderId,
                payCallback);
    }

    /**
     * Sends app, device, item and channel details to the payment server. Billing starts only when
     * the server's response contains a non-empty orderId. The listener here handles only
     * onSuccess, and an empty id starts nothing.
     */
    private void payOnline(CocosArgs data) throws Exception {
        JSONObject params = new JSONObject();
        String itemCode = data.getString("itemCode");
        putJsonDataSafed(params, "uid", ccInc.getUid());
        putJsonDataSafed(params, "appId", ccInc.getAppInfo().getAppId());
        putJsonDataSafed(params, "appVersion", ccInc.getAppInfo().getAppVersion());
        putJsonDataSafed(params, "appChannel", ccInc.getAppInfo().getAppChannel());
        putJsonDataSafed(params, "proxyChannel", ccInc.getItemMapper().getPaySDKChannel(itemCode, getPluginType()));
        putJsonDataSafed(params, "itemCode", itemCode);
        putJsonDataSafed(params, PAY_CODE, getSdkParam(PAY_CODE));
        putJsonDataSafed(params, "province", ccInc.getAppInfo().getProvince());
        putJsonDataSafed(params, "operator", ccInc.getOperator());
        putJsonDataSafed(params, "payType", getPluginType());

        putJsonDataSafed(params, "imei", ccInc.getTelephonyUtility()
                .getTelephonyInfo().getImei());
        putJsonDataSafed(params, "extension", data.getString("cpParam"));

        ccInc.getPaymentManager().payOnline(itemCode, params,
                new PaymentManager.PayOnlineListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Overwrites the shared field even when the response has no orderId, so
                        // getCustomOrderId may then return an empty value.
                        orderId = getJsonDataSafed(data, "orderId");
                        if (!TextUtils.isEmpty(orderId)) {
                            try {
                                GameInterface.doBilling(context, true, true,
                                        getSdkParam(PAY_CODE), orderId,
                                        payCallback);
                            } catch (Exception e) {
                                setPayFail(PaymentResult.Status.EXCEPTION,
                                        e.toString());
                            }
                        }
                    }
                });

    }

    /**
     * Outside reporting builds the base class handles exit. In reporting builds the SDK's exit
     * dialog is shown; confirming ends the game activity and then calls callback.onExit, and
     * cancelling does nothing, so the game keeps running.
     */
    @Override
    public void exit(final ValriZaExitCallback callback) {
        if (!inReporting()) {
            super.exit(callback);
        } else {
            GameInterface.exit(context,
                    new GameInterface.GameExitCallback() {

                        @Override
                        public void onConfirmExit() {
                            ccInc.endActivity(); // before call the callback,
                            // should finish the game
                            // activity
                            callback.onExit();
                        }

                        @Override
                        public void onCancelExit() {

                        }
                    });
        }
    }

    /**
     * Returns true only when the SDK's splash activity was actually started. Otherwise, and always
     * outside reporting builds, it returns false.
     */
    @Override
    protected boolean showSplash() {
        if (inReporting()) {
            return loadSplashActivity(getActivity());
        }
        return false;
    }

    /**
     * Acts only when the activity was launched as the launcher entry point, meaning ACTION_MAIN
     * with CATEGORY_LAUNCHER. An activity started by any other intent is left alone and false is
     * returned. Otherwise it starts GameOpenActivity in the same package and finishes the current
     * activity.
     */
    private boolean loadSplashActivity(Activity activity) {
        boolean result = false;

        if (activity != null) {
            Set<String> categories = activity.getIntent().getCategories();
            if (Intent.ACTION_MAIN.equals(activity.getIntent().getAction())
                    && categories != null) {
                if (categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(activity
                            .getPackageName(), GameOpenActivity.class.getName()));
                    LogTag.debug("loadSplashActivity(): " + intent);
                    activity.startActivity(intent);
                    activity.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
                    activity.finish();
                    result = true;
                }

            }

        }
        return result;
    }

    /**
     * Reporting builds defer to the SDK's music setting; all other builds report sound as on.
     */
    @Override
    public boolean isSoundOn() {
        if (inReporting()) {
            return GameInterface.isMusicEnabled();
        }
        return true;
    }

    /**
     * Forwards to the SDK in every build, using the supplied context rather than the plugin's own.
     */
    @Override
    public void moreApps(Context context) {
        GameInterface.viewMoreGames(context);
    }

}
