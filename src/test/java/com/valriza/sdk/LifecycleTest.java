/*
 * Drives each payment plugin through the game's api and action messages. Outcomes are checked by
 * what reached the game (results, messages, finishing state), by what the monthly callback
 * collected, and by how often each vendor call was printed. Vendor answers are set through static
 * answer fields before each action, and GameHarness resets them after every test. A test either
 * launches as a launcher start through GameHarness, or opens as an ordinary start that keeps the
 * ActivityController for pause and resume.
 */
package com.valriza.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import cn.cmgame.billing.api.GameInterface;
import cn.cmgame.billing.api.GameOpenActivity;
import cn.egame.terminal.paysdk.EgamePay;
import cn.play.dserv.CheckTool;
import com.ck.android.app.InitHelper;
import com.umpay.huafubao.Huafubao;
import com.unicom.dcLoader.Utils;
import com.valriza.GameHarness;
import com.valriza.ValriZaMonthCallback;
import com.valriza.example.GameActivity;
import com.valriza.example.StartGame;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/** init, exit, splash, sound, more apps, about, lifecycle, monthly and vendor results, through ValriZaApi. */
public class LifecycleTest extends GameHarness {
    /**
     * Monthly description passed with every monthly payment; its orderId M1 shows up as cpParam in
     * the billing calls checked below.
     */
    private static final String DESC = "{\"uid\":\"u1\",\"orderId\":\"M1\",\"packageId\":\"pk1\",\"itemId\":\"i1\","
            + "\"bossItemId\":\"b1\",\"confirmUrl\":\"http://127.0.0.1:18789/monthly/confirm\"}";
    /**
     * Each monthly callback appends "outcome:message", so a test can compare the whole order of
     * outcomes at once.
     */
    private final List<String> month = new ArrayList<String>();
    private final ValriZaMonthCallback monthly = new ValriZaMonthCallback() {
        public void paySuccess(String m) { month.add("success:" + m); }
        public void payFail(String m) { month.add("fail:" + m); }
        public void payCancel(String m) { month.add("cancel:" + m); }
    };
    /**
     * One-element array that the callback passed in exit() sets to true.
     */
    private final boolean[] exited = {false};
    /**
     * Set only by open; tests that use launch leave it null.
     */
    private ActivityController<GameActivity> controller;

    /** How often the stand-in printed that call. */
    private int calls(String call) {
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces:
        // "a[stub] Xb[stub] X" splits into 3 pieces, a count of 2. Pattern.quote keeps the
        // brackets from being read as a regex class. It counts prefix matches, so
        // "GameInterface.doBilling" counts every billing line, whatever follows it.
        return printed.toString().split(java.util.regex.Pattern.quote("[stub] " + call), -1).length - 1;
    }

    /** Starts the game as an ordinary (not launcher) start, keeping its controller. */
    private GameActivity open(String plugin, boolean reporting) {
        StartGame.device(true);
        // Unlike launch, this intent has no MAIN action or LAUNCHER category, and the network flag
        // is fixed on.
        controller = Robolectric.buildActivity(GameActivity.class, new Intent()
                .putExtra("plugin", "com.valriza.sdk." + plugin).putExtra("reporting", reporting)).setup();
        return game = controller.get();
    }

    private void exit() throws Exception {
        // The tests expect this callback to run only when the exit goes through.
        game.api.exit(() -> exited[0] = true);
        StartGame.settle();
    }

    /** Pays ITEM three times with the vendor answering success, fail, cancel: codes 0, 1, 2. */
    private void payEach(Consumer<String> answer) throws Exception {
        String[] answers = {"success", "fail", "cancel"};
        for (int code = 0; code < 3; code++) {
            // Set before each send, so that payment sees this round's answer.
            answer.accept(answers[code]);
            assertTrue(send("do_payment", ITEM));
            // The answer word doubles as the assertion message, so a failure names its round.
            assertEquals(answers[code], code, lastCode());
        }
        // Three results in total show that each payment reported exactly once.
        assertEquals(3, game.results.size());
    }

    private void month(String buyParams, String params) throws Exception {
        game.api.doMonthlyPayment(buyParams, params, DESC, monthly);
        StartGame.settle();
    }

    @Test
    public void PBSdkInitRetriesAfterFailAndStopsOnceDone() throws Exception {
        launch("PBSdk", false, true);
        InitHelper.answer = "fail";
        // A failed init still returns true from send; only the call count shows whether init ran.
        assertTrue(send("init_sdk", "{}"));
        assertEquals(1, calls("InitHelper.initSDK"));
        InitHelper.answer = "success";
        assertTrue(send("init_sdk", "{}"));
        assertEquals("not done after the fail: init runs again", 2, calls("InitHelper.initSDK"));
        assertTrue(send("init_sdk", "{}"));
        assertEquals("done after the success: init skipped", 2, calls("InitHelper.initSDK"));
    }

    @Test
    public void EgameSdkInitReportsActionSuccess() throws Exception {
        launch("EgameSdk", false, true);
        assertTrue(send("init_sdk", "{}"));
        assertEquals(1, calls("EgamePay.init"));
        assertTrue(game.messages.contains("actionSuccess:init_sdk"));
    }

    @Test
    public void EgameSdkExitOutsideReportingFinishesAndCallsOnExit() throws Exception {
        launch("EgameSdk", false, true);
        exit();
        assertTrue(game.isFinishing());
        assertTrue(exited[0]);
        // Outside reporting, the exit makes no vendor exit call, so its count stays 0.
        assertEquals(0, calls("CheckTool.exit"));
    }

    @Test
    public void EgameSdkExitInReportingAsksCheckToolCancelThenConfirm() throws Exception {
        launch("EgameSdk", true, true);
        // Cancel first: the game must neither finish nor call back. Then confirm on the same
        // activity finishes it, and the vendor exit is called for both.
        CheckTool.answer = "cancel";
        exit();
        assertFalse(game.isFinishing());
        assertFalse(exited[0]);
        CheckTool.answer = "confirm";
        exit();
        assertTrue(game.isFinishing());
        assertTrue(exited[0]);
        assertEquals(2, calls("CheckTool.exit"));
    }

    @Test
    public void EgameSdkSplashInReportingSendsTheBitmap() throws Exception {
        launch("EgameSdk", true, true);
        assertEquals("splashscreen", game.api.sendMessage("splashscreen", "show"));
        assertEquals(1, game.messages.size());
        String message = game.messages.get(0);
        // Ruling out "null" first gives a clearer failure when no bitmap was made; startsWith then
        // matches Bitmap's default toString.
        assertNotEquals("showsplashscreen:null", message);
        assertTrue(message, message.startsWith("showsplashscreen:android.graphics.Bitmap@"));
    }

    @Test
    public void EgameSdkSplashOutsideReportingSendsNothing() throws Exception {
        launch("EgameSdk", false, true);
        // Outside reporting, sendMessage returns null instead of the action name.
        assertNull(game.api.sendMessage("splashscreen", "show"));
        assertTrue(game.messages.isEmpty());
    }

    @Test
    public void EgameSdkMoreAppsOpensCheckToolMore() throws Exception {
        launch("EgameSdk", false, true);
        game.api.moreApps();
        StartGame.settle();
        assertEquals(1, calls("CheckTool.more"));
    }

    @Test
    public void EgameSdkShowAboutShowsDisclaimerDialog() throws Exception {
        launch("EgameSdk", false, true);
        ((EgameSdk) game.api.getPlugin()).showAbout("text");
        StartGame.settle();
        // The latest AlertDialog built during this test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("免责声明", shadowOf(dialog).getTitle().toString());
        assertEquals("text", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void EgameSdkPauseAndResumeReachEgameAgent() throws Exception {
        open("EgameSdk", false);
        // setup has already run onResume once, so the count starts at 1, and one pause-resume
        // cycle brings it to 2.
        assertEquals(1, calls("EgameAgent.onResume"));
        controller.pause();
        assertEquals(1, calls("EgameAgent.onPause"));
        controller.resume();
        assertEquals(2, calls("EgameAgent.onResume"));
    }

    @Test
    public void EgameSdkQueryMonthlyIsZero() throws Exception {
        launch("EgameSdk", false, true);
        assertEquals(0, game.api.queryMonthly("5001"));
    }

    @Test
    public void EgameSdkMonthlyPaysThePriceOfTheBuyParamsAndReportsToCallback() throws Exception {
        launch("EgameSdk", false, true);
        for (String answer : new String[] {"success", "fail", "cancel"}) {
            EgamePay.answer = answer;
            // The price 600 in the buy params must appear in the pay call as toolsPrice=6; the
            // loop pays once per answer.
            month("{\"alias\":\"5002\",\"price\":\"600\"}", "pk1");
        }
        assertEquals(3, calls("EgamePay.pay(...)"));
        // The regex needs a comma or a closing brace after the 6, so toolsPrice=60 or 600 would
        // not count.
        assertEquals(3, printed.toString().split("toolsPrice=6[,}]", -1).length - 1);
        // A fail carries the vendor code -207 and its message after "fail"; success and cancel
        // carry only the answer word.
        assertEquals(List.of("success:success", "fail:-207:计费短信发送失败", "cancel:cancel"), month);
        // Without a price, the buy params throw JSONException before any pay call. The count stays
        // 3, and the fourth callback entry is a fail.
        month("{\"alias\":\"5002\"}", "pk1");
        assertEquals(3, calls("EgamePay.pay(...)"));
        assertTrue(month.get(3), month.get(3).startsWith("fail:org.json.JSONException"));
    }

    @Test
    public void EgameSdkPayOfflineGivesCodes012() throws Exception {
        launch("EgameSdk", false, true);
        payEach(a -> EgamePay.answer = a);
        // Every offline payment is expected to use alias 5001.
        assertEquals(3, printed.toString().split("toolsAlias=5001", -1).length - 1);
    }

    @Test
    public void GbSdkInitializesAppOnlyOnce() throws Exception {
        launch("GbSdk", false, true);
        assertTrue(send("init_sdk", "{}"));
        assertTrue(send("init_sdk", "{}"));
        // Two init actions make one initializeApp call and one action reply: the second init
        // reports nothing.
        assertEquals(1, calls("GameInterface.initializeApp"));
        assertEquals(List.of("actionSuccess:init_sdk"), game.messages);
    }

    @Test
    public void GbSdkExitInReportingAsksGameInterfaceCancelThenConfirm() throws Exception {
        open("GbSdk", true);
        GameInterface.exitAnswer = "cancel";
        exit();
        assertFalse(game.isFinishing());
        assertFalse(exited[0]);
        GameInterface.exitAnswer = "confirm";
        exit();
        assertTrue(game.isFinishing());
        assertTrue(exited[0]);
        assertEquals(2, calls("GameInterface.exit"));
    }

    @Test
    public void GbSdkSplashAtLauncherStartOpensGameOpenActivityAndFinishes() throws Exception {
        launch("GbSdk", true, true);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(GameOpenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void GbSdkSoundInReportingFollowsVendorMusicFlag() throws Exception {
        open("GbSdk", true);
        GameInterface.musicEnabled = false;
        // In reporting, the sound flag is read from the vendor once. Outside reporting it is on
        // without asking, as the next test shows.
        assertFalse(game.api.isSoundOn());
        assertEquals(1, calls("GameInterface.isMusicEnabled"));
    }

    @Test
    public void GbSdkSoundOutsideReportingIsOn() throws Exception {
        launch("GbSdk", false, true);
        GameInterface.musicEnabled = false;
        assertTrue(game.api.isSoundOn());
        assertEquals(0, calls("GameInterface.isMusicEnabled"));
    }

    @Test
    public void GbSdkMoreAppsOpensViewMoreGames() throws Exception {
        launch("GbSdk", false, true);
        game.api.moreApps();
        assertEquals(1, calls("GameInterface.viewMoreGames"));
    }

    @Test
    public void GbSdkQueryMonthlyZeroAfterMonthlySuccessOnBothPathsOneForUnknown() throws Exception {
        launch("GbSdk", false, true);
        GameInterface.answer = "success";
        // params "0" and "1" choose the two billing paths, told apart by their printed argument
        // names: useSimType/repeatType versus isUseSim/isRepeated.
        month("{\"payCode\":\"LT-P0\"}", "0");
        month("{\"payCode\":\"LT-P1\"}", "1");
        assertEquals(1, calls("GameInterface.doBilling(...) useSimType=2 repeatType=4 billingIndex=LT-P0 cpParam=M1"));
        assertEquals(1, calls("GameInterface.doBilling(...) isUseSim=true isRepeated=true billingIndex=LT-P1 cpParam=M1"));
        assertEquals(List.of("success:success", "success:success"), month);
        // queryMonthly returns 0 for a pay code paid successfully and 1 for a code never paid.
        // Failed and cancelled codes also return 1, as the next test checks.
        assertEquals(0, game.api.queryMonthly("LT-P0"));
        assertEquals(0, game.api.queryMonthly("LT-P1"));
        assertEquals(1, game.api.queryMonthly("LT-UNKNOWN"));
    }

    @Test
    public void GbSdkMonthlyFailAndCancelReachCallbackOnBothPaths() throws Exception {
        launch("GbSdk", false, true);
        for (String params : new String[] {"0", "1"}) {
            for (String answer : new String[] {"fail", "cancel"}) {
                GameInterface.answer = answer;
                month("{\"payCode\":\"LT-F" + params + "\"}", params);
            }
        }
        assertEquals(List.of("fail:fail", "cancel:cancel", "fail:fail", "cancel:cancel"), month);
        assertEquals(1, game.api.queryMonthly("LT-F0"));
        assertEquals(1, game.api.queryMonthly("LT-F1"));
    }

    @Test
    public void GbSdkMonthlyWithBadParamsFailsThroughCallback() throws Exception {
        launch("GbSdk", false, true);
        // params "monthly" is not a number, so the plugin fails before any billing call and the
        // callback gets a NumberFormatException.
        month("{\"payCode\":\"LT-X\"}", "monthly");
        assertEquals(0, calls("GameInterface.doBilling"));
        assertEquals(1, month.size());
        assertTrue(month.get(0), month.get(0).startsWith("fail:java.lang.NumberFormatException"));
    }

    @Test
    public void GbSdkPayOfflineGivesCodes012() throws Exception {
        launch("GbSdk", false, true);
        payEach(a -> GameInterface.answer = a);
        // The trailing space ends the billing index, so a longer index that starts with these
        // digits is not counted.
        assertEquals(3, printed.toString().split("billingIndex=30000000000101 ", -1).length - 1);
    }

    @Test
    public void HfSdkHuafubaoOfflineGivesCodes012() throws Exception {
        // Network is off for this plugin. The second result, the fail, must carry the reason "pay
        // failed".
        launch("HfSdk", false, false);
        payEach(a -> Huafubao.answer = a);
        assertEquals(3, calls("Huafubao.setRequest"));
        assertEquals("pay failed", game.results.get(1).getReason());
    }

    @Test
    public void UniSdkPaysOneAndAHalfYuanForItem001AndGivesCodes012() throws Exception {
        launch("UniSdk", false, true);
        payEach(a -> Utils.answer = a);
        // Item 001 must go out with price 1.5, single mode, its name and its code. The escaped dot
        // stays literal, and the leading space makes price match only as a whole key.
        assertEquals(3, printed.toString().split(" price=1\\.5 vacMode=single itemName=Gold vacCode=900001", -1).length - 1);
    }
}
