package com.valriza;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * Talks to the payment server. The base URL is test_config.xml's test server when its test mode
 * is on, else the fixed gateway host.
 */
public class CocosHttpClient {
    private static final String GATEWAY = "http://wap.paygate.example";
    private static final AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Static: every client and doCommand share one base URL, set by the latest client constructed;
     * it is the gateway until then.
     */
    private static String baseUrl = GATEWAY;

    public CocosHttpClient(Activity activity) {
        ConfigXmlParser config;
        try {
            config = new ConfigXmlParser(activity, activity.getAssets().open("test_config.xml"));
        } catch (IOException e) {
            // Without the asset, a copy in the app's files folder is tried.
            config = new ConfigXmlParser(activity, "test_config.xml");
        }
        // Only text that reads true, in any case, turns test mode on; a missing value means off.
        boolean testMode = Boolean.parseBoolean(config.getTestMode());
        // An empty test server falls back to the gateway even in test mode.
        baseUrl = testMode && !TextUtils.isEmpty(config.getNewTestServer()) ? config.getNewTestServer() : GATEWAY;
        LogTag.verbose("base url: " + baseUrl);
    }

    /** Command 1 asks for a payid, command 2 for the status of a payid. */
    public static void doCommand(int command, RequestParams params, AsyncHttpResponseHandler handler) {
        // For example, command 2 posts to baseUrl + "/command/2".
        client.post(baseUrl + "/command/" + command, params, handler);
    }

    public void post(String relativeUrl, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(baseUrl + relativeUrl, params, handler);
    }

    public void post(Context context, String relativeUrl, HttpEntity entity, String contentType,
            AsyncHttpResponseHandler handler) {
        client.post(context, baseUrl + relativeUrl, entity, contentType, handler);
    }
}
