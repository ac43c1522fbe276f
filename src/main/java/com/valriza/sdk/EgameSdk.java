/*
 * Connects the Egame payment SDK to the Cocos plugin framework. execute sends "init_sdk" to
 * initSdk and "do_payment" to an offline or online purchase; both paths end in EgamePay.pay, and
 * mEgamePayListener turns the SDK's result into setPaySuccess, setPayFail or setPayCancel. Monthly
 * purchases go through doMonthlyPayment with a PayMonthCallback created for that call, which on
 * success posts a confirmation to a URL taken from the description JSON. The orderId field is
 * shared state: payOffline and payOnline write it before paying, and sendFakeRequest and
 * getCustomOrderId read it afterwards. Exit, "more apps" and dialog helpers hand their work to the
 * UI thread.
 */
package com.valriza.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;
import cn.play.dserv.CheckTool;
import cn.play.dserv.ExitCallBack;

import com.valriza.ValriZaExitCallback;
import com.valriza.ValriZaMonthCallback;
import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;
import com.valriza.util.MonthlyPayUtility;
import com.valriza.util.MyMd5;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EgameSdk extends CocosPlugin{
    public static final String EGAME_DESC = "desc";
    public static final String EGAME_PRICE = "price";
    public static final String EGAME_ALIAS = "alias";
    /**
     * Holds only the most recent order id sent as cpParams. Each payOffline call overwrites it,
     * and so does each online order response.
     */
    protected String orderId;

    /**
     * Maps Egame error codes to readable messages and is filled once in the static block. An
     * unlisted code maps to null, so the failure text reads like "-999:null".
     */
    private static final Map<Integer, String> sErrorMap = new HashMap<Integer, String>();

    /**
     * One instance is created per monthly payment. It keeps the caller's callback and the raw
     * description JSON so the success path can build the confirmation request.
     */
    public class PayMonthCallback implements EgamePayListener {
        private ValriZaMonthCallback mCallback;
        private String mDesc;

        PayMonthCallback(ValriZaMonthCallback callback, String desc) {
            mCallback = callback;
            mDesc = desc;
        }

        @Override
        public void payCancel(Map<String, String> map) {
            mCallback.payCancel("cancel");
        }

        @Override
        public void payFailed(Map<String, String> map, int errcode) {
            String emsg = null;
            try{ emsg = sErrorMap.get(errcode); }catch (Exception e){}

            // The failure text is "code:message", for example -104 followed by a colon and the
            // text mapped to -104.
            mCallback.payFail(errcode+":"+emsg);
        }

        @Override
        public void paySuccess(Map<String, String> map) {
            // The caller learns of success before any confirmation work starts, so a failure later
            // in this method does not change the reported result; such a failure is only logged at
            // the catch below.
            mCallback.paySuccess("success");
            MonthlyPayUtility.writeUserIdentifyToSD(getActivity(), "order_status_file.xml");
            try {
                // mDesc must be valid JSON. If it is not, the exception is caught below and no
                // confirmation is sent.
                JSONObject json = new JSONObject(mDesc);
                String uid = getJsonDataSafed(json, "uid");
                String orderId = getJsonDataSafed(json, "orderId");
                String packageId = getJsonDataSafed(json, "packageId");
                String itemId = getJsonDataSafed(json, "itemId");
                String bossItemId = getJsonDataSafed(json, "bossItemId");
                String confirmUrl = getJsonDataSafed(json, "confirmUrl");
                // The confirmation body carries just these five fields copied from the
                // description. confirmUrl is used only as the request target and is not included
                // in the body.
                JSONObject jsonObject = new JSONObject();
                putJsonDataSafed(jsonObject, "uid", uid);
                putJsonDataSafed(jsonObject, "packageId", packageId);
                putJsonDataSafed(jsonObject, "orderId", orderId);
                putJsonDataSafed(jsonObject, "itemId", itemId);
                putJsonDataSafed(jsonObject, "bossItemId", bossItemId);
                AsyncHttpClient httpClient = new AsyncHttpClient();
                httpClient.addHeader("Content-Type","application/json");
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                // The response is read as UTF-8 JSON, and its result and message are only logged.
                // Parse errors are swallowed, and onFailure is empty, so a rejected or failed
                // confirmation has no further effect.
                httpClient.post(context, confirmUrl, entity, "application/json",new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
                            String result = getJsonDataSafed(json, "result");
                            String message = getJsonDataSafed(json, "message");
                            LogTag.info("Confirm result is %s and the message is %s", result, message);
                            Log.i("MonthlyPay", "Confirm package response is " + result + " and the message is " + message);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {

                    }

                });
            } catch (Exception e) {
                LogTag.error("confirm not sent: " + e);
            }
        }
    }


    /**
     * Shared by offline and online single purchases.
     */
    EgamePayListener mEgamePayListener = new EgamePayListener() {

        @Override
        public void paySuccess(Map<String, String> params) {
            setPaySuccess(null);
            // After a success in reporting mode, a billing check is posted using whatever orderId
            // currently holds.
            if(inReporting()){
                sendFakeRequest();
            }


        }

        @Override
        public void payFailed(Map<String, String> params, int errcode) {
            String emsg = null;
            try{ emsg = sErrorMap.get(errcode); }catch (Exception e){}

            setPayFail(errcode+":"+emsg);
        }

        @Override
        public void payCancel(Map<String, String> params) {
            setPayCancel();
        }
    };

    static {
        sErrorMap.put(-2,  "未获得到实例，init重复调用或与pay方法调用间隔过短");
        sErrorMap.put(-10, "外部SDK无法读取，检查工程及打好的apk的assets/egame文件夹内是否缺少egame_10x.jar/egame_10x.dat");
        sErrorMap.put(-11, "打开输出文件错误，外部SDK无法解包");
        sErrorMap.put(-12, "MD5校验错误");
        sErrorMap.put(-13, "文件拷贝错误");
        sErrorMap.put(-14, "无法初始化实例");
        sErrorMap.put(-100, "Activity对象为空");
        sErrorMap.put(-101, "feeInfo.dat计费文件未找到或者数据读取异常");
        sErrorMap.put(-102, "无法读取当前应用信息");
        sErrorMap.put(-103, "应用校验失败，申报信息和当前产品不一致");
        sErrorMap.put(-104, "非电信用户");
        sErrorMap.put(-105, "道具别名错误");
        sErrorMap.put(-106, "道具价格错误");
        sErrorMap.put(-200, "初始化失败，无法进行计费");
        sErrorMap.put(-201, "计费回调对象为空");
        sErrorMap.put(-202, "计费道具别名错误");
        sErrorMap.put(-203, "渠道ID数据异常");
        sErrorMap.put(-204, "SERVICE_CODE数据异常");
        sErrorMap.put(-205, "自定义参数格式异常");
        sErrorMap.put(-206, "计费方法调用过快");
        sErrorMap.put(-207, "计费短信发送失败");
        sErrorMap.put(-300, "获取计费流水号网络异常");
        sErrorMap.put(-301, "获取计费流水号数据异常");
    }

    @Override
    protected void initialize(CocosInterface inc) {
        super.initialize(inc);
    }

    /**
     * The SDK is initialised on the UI thread, and init_sdk is reported only after EgamePay.init
     * returns. With no activity nothing runs and no result is reported.
     */
    private void initSdk() {
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EgamePay.init(context);
                    setActionSuccess("init_sdk");
                    isDone = true;
                }
            });
        }
    }

    /**
     * The price is buyParams' price divided by 100 with integer division: "1500" gives "15", and
     * "150" gives "1". The description's orderId becomes cpParams.
     */
    @Override
    public void doMonthlyPayment(String buyParamsJson, String packageId, String descJson, ValriZaMonthCallback callback) {
        LogTag.info("Go here do month payment");

        try {
            JSONObject json = new JSONObject(descJson);
            JSONObject buyParams = new JSONObject(buyParamsJson);
            String price = String.valueOf(Integer.valueOf(buyParams.getString(EGAME_PRICE)) / 100);
            String tradeId = getJsonDataSafed(json, "orderId");
            Map<String, String> payParams = new HashMap<String, String>();
            payParams.put("toolsPrice", price);
            payParams.put("cpParams", tradeId);
            EgamePay.pay(context, payParams, new PayMonthCallback(callback, descJson));
        } catch (JSONException e) {
            e.printStackTrace();
            callback.payFail(e.toString());
        }
    }

    /**
     * Always reports 0, whatever proway is.
     */
    @Override
    public int queryMonthly(String proway) {
        return 0;
    }

    /**
     * Returns false for null args or an unknown action, and true once a known action has been
     * dispatched.
     */
    @Override
    protected boolean execute(String action, CocosArgs args) throws Exception {
        if (args == null) {
            return false;
        }
        if(action.equals("do_payment")){
            int payMode = Integer.valueOf(args.getString("payMode"));
            String cpParam = args.getString("cpParam");
            // Mode 0 pays offline and mode 1 pays online. Mode 2 pays online only when the network
            // is active and cpParam is non-empty; otherwise it pays offline, so mode 2 with an
            // empty cpParam ends in payOffline. Any other mode pays offline.
            switch(payMode){
                case 0:
                    payOffline();
                    break;
                case 1:
                    payOnline(args);
                    break;
                case 2:
                    if(ccInc.isActiveNetwork() && !TextUtils.isEmpty(cpParam)){
                        payOnline(args);
                    }else{
                        payOffline();
                    }
                    break;
                default:
                    payOffline();
                    break;
            }
            return true;
        }else if(action.equals("init_sdk")){
            initSdk();
            return true;
        }
        return false;
    }

    public String getCustomOrderId(){
        return orderId;
    }

    /**
     * Pays by the item alias from the SDK parameters, with a newly generated order id stored in
     * orderId and passed as cpParams.
     */
    private void payOffline() throws Exception {
        Map<String, String> payParams = new HashMap<String, String>();
        payParams.put("toolsAlias", getSdkParam(EGAME_ALIAS));
        orderId = generateWeakConnectionOrderId();
        payParams.put("cpParams", orderId);
        EgamePay.pay(context, payParams, mEgamePayListener);

    }

    /**
     * Builds an order request from app, channel, device and item data and asks the PaymentManager
     * for a server order. Only a success carrying a non-empty orderId leads to EgamePay.pay; an
     * empty id ends the flow here without reporting any result.
     */
    private void payOnline(CocosArgs args) throws Exception{
        JSONObject requestData = new JSONObject();
        final String itemCode = args.getString("itemCode");
        putJsonDataSafed(requestData, "uid", ccInc.getUid());
        putJsonDataSafed(requestData, "appId", ccInc.getAppInfo().getAppId());
        putJsonDataSafed(requestData, "appVersion", ccInc.getAppInfo().getAppVersion());
        putJsonDataSafed(requestData, "appChannel", ccInc.getAppInfo().getAppChannel());
        putJsonDataSafed(requestData, "proxyChannel", ccInc.getItemMapper().getPaySDKChannel(itemCode, getPluginType()));
        putJsonDataSafed(requestData, "itemCode", itemCode);
        putJsonDataSafed(requestData, "payCode", getSdkParam(EGAME_ALIAS));
        putJsonDataSafed(requestData, "province", ccInc.getAppInfo().getProvince());
        putJsonDataSafed(requestData, "operator", ccInc.getOperator());
        putJsonDataSafed(requestData, "payType", getPluginType());
        putJsonDataSafed(requestData, "imei", ccInc.getTelephonyUtility().getTelephonyInfo().getImei());
        putJsonDataSafed(requestData, "extension", args.getString("cpParam"));
        // itemPrice is divided by 100 with integer division, so "600" gives 6. It is parsed before
        // the request, so a non-numeric value throws before any network call.
        final int price = Integer.valueOf(args.getString("itemPrice"))/100;
        ccInc.getPaymentManager().payOnline(itemCode, requestData, new PaymentManager.PayOnlineListener(){
            @Override
            public void onSuccess(JSONObject jsonData) {
                // The shared field is overwritten even when the returned id is empty.
                orderId = getJsonDataSafed(jsonData, "orderId");
                if(!TextUtils.isEmpty(orderId)){
                    try{
                        Map<String, String> payParams = new HashMap<String, String>();
                        payParams.put("toolsPrice", String.valueOf(price));
                        payParams.put("cpParams", orderId);
                        EgamePay.pay(context, payParams, mEgamePayListener);
                    }catch(Exception e){
                        setPayFail(PaymentResult.Status.EXCEPTION, e.toString());
                    }
                }
            }
        });
    }

    /**
     * Posts a "check" billing sync with a fixed correlator and order time. The sign is the MD5 of
     * orderId, correlator, time, method and key joined in exactly that order, so the receiving
     * side must hash the same sequence. Both response handlers ignore the outcome.
     */
    private void sendFakeRequest() {
        RequestParams params = new RequestParams();
        params.put("cp_order_id", orderId);
        params.put("correlator", "00000000");
        params.put("order_time", "20130619144435");
        params.put("method", "check");
        params.put("sign", MyMd5.md52Base16(orderId + "00000000" + "20130619144435" + "check" + "YOUR_BILLING_SIGN_KEY", false));
        params.put("version", "1.0.0");
        ccInc.getHttpClient().post("/telecom/syn/billing", params, new AsyncHttpResponseHandler(){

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
     * Forwards the pause to EgameAgent.
     */
    @Override
    public void onPause(boolean finish) {
        EgameAgent.onPause(context);
    }

    /**
     * Forwards the resume to EgameAgent.
     */
    @Override
    public void onResume(boolean finish) {
        EgameAgent.onResume(context);
    }


    /**
     * Outside reporting mode the default exit runs. In reporting mode the CheckTool exit prompt is
     * shown on the UI thread.
     */
    @Override
    public void exit(final ValriZaExitCallback callback) {
        if(!inReporting()){
            super.exit(callback);
        }else{
            ccInc.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CheckTool.exit(context, new ExitCallBack() {
                        /**
                         * 用户点击确定退出
                         */
                        @Override
                        public void exit() {
                            // The activity is ended before the caller is notified. Choosing cancel
                            // calls neither, so the callback never fires in that case.
                            ccInc.endActivity();
                            callback.onExit();
                        }

                        /**
                         * 用户点击取消退出。本方法可作为空实现（在方法体中什么都不写）
                         */
                        @Override
                        public void cancel() {

                        }
                    });
                }
            });

        }
    }

    /**
     * Handles only a "splashscreen" message with "show" while in reporting mode. The logo is
     * forwarded as "showsplashscreen", and returning actionName marks the message as handled; any
     * other message returns null.
     */
    @Override
    public Object onMessage(String actionName, Object message) {
        if(inReporting() && "splashscreen".equals(actionName) && "show".equals(message.toString())){
            Bitmap bmp = loadSplashLogo(getActivity(), getPluginType());
            ccInc.onMessage("showsplashscreen", bmp);
            return actionName;
        }
        return null;
    }

    /**
     * The asset folder is chosen by plugin type: 1 uses m, 103 uses u and 201 uses e. Landscape
     * loads splash_h and portrait loads splash_v, trying .jpg before .png. Any other orientation,
     * or both files missing, returns null.
     */
    private Bitmap loadSplashLogo(Context context, int pluginType) {
        String base = "splash/";
        String folder = null;
        if(pluginType == 1){
            folder = base + "m/";
        }else if(pluginType == 103){
            folder = base + "u/";
        }else if(pluginType == 201){
            folder = base + "e/";
        }

        InputStream is = null;
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            try{
                is = context.getResources().getAssets().open(folder + "splash_h.jpg");
            }catch(IOException e){
                try{
                    is = context.getResources().getAssets().open(folder + "splash_h.png");
                }catch(IOException ex){

                }
            }
        }else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            try{
                is = context.getResources().getAssets().open(folder + "splash_v.jpg");
            }catch(IOException e){
                try{
                    is = context.getResources().getAssets().open(folder + "splash_v.png");
                }catch(IOException ex){

                }
            }
        }
        // The stream is closed after decoding, and a close error is ignored.
        if(is != null){
            Bitmap bmp = BitmapFactory.decodeStream(is);
            try{ is.close(); }catch(IOException e){}
            return bmp;
        }
        return null;
    }



    /**
     * Runs CheckTool.more on the UI thread with the context passed in, not the plugin's own
     * context.
     */
    public void moreApps(final Context context) {
        ccInc.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CheckTool.more(context);
            }
        });

    }

    /**
     * Shows a dialog with the given content and a single button that only dismisses it.
     */
    public void showAbout(final String content) {
        ccInc.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("免责声明")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }
                        )
                        .setMessage(content)
                        .show();
            }
        });
    }

}
