/*
 * Checks that each debug dialog button, pressed once per payment, reaches the game as its own
 * code.
 */
package com.valriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valriza.GameHarness;

import org.junit.Test;

public class DebugSdkTest extends GameHarness {
    @Test
    public void debugDialogButtonsGiveTheGameCodes012() throws Exception {
        launch("DebugSdk", false, true);
        String[] buttons = {"Success", "Fail", "Cancel"};
        for (int code = 0; code < 3; code++) {
            assertTrue(send("do_payment", ITEM));
            // buttons[code] ties each label to its code: Success 0, Fail 1, Cancel 2.
            press(buttons[code]);
            assertEquals(code, lastCode());
        }
        assertEquals(3, game.results.size());
    }
}
