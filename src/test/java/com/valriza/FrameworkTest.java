/*
 * Tests two framework paths: a payment whose arguments make the plugin throw, and reading config
 * values from an XML stream or from a missing file.
 */
package com.valriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FrameworkTest extends GameHarness {
    @Test
    public void aPaymentThatThrowsGivesTheGameAnExceptionFail() throws Exception {
        launch("EgameSdk", false, true);
        // payMode "x" is not a number. The send returns false, yet the game still gets a fail
        // whose reason starts with the EXCEPTION status and NumberFormatException.
        assertFalse(send("do_payment", "{\"itemCode\":\"001\",\"payMode\":\"x\"}"));
        assertEquals(1, lastCode());
        assertTrue(game.results.get(0).getReason().startsWith("EXCEPTION: java.lang.NumberFormatException"));
    }

    @Test
    public void testConfigIsReadFromItsXmlAndAMissingFileGivesNoValues() {
        launch("DebugSdk", false, true);
        String xml = "<config>\n <testMode>false</testMode>\n <newTestServer> http://127.0.0.1:1 </newTestServer>\n</config>";
        ConfigXmlParser parser = new ConfigXmlParser(game, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("false", parser.getTestMode());
        // The spaces around the element text are expected to be trimmed.
        assertEquals("http://127.0.0.1:1", parser.getNewTestServer());
        ConfigXmlParser missing = new ConfigXmlParser(game, "no_such_config.xml");
        assertNull(missing.getTestMode());
        assertNull(missing.getNewTestServer());
    }
}
