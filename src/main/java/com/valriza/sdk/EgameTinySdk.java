/*
 * Turns payment requests from the Cocos bridge into an order id and a payment code from
 * EgamePayExt. execute sends "do_payment" by payMode to payOffline, which makes an order id
 * locally, or to payOnline, which first posts order details through the PaymentManager and takes
 * the order id from the reply. Both paths end in pay. pay reads a channel id from an asset and
 * splits the returned code into an error code, an SMS number and a message body, then either fails
 * the payment or shows a pay dialog. The SMS number, message body and order id stay in fields for
 * the getters, so they reflect the latest pay call.
 */
package com.valriza.sdk;

import android.text.TextUtils;

import cn.egame.terminal.paysdk.ext.EgamePayExt;

import com.valriza.LogTag;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.payment.PaymentResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class EgameTinySdk extends CocosPlugin {

    /**
     * 别名
     */
    public static final String EGAME_ALIAS = "alias";

    /**
     * Set from tokens 1 and 2 of the payment code. They keep their previous values when a later
     * code has fewer tokens.
     */
    private String number;
    private String msgBody;
    /**
     * Overwritten by payOffline or payOnline before each pay call, so it always names the order
     * currently being paid.
     */
    private String orderId;

    @Override
    protected void initialize(CocosInterface cocosInterface) {
        super.initialize(cocosInterface);
    }

    /**
     * Only sets the inherited isDone flag; nothing is sent to the payment library here.
     */
    private void initSdk() {
        isDone = true;
    }

    public String getSmsAddress() {
        return number;
    }

    public String getSmsBody() {
        return msgBody;
    }

    @Override
    protected boolean execute(String action, CocosArgs args) throws Exception {
        // A null args means the action is not handled, so false is returned before the action is
        // even checked.
        if (args == null) {
            return false;
        }
        if (action.equals("do_payment")) {
            // A non-numeric payMode throws NumberFormatException out of execute. Unknown modes
            // fall to the default branch, so "5" pays offline just like "0".
            int payMode = Integer.valueOf(args.getString("payMode"));
            String cpParam = args.getString("cpParam");
            switch (payMode) {
                case 0:
                    payOffline(args);
                    break;
                case 1:
                    payOnline(args);
                    break;
                case 2: {
                    //有网络且CP参数不为空时走一网支付, 否则走弱网支付
                    if (ccInc.isActiveNetwork() && !TextUtils.isEmpty(cpParam)) {
                        payOnline(args);
                    } else {
                        payOffline(args);
                    }
                    break;
                }
                default:
                    payOffline(args);
                    break;
            }
            // True only means the request was dispatched; the payment outcome is reported
            // separately through the fail or dialog calls in pay.
            return true;
        } else if (action.equals("init_sdk")) {
            initSdk();
            return true;
        }
        return false;
    }

    public String getCustomOrderId() {
        return orderId;
    }

    private void pay(final CocosArgs args, final String cpOrderId) {
        try {
            // Stays 0 when the asset is missing or not a number. The error is only logged and
            // payment continues with channel 0.
            long egameChannelId = 0;
            InputStream input = null;
            try {
                input = context.getResources().getAssets().open("egame_channel.txt");
                String channelText = readText(input);
                // Surrounding whitespace is trimmed first, so an asset holding "12345\n" yields
                // 12345.
                egameChannelId = Long.valueOf(channelText.trim());
            } catch (Exception e) {
                LogTag.error("error: " + e);
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                }
            }

            String payCode = getSdkParam(EGAME_ALIAS);
            payCode = TextUtils.isEmpty(payCode) ? "" : payCode;
            String payInfo = EgamePayExt.getPayCode(context, payCode, egameChannelId, cpOrderId);
            LogTag.debug("alias: %s, egameChannel: %s, payInfo: %s", payCode, egameChannelId, payInfo);

            // StringTokenizer merges consecutive delimiters, so empty fields vanish and later
            // tokens shift. For example, "0;;text" gives the tokens "0" and "text", and "text"
            // lands in number.
            StringTokenizer tokenizer = new StringTokenizer(payInfo, ";");
            String[] info = new String[tokenizer.countTokens()];
            int index = 0;
            int errCode = 0;
            while (tokenizer.hasMoreTokens()) {
                info[index] = tokenizer.nextToken();
                if (index == 0) {
                    // A non-integer first token throws here, and the outer catch reports it as an
                    // EXCEPTION failure.
                    errCode = Integer.valueOf(info[index]);
                    if (errCode == -101) {
                        LogTag.warn(errCode + ": 没有计费文件或者计费文件格式错误");
                    } else if (errCode == -103) {
                        LogTag.warn(errCode + ": CPCODE错误");
                    } else if (errCode == -202) {
                        LogTag.warn(errCode + ": 道具别名错误");
                    } else if (errCode == -203) {
                        LogTag.warn(errCode + ": 渠道号错误");
                    } else if (errCode == -104) {
                        LogTag.warn(errCode + ": 没有SIM卡");
                    }
                } else if (index == 1) {
                    number = info[index];
                } else if (index == 2) {
                    msgBody = info[index];
                }
                index++;
            }
            LogTag.debug("errCode: %d, number: %s, msgBody: %s", errCode, number, msgBody);
            // On a non-zero code no dialog is shown and the payment fails with that code as its
            // reason. Tokens 1 and 2 are still stored in number and msgBody.
            if (errCode != 0) {
                setPayFail(String.valueOf(errCode));
                return;
            }

            // The dialog shows the app name plus the item name, price and count taken straight
            // from the caller's args.
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("contentName", ccInc.getAppInfo().getAppName());
            paramMap.put("itemName", args.getString("itemName"));
            paramMap.put("itemPrice", args.getString("itemPrice"));
            paramMap.put("itemNumber", args.getString("itemNumber"));
            showPayDialog(this, paramMap);
        } catch (Exception e) {
            // Any exception thrown inside pay, including the parse failures above, ends as an
            // EXCEPTION failure carrying the exception text.
            setPayFail(PaymentResult.Status.EXCEPTION, e.toString());
        }
    }

    private void payOffline(final CocosArgs args) throws Exception {
        orderId = generateWeakConnectionOrderId();
        pay(args, orderId);
    }

    /**
     * Builds the order request from app, user, device and item data. pay runs only from onSuccess,
     * after the server has returned an order id.
     */
    private void payOnline(final CocosArgs args) throws Exception {
        JSONObject jsonParams = new JSONObject();
        String itemId = args.getString("itemCode");
        putJsonDataSafed(jsonParams, "uid", ccInc.getUid());
        putJsonDataSafed(jsonParams, "appId", ccInc.getAppInfo().getAppId());
        putJsonDataSafed(jsonParams, "appVersion", ccInc.getAppInfo().getAppVersion());
        putJsonDataSafed(jsonParams, "appChannel", ccInc.getAppInfo().getAppChannel());
        putJsonDataSafed(jsonParams, "proxyChannel", ccInc.getItemMapper().getPaySDKChannel(itemId, getPluginType()));
        putJsonDataSafed(jsonParams, "itemCode", itemId);
        putJsonDataSafed(jsonParams, "payCode", getSdkParam(EGAME_ALIAS));
        putJsonDataSafed(jsonParams, "province", ccInc.getAppInfo().getProvince());
        putJsonDataSafed(jsonParams, "operator", ccInc.getOperator());
        putJsonDataSafed(jsonParams, "payType", getPluginType());                     //渠道代码
        putJsonDataSafed(jsonParams, "imei", ccInc.getTelephonyUtility().getTelephonyInfo().getImei());
        putJsonDataSafed(jsonParams, "extension", args.getString("cpParam"));
        ccInc.getPaymentManager().payOnline(itemId, jsonParams, new PaymentManager.PayOnlineListener() {
            @Override
            public void onSuccess(JSONObject jsonData) {
                // The order id is taken from the reply's "orderId" field and stored before pay
                // uses it.
                orderId = getJsonDataSafed(jsonData, "orderId");
                pay(args, orderId);
            }
        });
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes it with the platform default
     * charset. On an IOException it returns whatever was read up to that point.
     */
    private String readText(InputStream input) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read = 0;
        try {
            while ((read = input.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            baos.close();
            input.close();
        } catch (IOException e) {
            LogTag.error("readText(): " + e);
        }

        return baos.toString();
    }
}
