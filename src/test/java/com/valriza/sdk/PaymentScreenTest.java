/*
 * Drives the pay screens of several billing plugins through GameHarness: each test sends
 * do_payment or builds a dialog directly, presses labelled buttons, makes the radio answer the
 * outgoing SMS, and reads the codes the game receives (0 after a paid SMS or success answer, 1
 * after a failed send or fail answer, 2 after a cancel answer, dismissal or back press). shown,
 * text and screen read the dialogs Robolectric tracks as shown, and pay chains the steps of a
 * normal payment.
 */
package com.valriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ck.android.app.PayHelper;
import com.valriza.GameHarness;
import com.valriza.example.StartGame;
import com.valriza.gui.TinyPayDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

/** The plugins' pay screens: each button pressed, and the radio's SMS sent result. */
public class PaymentScreenTest extends GameHarness {
    /**
     * The SMS text the Mdo plugin must send for ITEM: YX, then the content_index, pay_code_index,
     * content_id, bussiness_index and channel of the map in
     * mdoPaymentDialogFromCallerPaysOrCancels, joined by commas.
     */
    private static final String MDO_BODY = "YX,01,001,000000000001,01,ch001";

    /** The last shown dialog of that type that is still showing; or null. */
    private static <T extends Dialog> T shown(Class<T> type) {
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Walks every dialog shown so far and keeps the last one of the type still showing, so
            // a dismissed earlier instance is skipped; null when none is.
            found = type.isInstance(d) && d.isShowing() ? type.cast(d) : found;
        }
        return found;
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the id is missing or the view is no TextView; the dialogs tested use ids 0 to
        // 2 for content name, item name and price.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** All texts on the showing dialogs, one a line. */
    private static String screen() {
        StringBuilder all = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The shown list can hold dismissed dialogs, so only showing ones are read; otherwise
            // old prompt texts would satisfy the contains checks.
            if (d.isShowing()) {
                all.append(StartGame.screen(d.getWindow().getDecorView()));
            }
        }
        return all.toString();
    }

    /** Pays on the showing pay screen; the radio answers with code; the alert's OK is pressed. */
    private TextSmsParams pay(int code) throws Exception {
        // Order matters: confirming sends the SMS, radio(code) answers it and returns what was
        // sent, and 确定 then closes the alert that follows.
        press("确认支付");
        TextSmsParams sms = radio(code);
        press("确定");
        return sms;
    }

    @Test
    public void pbSubActivityResultsGiveCodes012() throws Exception {
        launch("PBSdk", false, true);
        String[] answers = {"success", "fail", "cancel"};
        for (int code = 0; code < 3; code++) {
            // PayHelper answers success, fail and cancel in turn, which must map to codes 0, 1 and
            // 2.
            PayHelper.answer = answers[code];
            assertTrue(send("do_payment", ITEM));
            Intent started = shadowOf(game).getNextStartedActivity();
            assertEquals(SubActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getSerializableExtra("map") instanceof SerializableMap);
            // setup runs the activity through create and resume; with PayHelper's immediate answer
            // it has already finished, and its result code is then fed back to the game for the
            // started intent.
            SubActivity sub = Robolectric.buildActivity(SubActivity.class, started).setup().get();
            assertTrue(sub.isFinishing());
            shadowOf(game).receiveResult(started, shadowOf(sub).getResultCode(), null);
            StartGame.settle();
            assertEquals(code, lastCode());
        }
        assertTrue(send("do_payment", ITEM));
        Intent started = shadowOf(game).getNextStartedActivity();
        // Back while the payment is still open (a sub activity whose payment has not answered)
        SubActivity open = Robolectric.buildActivity(SubActivity.class, new Intent(game, SubActivity.class)).setup().get();
        open.onBackPressed();
        // The result goes back against the pending intent started above, so the game takes the
        // back press of the open sub activity as that payment's cancel, code 2.
        shadowOf(game).receiveResult(started, shadowOf(open).getResultCode(), null);
        StartGame.settle();
        assertEquals(2, lastCode());
        // Three answered payments plus the back press give four results.
        assertEquals(4, game.results.size());
    }

    @Test
    public void pbSelectPaymentButtonsCloseAndBack() throws Exception {
        launch("PBSdk", false, true);
        final List<Integer> clicked = new ArrayList<Integer>();
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                clicked.add(v.getId());
            }
        };
        PBSdk sdk = (PBSdk) game.api.getPlugin();
        PBSelectPayment dialog = new PBSelectPayment(game, listener, sdk);
        dialog.show();
        StartGame.settle();
        for (int id = 1; id <= 3; id++) {
            // Buttons with ids 1 to 3 only call the given listener, in order, and report no
            // result.
            assertTrue(dialog.findViewById(id).performClick());
        }
        assertEquals(Arrays.asList(1, 2, 3), clicked);
        assertTrue(game.results.isEmpty());

        View close = dialog.findViewById(100);
        // The close view acts on the up event only: a down alone adds no result, the up closes the
        // dialog with code 1.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(game.results.isEmpty());
        close.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        StartGame.settle();
        assertFalse(dialog.isShowing());
        assertEquals(1, lastCode());

        PBSelectPayment back = new PBSelectPayment(game, listener, sdk);
        back.show();
        StartGame.settle();
        // Back reports cancel already on key down; the up then leaves the dialog closed without a
        // third result.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StartGame.settle();
        assertEquals(2, lastCode());
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartGame.settle();
        assertFalse(back.isShowing());
        assertEquals(2, game.results.size());
    }

    @Test
    public void mdoPayDialogSendsSmsAndConfirmDialogReturns() throws Exception {
        launch("MdoSdk", false, true);
        assertTrue(send("do_payment", ITEM));
        assertTrue(screen(), screen().contains("购买Gold。信息费1.50元，需要发送1条短信，1.50元/条（不含通信费），是否支付？"));
        TextSmsParams sms = pay(Activity.RESULT_OK);
        assertEquals("10658899", sms.getDestinationAddress());
        assertEquals(MDO_BODY, sms.getText());
        assertEquals(0, lastCode());
        assertEquals(null, shown(MPayDialog.class));

        assertTrue(send("do_payment", ITEM));
        // A generic send failure from the radio gives code 1 with the same SMS text.
        assertEquals(MDO_BODY, pay(SmsManager.RESULT_ERROR_GENERIC_FAILURE).getText());
        assertEquals(1, lastCode());

        // ConfirmDialog's "返回" here; its "确定" in egameTinyPayDialog.
        assertTrue(send("do_payment", ITEM));
        press("取消");
        assertTrue(screen().contains("确定要取消支付吗？"));
        // 返回 only closes the cancel confirmation: the pay dialog stays and no third result
        // appears.
        press("返回");
        assertNotNull(shown(MPayDialog.class));
        assertFalse(screen().contains("确定要取消支付吗？"));
        assertEquals(2, game.results.size());
    }

    @Test
    public void mdoPaymentDialogFromCallerPaysOrCancels() throws Exception {
        launch("MdoSdk", false, true);
        Map<String, String> map = new HashMap<String, String>();
        String[] kv = {"content_name", "Example Game", "pay_number", "10658899", "content_index", "01",
                "pay_code_index", "001", "content_id", "000000000001", "bussiness_index", "01",
                "channel", "ch001", "itemName", "Gold", "itemPrice", "150"};
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        // The last argument, 2, comes back as the result's sdk type.
        MdoPaymentDialog dialog = MdoPaymentDialog.newInstance(game, map, 2);
        dialog.show();
        StartGame.settle();
        assertEquals("Example Game", text(dialog, 0));
        assertEquals("Gold", text(dialog, 1));
        assertEquals("150分", text(dialog, 2));
        TextSmsParams sms = pay(Activity.RESULT_OK);
        assertEquals("10658899", sms.getDestinationAddress());
        assertEquals(MDO_BODY, sms.getText());
        assertEquals(0, lastCode());
        assertEquals(2, game.results.get(0).getSdkType());
        assertFalse(dialog.isShowing());

        MdoPaymentDialog unpaid = MdoPaymentDialog.newInstance(game, map, 2);
        unpaid.show();
        StartGame.settle();
        unpaid.dismiss();
        StartGame.settle();
        assertEquals(2, lastCode());
        assertEquals(2, game.results.size());
    }

    @Test
    public void uniSmsPayDialogSendsSmsOrIsDismissed() throws Exception {
        launch("UniSmsSdk", false, true);
        assertTrue(send("do_payment", ITEM));
        UniPaySmsPaymentDialog dialog = shown(UniPaySmsPaymentDialog.class);
        assertEquals("Example Game", text(dialog, 0));
        assertEquals("Gold", text(dialog, 1));
        assertEquals("150分", text(dialog, 2));
        TextSmsParams sms = pay(Activity.RESULT_OK);
        assertEquals("10655198000", sms.getDestinationAddress());
        // The SMS text must equal PhoneUtils.getMsgString for these three arguments, so both sides
        // build it the same way.
        assertEquals(com.unicom.jni.sdk.PhoneUtils.getMsgString(game, "86001", "30000000000101", "ch001"),
                sms.getText());
        assertEquals(0, lastCode());
        assertFalse(dialog.isShowing());

        assertTrue(send("do_payment", ITEM));
        pay(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(1, lastCode());

        assertTrue(send("do_payment", ITEM));
        shown(UniPaySmsPaymentDialog.class).dismiss();
        StartGame.settle();
        assertEquals(2, lastCode());
        assertEquals(3, game.results.size());
    }

    @Test
    public void egameTinyPayDialogSendsSmsOrIsCancelled() throws Exception {
        launch("EgameTinySdk", false, true);
        assertTrue(send("do_payment", ITEM));
        String screen = screen();
        for (String line : new String[] {"内容名称: Example Game", "道具名称: Gold", "资费: 150分", "数量: 1"}) {
            assertTrue(screen, screen.contains(line));
        }
        EgameTinySdk sdk = (EgameTinySdk) game.api.getPlugin();
        TextSmsParams sms = pay(Activity.RESULT_OK);
        assertEquals("10659811", sdk.getSmsAddress());
        assertEquals(sdk.getSmsAddress(), sms.getDestinationAddress());
        // The plugin keeps the address and body it sent, and both must equal the SMS the radio
        // saw.
        assertEquals(sdk.getSmsBody(), sms.getText());
        assertEquals(0, lastCode());
        assertEquals(null, shown(TinyPayDialog.class));

        assertTrue(send("do_payment", ITEM));
        pay(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(1, lastCode());

        assertTrue(send("do_payment", ITEM));
        press("取消");
        // 取消 opens a confirmation whose 确定 closes the pay dialog with code 2.
        press("确定");
        assertEquals(null, shown(TinyPayDialog.class));
        assertEquals(2, lastCode());
        assertEquals(3, game.results.size());
    }

    @Test
    public void egameTinyPaysOnChannel0WithoutChannelFileAndFailsOnPayCodeError() throws Exception {
        launch("EgameTinySdk", false, true);
        EgameTinySdk sdk = (EgameTinySdk) game.api.getPlugin();
        // A context whose assets hold no egame_channel.txt
        final Resources none = new Resources(new AssetManager(), game.getResources().getDisplayMetrics(),
                game.getResources().getConfiguration());
        // Swapping the plugin's context makes its asset lookup run against the empty Resources
        // above; the payment then goes ahead with channelId 0.
        sdk.context = new ContextWrapper(game) {
            public Resources getResources() {
                return none;
            }
        };
        assertTrue(send("do_payment", ITEM));
        // The trailing space keeps a longer channel number such as 05 from passing.
        assertTrue(printed.toString().contains("alias=5001 channelId=0 "));
        assertNotNull(shown(TinyPayDialog.class));
        // The pay dialog opens but no result comes until it is answered.
        assertTrue(game.results.isEmpty());
        shown(TinyPayDialog.class).dismiss();

        // Item 009 has no alias, so the pay code lookup answers -202
        assertTrue(send("do_payment", ITEM.replace("001", "009")));
        assertEquals(null, shown(TinyPayDialog.class));
        assertEquals(1, lastCode());
        // The reason carries the error code from the pay code lookup's reply.
        assertEquals("-202", game.results.get(game.results.size() - 1).getReason());
    }
}
