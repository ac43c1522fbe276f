package com.valriza.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valriza.LogTag;
import com.valriza.ValriZaApi;
import com.valriza.ValriZaExitCallback;
import com.valriza.ValriZaMonthCallback;
import com.valriza.gui.TinyPayDialog;
import com.valriza.payment.PaymentResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every payment plugin. ValriZaApi creates the plugin by its class name, attaches it,
 * passes the game's actions to execute and forwards the game's lifecycle; the plugin reports
 * its results through setResult and its relatives.
 */
public abstract class CocosPlugin {
    public Context context;
    protected CocosInterface ccInc;
    protected ValriZaApi api;
    protected boolean isDone;
    /**
     * The type number from the settings' pluginTypes; every result carries it.
     */
    public int sdkType;

    /** Sets the plugin up for the game: initialize, then the splash. */
    public boolean attach(ValriZaApi api, int sdkType) {
        // api and sdkType are set first, so an overriding initialize or showSplash can use them.
        this.api = api;
        this.sdkType = sdkType;
        initialize(api);
        return showSplash();
    }

    protected void initialize(CocosInterface ccInc) {
        this.ccInc = ccInc;
        this.context = ccInc.getActivity();
    }

    public Activity getActivity() {
        return ccInc.getActivity();
    }

    public int getPluginType() {
        return sdkType;
    }

    public boolean inReporting() {
        return api.getConfig().inReporting();
    }

    public String getSdkConfigParam(String config, String key) {
        return api.getConfig().getSdkConfigParam(config, key);
    }

    /** A param of the current payment's item. */
    public String getSdkParam(String key) {
        // Follows the item of the last action that named one.
        return api.getConfig().getItemParam(api.getItemCode(), key);
    }

    /** itemName, itemPrice and itemNumber of the current payment's item. */
    public Map<String, String> getSdkItemInfo() {
        return api.getConfig().getItemInfo(api.getItemCode());
    }

    /** The form the framework calls; plugins that handle the plain form get it here. */
    public boolean execute(String action, CocosArgs args, Object callback) throws Exception {
        // A plugin whose forms both return false hasn't handled the action.
        return execute(action, args);
    }

    protected boolean execute(String action, CocosArgs args) throws Exception {
        return false;
    }

    public void setPaySuccess() {
        // Result codes are 0 for success, 1 for fail and 2 for cancel, each tagged with the plugin
        // type.
        setResult(new PaymentResult(sdkType, 0));
    }

    public void setPaySuccess(String reason) {
        setResult(reason == null ? new PaymentResult(sdkType, 0) : new PaymentResult(sdkType, 0, reason));
    }

    public void setPayFail(String reason) {
        setResult(reason == null ? new PaymentResult(sdkType, 1) : new PaymentResult(sdkType, 1, reason));
    }

    public void setPayFail(PaymentResult.Status status, String reason) {
        // The status leads the reason, e.g. "EXCEPTION: java.io.IOException".
        setResult(new PaymentResult(sdkType, 1, status + ": " + reason));
    }

    public void setPayCancel() {
        setResult(new PaymentResult(sdkType, 2));
    }

    public void setResult(PaymentResult result) {
        // Results reach the game through the payment manager, not through the listener.
        ccInc.getPaymentManager().setPayResult(result);
    }

    public void setActionSuccess(String action) {
        api.getListener().onActionSuccess(action);
    }

    /** A local order id for payments made without the server: time and four random digits. */
    public String generateWeakConnectionOrderId() {
        // Always 18 digits: local time to the second, then 0000 to 9999 zero-padded, e.g. 7 gives
        // 0007.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%04d", new Random().nextInt(10000));
    }

    public void putJsonDataSafed(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // The pair is dropped and the object stays as it was.
            LogTag.error("putJsonDataSafed(%s): %s", key, e);
        }
    }

    /** The value as text, or null when it is missing. */
    public String getJsonDataSafed(JSONObject json, String key) {
        return json == null || json.isNull(key) ? null : json.optString(key);
    }

    /** The user's and app's info as URL params, for the server's commands. */
    public String getUAPInfoURLParas() {
        CocosInterface.AppInfo app = ccInc.getAppInfo();
        // Values go in as given, not encoded; a missing one shows as the text null.
        return "uid=" + ccInc.getUid() + "&appid=" + app.getAppId() + "&ver=" + app.getAppVersion()
                + "&channel=" + app.getAppChannel() + "&imei=" + ccInc.getTelephonyUtility().getTelephonyInfo().getImei()
                + "&operator=" + ccInc.getOperator();
    }

    public String getSmsAddress() {
        return null;
    }

    public String getSmsBody() {
        return null;
    }

    /** The SMS pay dialog: shows the item and sends getSmsBody() to getSmsAddress(). */
    public void showPayDialog(CocosPlugin plugin, Map<String, String> map) {
        new TinyPayDialog(plugin, map).show();
    }

    protected boolean showSplash() {
        return false;
    }

    public boolean isSoundOn() {
        return true;
    }

    public void moreApps(Context context) {
        LogTag.info("moreApps(): none for " + getClazz().getSimpleName());
    }

    /** Ends the game's Activity and tells the game. */
    public void exit(ValriZaExitCallback callback) {
        // The Activity is ended before the game hears of it.
        ccInc.endActivity();
        callback.onExit();
    }

    public void onPause(boolean finish) {
    }

    public void onResume(boolean finish) {
    }

    /** A message from the game; a plugin that handles it answers non-null. */
    public Object onMessage(String name, Object message) {
        return null;
    }

    public void doMonthlyPayment(String buyParams, String packageId, String desc, ValriZaMonthCallback callback) {
        LogTag.info("doMonthlyPayment(%s, %s)", buyParams, packageId);
    }

    /** 0 when the monthly payment is active, else 1. */
    public int queryMonthly(String payCode) {
        return 1;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public Class getClazz() {
        return getClass();
    }
}
