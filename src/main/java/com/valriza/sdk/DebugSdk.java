package com.valriza.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DebugSdk extends CocosPlugin {

    private String orderId;
    private String item_name;
    private String item_price;
    private String item_number;

    private static final String DEBUG_PAY_CODE = "debug_pay_code";

    @Override
    public void initialize(CocosInterface ccInc) {
        super.initialize(ccInc);
        isDone = true;
    }

    /**
     * 格式化时间
     */
    private String formatTime()
    {
        // The pattern yields 14 digits, from year down to seconds, in the device's default time
        // zone.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private String getUniOrderID(Context context)
    {
        return api.getAndroidId() + formatTime();
    }


    public boolean execute(String action, CocosArgs args, Object callback) throws Exception {
        // A null args returns false before the action name is even checked.
        if (args == null) {
            return false;
        }

        if (action.equals("do_payment")) {
            // substring(20) keeps the characters after the first 20 of the Android id plus
            // timestamp. It throws StringIndexOutOfBoundsException if that combined string is
            // shorter than 20 characters.
            orderId = getUniOrderID(context).substring(20);

            Map<String, String> maps = getSdkItemInfo();
            item_name = maps.get("itemName");
            item_price = maps.get("itemPrice");
            item_number = maps.get("itemNumber");

            Map<String, String> map = new HashMap<String, String>();
            map.put(DEBUG_PAY_CODE, orderId);
            map.put("itemName", item_name);
            map.put("itemPrice", item_price);
            map.put("itemNumber", item_number);

            // Let the tester choose the payment outcome manually
            new AlertDialog.Builder(context)
                    .setTitle("Debug payment")
                    .setMessage("Select test action for '" + item_name + "'")
                    .setPositiveButton("Success", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Status 0 is passed without a reason string, unlike the fail branch.
                            PaymentResult result = new PaymentResult(sdkType, 0);
                            setResult(result);

                            Toast.makeText(context, result.getReason() + ". " + result,
                                    Toast.LENGTH_LONG).show();

                        }
                    })
                    .setNegativeButton("Fail", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Status 1 carries the explicit reason "Pay fail".
                            PaymentResult result = new PaymentResult(sdkType, 1, "Pay fail");
                            setResult(result);

                            Toast.makeText(context, result.getReason() + ". " + result,
                                    Toast.LENGTH_LONG).show();

                        }
                    })
                    .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Status 2 marks a tester cancel.
                            PaymentResult result = new PaymentResult(sdkType, 2);
                            setResult(result);

                            Toast.makeText(context, result.getReason() + ". " + result,
                                    Toast.LENGTH_LONG).show();

                        }
                    }).show();

            // True is returned once the dialog is shown, so the outcome reaches setResult later,
            // when a button is clicked.
            return true;
        }

        // Any action other than "do_payment" is reported as unhandled.
        return false;
    }

    /**
     * Returns the runtime class of this instance.
     */
    public Class getClazz() {
        return getClass();
    }
}
