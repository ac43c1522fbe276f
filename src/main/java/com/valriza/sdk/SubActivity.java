/*
 * Runs one payment-helper session for PBSdk. onCreate reads the map passed under "map", and pay
 * turns its four entries into a ProductInfo and starts the Alipay flow. The listener then sets the
 * result code and finishes the activity.
 */
package com.valriza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ck.android.app.PayHelper;
import com.ck.android.app.PaymentResultListener;
import com.ck.android.app.ProductInfo;

import java.util.HashMap;
import java.util.Map;

public class SubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back before the payment answers gives 2 (cancel), not RESULT_CANCELED, which is 0
        setResult(2);

        Intent intent = getIntent();

        // With a missing intent, extras or map, the activity stays open until Back (2, cancel).
        if (intent == null) return;

        Bundle extras = intent.getExtras();

        if (extras == null) return;

        // A value under "map" that is not a SerializableMap throws ClassCastException here.
        SerializableMap serializableMap = (SerializableMap) extras.get("map");

        if (serializableMap == null) return;

        pay(serializableMap.getMap());

    }

    private void pay(Map<String, Object> map) {
        HashMap<String, String> payParam = new HashMap<String, String>();
        // Each value is cast to String. A missing key gives null, and a value that is not a String
        // throws ClassCastException.
        payParam.put("money", (String) map.get("money"));
        payParam.put("product_name", (String) map.get("product_name"));
        payParam.put("product_desc", (String) map.get("product_desc"));
        payParam.put("app_order_id", (String) map.get("app_order_id"));

        ProductInfo productInfo = new ProductInfo(payParam);
        // The activity itself is the helper's context, so callbacks arrive while it is still open.
        PayHelper payHelper = new PayHelper(SubActivity.this);
        payHelper.startAliPay(productInfo, payListener);
    }

    // Result codes read by PBSdk.onActivityResult: 0 success, 1 fail, 2 cancel
    public PaymentResultListener payListener = new PaymentResultListener() {

        public void PaymentFail() {
            setResult(1);
            SubActivity.this.finish();
        }

        public void PaymentCancel() {
            setResult(2);
            SubActivity.this.finish();
        }

        // The callback arguments are dropped. Only the result code reaches PBSdk.
        public void PaymentSuccess(String arg0, int arg1, String arg2) {
            setResult(0);
            SubActivity.this.finish();
        }
    };

}
