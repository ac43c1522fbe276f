package com.valriza.framework;

import android.app.Activity;
import android.content.Intent;

import com.valriza.CocosHttpClient;
import com.valriza.payment.PaymentManager;

/** What a plugin asks of the game and its device. */
public interface CocosInterface {
    interface AppInfo {
        String getAppId();

        String getAppVersion();

        String getAppChannel();

        String getProvince();

        String getAppName();
    }

    interface ItemMapper {
        String getPaySDKChannel(String itemCode, int pluginType);
    }

    Activity getActivity();

    boolean isActiveNetwork();

    /**
     * In ValriZaApi, this is the Android id.
     */
    String getUid();

    AppInfo getAppInfo();

    ItemMapper getItemMapper();

    String getOperator();

    TelephonyUtility getTelephonyUtility();

    /**
     * ValriZaApi returns the same shared instance on every call.
     */
    PaymentManager getPaymentManager();

    CocosHttpClient getHttpClient();

    /** Starts the activity from the game's Activity; its result comes back to the plugin. */
    void startActivityForResult(CocosPlugin plugin, Intent intent, int requestCode);

    /**
     * Finishes the game's Activity; exit calls it before telling the game.
     */
    void endActivity();

    /** Hands a message from the plugin to the game. */
    void onMessage(String name, Object message);
}
