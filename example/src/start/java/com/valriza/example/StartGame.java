package com.valriza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import server.PaymentServer;

/**
 * Starts the example game under Robolectric, as a launcher start: init_sdk, then the action,
 * then presses the named buttons in order. Robolectric plays the device: a 16-character Android
 * id, the network (-Dnetwork=off), the radio's SMS sent result (-Dsent=ok|fail) and the
 * activities that a plugin starts. Prints what shows on screen and all that reaches the game.
 * Run it as the README says: mvn -q test -Dtest=StartGame -Dplugin=... -Daction=... -Dargs=...
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    private static final String ANDROID_ID = "a1b2c3d4e5f60718";

    @Test
    public void start() throws Exception {
        // Device state is set before the game starts, so the plugin reads it from its first call.
        device(!"off".equals(System.getProperty("network")));

        // The extra is always put, so the file's reporting setting gives way: false unless
        // -Dreporting=true.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("reporting", Boolean.getBoolean("reporting"));
        if (System.getProperty("plugin") != null) {
            launch.putExtra("plugin", System.getProperty("plugin"));
        }
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        GameActivity game = controller.get();
        String action = System.getProperty("action", "do_payment");
        String args = System.getProperty("args", "{\"itemCode\":\"001\",\"payMode\":\"0\"}");
        // init_sdk always goes first with the same args; the action is sent again only when it is
        // something else.
        step(game, "init_sdk", "init_sdk -> " + game.send("init_sdk", args));
        if (!"init_sdk".equals(action)) {
            step(game, action, action + " -> " + game.send(action, args));
        }
        String press = System.getProperty("press", "");
        // Labels are comma-separated; an empty list presses nothing, where splitting "" would give
        // one empty label.
        for (String label : press.isEmpty() ? new String[0] : press.split(",")) {
            Button button = find(label);
            System.out.println("[start] press " + label + (button == null ? ": not on screen" : ""));
            if (button != null) {
                button.performClick();
                // Each press gets its own step, so the screen and device answer before the next
                // label is looked up.
                step(game, "press", null);
            }
        }
    }

    /** The phone's own state: its Android id, IMEI, operator and network; and the payment server. */
    public static void device(boolean network) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setImei("861234567890123");
        phone.setSimOperator("46000");
        if (!network) {
            // A null active network is what isActiveNetwork reads as off.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        PaymentServer.start(18789);
    }

    /** Lets the app and its background work run, plays the device, and prints the screen. */
    private void step(GameActivity game, String name, String what) throws Exception {
        if (what != null) {
            System.out.println("[start] " + what);
        }
        // Settling first lets background sending finish, so the SMS is there for the radio to
        // answer.
        settle();
        // Only -Dsent=fail makes the send fail; any other value, or none, is a success.
        radio("fail".equals(System.getProperty("sent")) ? SmsManager.RESULT_ERROR_GENERIC_FAILURE : Activity.RESULT_OK);
        // Only the next started activity is handled in a step.
        Intent started = shadowOf(game).getNextStartedActivity();
        if (started != null) {
            System.out.println("[start] activity started: " + started.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, started).setup().get();
            print(activity.getWindow().getDecorView(), "activity " + type.getSimpleName());
            // An activity that finished during setup has its result handed back to the game; one
            // still open is left as it is.
            if (activity.isFinishing()) {
                int code = shadowOf(activity).getResultCode();
                System.out.println("[start] " + type.getSimpleName() + " finished with result " + code);
                shadowOf(game).receiveResult(started, code, shadowOf(activity).getResultIntent());
                settle();
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                print(dialog.getWindow().getDecorView(), "dialog");
            }
        }
    }

    /** The radio answers the SMS just sent, if any, with that result code; returns it or null. */
    public static ShadowSmsManager.TextSmsParams radio(int resultCode) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        if (sent != null) {
            // Cleared so that a later step doesn't answer the same SMS again.
            sms.clearLastSentTextMessageParams();
            System.out.println("[radio] SMS to " + sent.getDestinationAddress() + ": " + sent.getText()
                    + (resultCode == Activity.RESULT_OK ? " (sent)" : " (not sent, result " + resultCode + ")"));
            // Delivers the result code to the sent intent that the sender gave, as the radio
            // would.
            sent.getSentIntent().send(resultCode);
            settle();
        }
        return sent;
    }

    /** Runs the main looper while background work (HTTP, SMS sending) goes on, about a second. */
    public static void settle() throws InterruptedException {
        // Twenty rounds of idle and a 50 ms sleep, about a second; the last idle runs what
        // background work posted during the final sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View root, String what) {
        System.out.println("[screen] " + what + ":");
        // Prefixes every non-empty line; the text ends with a newline, so nothing is left over
        // after it.
        System.out.print(screen(root).replaceAll("(?m)^(?=.)", "[screen]   "));
    }

    /** The texts shown under the view, one a line, each marked button or text. */
    public static String screen(View root) {
        StringBuilder all = new StringBuilder();
        walk(root, all);
        return all.toString();
    }

    private static void walk(View view, StringBuilder all) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button is a TextView, so it is checked first to label it.
            all.append(view instanceof Button ? "button: " : "text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    /** The shown button with that label on the showing dialogs, the latest first; or null. */
    public static Button find(String label) {
        Button found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                Button button = find(dialog.getWindow().getDecorView(), label);
                // Dialogs come in the order shown, so a later match replaces an earlier one.
                found = button != null ? button : found;
            }
        }
        return found;
    }

    private static Button find(View view, String label) {
        // The match is exact and case-sensitive; isShown also needs every ancestor visible.
        if (view instanceof Button && label.contentEquals(((Button) view).getText()) && view.isShown()) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = find(((ViewGroup) view).getChildAt(i), label);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
