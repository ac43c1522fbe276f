/*
 * Sits between the game and a single plugin instance. The constructor first builds the HTTP
 * client, registers this api with the shared PaymentManager and sets the SDK type. It then creates
 * the configured plugin class through its no-arg constructor by reflection and attaches it, so the
 * plugin receives a fully built api. execute records the latest itemCode, which plugins read to
 * look up item params and info. Activity results go to whichever plugin last started an activity
 * through this api, and otherwise to the main plugin.
 */
package com.valriza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.TelephonyUtility;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the game calls. It creates the plugin that the settings name, passes the game's actions
 * and lifecycle to it, and hands every result and message back through the game's listener.
 */
public class ValriZaApi implements CocosInterface {
    /** The game's side: results, finished actions and messages reach it here. */
    public interface Listener {
        void onPayResult(PaymentResult result);

        void onActionSuccess(String action);

        void onMessage(String name, Object message);
    }

    private final Activity activity;
    private final ValriZaConfig config;
    private final Listener listener;
    private final CocosHttpClient httpClient;
    private final CocosPlugin plugin;
    /**
     * Only startActivityForResult sets this field, and no code here resets it, so later results
     * keep going to the same plugin.
     */
    private CocosPlugin resultPlugin;
    /**
     * This changes only when an action's args carry itemCode; an action without one keeps the
     * previous code.
     */
    private String itemCode;

    public ValriZaApi(Activity activity, ValriZaConfig config, Listener listener) throws Exception {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        httpClient = new CocosHttpClient(activity);
        PaymentManager.getInstance().attach(this);
        PaymentManager.getInstance().setSdkType(config.getPluginType());
        // A class that cannot be found, or that is not a CocosPlugin, throws here, and the error
        // leaves the constructor as its declared Exception.
        plugin = (CocosPlugin) Class.forName(config.getPlugin()).getDeclaredConstructor().newInstance();
        LogTag.info("plugin %s, type %d", plugin.getClazz().getName(), config.getPluginType());
        // attach stores this api and the type, initializes the plugin, then runs its splash; the
        // boolean it returns is not used here.
        plugin.attach(this, config.getPluginType());
    }

    /**
     * Passes the game's action with its args to the plugin. A payment that throws gives the game
     * a fail.
     */
    public boolean execute(String action, JSONObject args) {
        if (args != null && args.has("itemCode")) {
            itemCode = args.optString("itemCode");
        }
        try {
            // The args object is wrapped as the only element of an array, because CocosArgs reads
            // its values from index 0. For example, {"itemCode":"001","payMode":"0"} becomes
            // [{...}], and getString("payMode") returns "0". Null args reach the plugin as null.
            return plugin.execute(action, args == null ? null : new CocosArgs(new JSONArray().put(args)), listener);
        } catch (Exception e) {
            LogTag.error("execute(%s): %s", action, e);
            if ("do_payment".equals(action)) {
                // Only a payment turns an exception into a result: a fail whose reason is the
                // status, then ": ", then the exception text. Other actions just return false.
                plugin.setPayFail(PaymentResult.Status.EXCEPTION, e.toString());
            }
            return false;
        }
    }

    public CocosPlugin getPlugin() {
        return plugin;
    }

    public ValriZaConfig getConfig() {
        return config;
    }

    public Listener getListener() {
        return listener;
    }

    /** The item code of the current payment. */
    public String getItemCode() {
        return itemCode;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void onPause() {
        // The plugin is told whether the activity is finishing at the moment of this call.
        plugin.onPause(activity.isFinishing());
    }

    public void onResume() {
        plugin.onResume(activity.isFinishing());
    }

    public void onDestroy() {
        plugin.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        (resultPlugin != null ? resultPlugin : plugin).onActivityResult(requestCode, resultCode, data);
    }

    public void exit(ValriZaExitCallback callback) {
        plugin.exit(callback);
    }

    public void moreApps() {
        plugin.moreApps(activity);
    }

    public boolean isSoundOn() {
        return plugin.isSoundOn();
    }

    /** A message from the game to the plugin. */
    public Object sendMessage(String name, Object message) {
        // The message goes from the game to the plugin; a plugin that does not handle it answers
        // null.
        return plugin.onMessage(name, message);
    }

    public void doMonthlyPayment(String buyParams, String packageId, String desc, ValriZaMonthCallback callback) {
        plugin.doMonthlyPayment(buyParams, packageId, desc, callback);
    }

    public int queryMonthly(String payCode) {
        return plugin.queryMonthly(payCode);
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isActiveNetwork() {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and this method returns false.
        return info != null && info.isConnected();
    }

    public String getUid() {
        // The uid is the device's Android id, read from Settings.Secure on each call.
        return getAndroidId();
    }

    public AppInfo getAppInfo() {
        // The settings object serves as both the AppInfo and the ItemMapper.
        return config;
    }

    public ItemMapper getItemMapper() {
        return config;
    }

    public String getOperator() {
        return getTelephonyUtility().getOperator();
    }

    public TelephonyUtility getTelephonyUtility() {
        // A new TelephonyUtility is built on every call, so nothing is cached between calls.
        return new TelephonyUtility(activity);
    }

    public PaymentManager getPaymentManager() {
        return PaymentManager.getInstance();
    }

    public CocosHttpClient getHttpClient() {
        return httpClient;
    }

    public void startActivityForResult(CocosPlugin plugin, Intent intent, int requestCode) {
        // The plugin is recorded before the activity starts, so the result coming back through
        // onActivityResult reaches it.
        resultPlugin = plugin;
        activity.startActivityForResult(intent, requestCode);
    }

    public void endActivity() {
        // CocosPlugin.exit calls this and then tells the game through its exit callback.
        activity.finish();
    }

    public void onMessage(String name, Object message) {
        // This carries messages from the plugin to the game, the opposite direction to
        // sendMessage.
        listener.onMessage(name, message);
    }
}
