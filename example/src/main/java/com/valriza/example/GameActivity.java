/*
 * Hosts the payment framework in one Activity whose only view is a TextView. onCreate reads the
 * settings, applies the launch extras over them, and builds the api with this activity as both
 * host and listener. Later lifecycle calls and activity results go straight to that api. Each
 * listener callback appends to the public lists and shows the latest line, so a driver can call
 * send and then read what came back.
 */
package com.valriza.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.valriza.LogTag;
import com.valriza.ValriZaApi;
import com.valriza.ValriZaConfig;
import com.valriza.payment.PaymentResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The example game: creates ValriZaApi with its listener, forwards its lifecycle and activity
 * results, and sends actions. The launch intent may name the plugin ("plugin") and the
 * reporting flag ("reporting"); everything that reaches the game is printed and kept.
 */
public class GameActivity extends Activity implements ValriZaApi.Listener {
    /**
     * Public so a driver can read them. Each pay result is appended here, and nothing in this
     * class clears the list.
     */
    public final List<PaymentResult> results = new ArrayList<PaymentResult>();
    /**
     * Entries look like "actionSuccess:<action>" or "<name>:<message>", in the order the callbacks
     * arrived.
     */
    public final List<String> messages = new ArrayList<String>();
    public ValriZaApi api;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        try {
            ValriZaConfig config = new ValriZaConfig(this);
            Intent intent = getIntent();
            if (intent.hasExtra("plugin")) {
                config.setPlugin(intent.getStringExtra("plugin"));
            }
            // When the intent has no reporting extra, the flag read from the settings file is
            // kept.
            config.setReporting(intent.getBooleanExtra("reporting", config.inReporting()));
            // The api creates the plugin by class name here, so an unknown plugin extra fails in
            // this call.
            api = new ValriZaApi(this, config, this);
        } catch (Exception e) {
            LogTag.error("GameActivity: " + e);
            // Any failure, such as a missing asset, bad JSON or a bad plugin class, ends onCreate
            // with an unchecked exception, so the activity is never created.
            throw new IllegalStateException(e);
        }
    }

    /** Sends an action with its args (JSON text) to the plugin. */
    public boolean send(String action, String args) throws Exception {
        // args must be JSON object text. Invalid text makes the JSONObject constructor throw to
        // the caller before anything reaches the plugin.
        return api.execute(action, new JSONObject(args));
    }

    private void show(String text) {
        System.out.println("[game] " + text);
        // The screen shows only the latest line, while standard output keeps every line.
        status.setText(text);
    }

    public void onPayResult(PaymentResult result) {
        results.add(result);
        show("pay result: code " + result.getCode() + ", " + result);
    }

    public void onActionSuccess(String action) {
        messages.add("actionSuccess:" + action);
        show("action success: " + action);
    }

    public void onMessage(String name, Object message) {
        messages.add(name + ":" + message);
        show("message: " + name + " " + message);
    }

    @Override
    protected void onPause() {
        super.onPause();
        api.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        api.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        api.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The api passes the result on to the plugin that last started an activity, or else to the
        // main plugin.
        api.onActivityResult(requestCode, resultCode, data);
    }
}
