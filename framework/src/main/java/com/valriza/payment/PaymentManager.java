package com.valriza.payment;

import com.valriza.LogTag;
import com.valriza.ValriZaApi;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/** Hands payment results to the game and asks the payment server for orders. */
public class PaymentManager {
    public interface PayOnlineListener {
        void onSuccess(JSONObject response);
    }

    /**
     * One shared manager. attach must be called before any result or order, because both use api.
     */
    private static final PaymentManager instance = new PaymentManager();

    private ValriZaApi api;
    private int sdkType;

    public static PaymentManager getInstance() {
        return instance;
    }

    /** Joins the manager to the game that gets the results. */
    public void attach(ValriZaApi api) {
        this.api = api;
    }

    /**
     * The sdk type stamped on the fail results this class makes itself.
     */
    public void setSdkType(int sdkType) {
        this.sdkType = sdkType;
    }

    /**
     * Every result from any plugin reaches the game's listener through here.
     */
    public void setPayResult(PaymentResult result) {
        LogTag.info("setPayResult(): " + result);
        api.getListener().onPayResult(result);
    }

    /**
     * Posts the order request to the server; the answer's JSON (with its "orderId") goes to the
     * listener. A failed request gives the game a fail.
     */
    public void payOnline(String itemCode, JSONObject request, final PayOnlineListener listener) {
        LogTag.debug("payOnline(%s): %s", itemCode, request);
        try {
            StringEntity entity = new StringEntity(request.toString(), "UTF-8");
            api.getHttpClient().post(api.getActivity(), "/pay/order", entity, "application/json",
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                // An answer that is not JSON becomes a fail with code 1. An
                                // exception thrown by the listener itself is also caught here and
                                // reported as a fail.
                                listener.onSuccess(new JSONObject(new String(responseBody, "UTF-8")));
                            } catch (Exception e) {
                                setPayResult(new PaymentResult(sdkType, 1, "bad order answer: " + e));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                Throwable error) {
                            // Any failed request, whatever its status, gives the game code 1.
                            setPayResult(new PaymentResult(sdkType, 1, "order request failed: " + error));
                        }
                    });
        } catch (Exception e) {
            // Catches errors raised while building the entity or starting the post, and reports
            // them as code 1.
            setPayResult(new PaymentResult(sdkType, 1, PaymentResult.Status.EXCEPTION + ": " + e));
        }
    }
}
