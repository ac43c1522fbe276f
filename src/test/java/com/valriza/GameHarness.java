package com.valriza;

import static org.junit.Assert.assertNotNull;
import android.content.Intent;
import android.widget.Button;

import com.valriza.example.GameActivity;
import com.valriza.example.StartGame;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** Starts the example game with a plugin, as the start does, and plays the user and the radio. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    /**
     * itemPrice is in hundredths, so UniSdk sends "150" as "1.5".
     */
    protected static final String ITEM = "{\"itemCode\":\"001\",\"payMode\":\"0\",\"itemName\":\"Gold\",\"itemPrice\":\"150\",\"itemNumber\":\"1\"}";
    protected GameActivity game;
    /** All that was printed during the test (the stand-ins print each call they get). */
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void tee() {
        stdout = System.out;
        // Every byte goes to both the real stdout and the buffer. Autoflush is on, so output is
        // not held back.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                stdout.write(b);
                printed.write(b);
            }
        }, true));
    }

    protected GameActivity launch(String plugin, boolean reporting, boolean network) {
        // The device network state is set before the activity is built, so the plugin sees it
        // during setup.
        StartGame.device(network);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("plugin", "com.valriza.sdk." + plugin).putExtra("reporting", reporting);
        // setup drives the activity through create, start and resume before the test continues.
        game = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        return game;
    }

    /** Sends the action and lets it run. */
    protected boolean send(String action, String args) throws Exception {
        boolean handled = game.send(action, args);
        // Queued work is run before returning, so results and dialogs are already in place when
        // the test asserts.
        StartGame.settle();
        return handled;
    }

    protected void press(String label) throws Exception {
        Button button = StartGame.find(label);
        assertNotNull("no button " + label, button);
        button.performClick();
        StartGame.settle();
    }

    /** The code of the last result that reached the game. */
    protected int lastCode() {
        // Throws IndexOutOfBoundsException if no result has reached the game yet.
        return game.results.get(game.results.size() - 1).getCode();
    }

    /** The SMS just sent, answered by the radio with that result code. */
    protected ShadowSmsManager.TextSmsParams radio(int resultCode) throws Exception {
        ShadowSmsManager.TextSmsParams sent = StartGame.radio(resultCode);
        assertNotNull("no SMS sent", sent);
        return sent;
    }

    @After
    public void unpaid() {
        // stdout is restored first, so later output goes only to the console.
        System.setOut(stdout);
        // These answers are static and outlive a test, so each is set back to its default here.
        com.ck.android.app.PayHelper.answer = "cancel";
        com.ck.android.app.InitHelper.answer = "success";
        cn.egame.terminal.paysdk.EgamePay.answer = "cancel";
        cn.cmgame.billing.api.GameInterface.answer = "cancel";
        cn.cmgame.billing.api.GameInterface.exitAnswer = "confirm";
        cn.cmgame.billing.api.GameInterface.musicEnabled = true;
        cn.play.dserv.CheckTool.answer = "confirm";
        com.umpay.huafubao.Huafubao.answer = "cancel";
        com.unicom.dcLoader.Utils.answer = "cancel";
        server.PaymentServer.clear();
    }
}
