/*
 * Gathers the text of each element into a map keyed by the element's name, ignoring how the
 * elements are nested. Any element anywhere with non-whitespace text becomes a value, and a later
 * element of the same name replaces an earlier one. The stream constructor does all the parsing;
 * the file constructor only opens the file and delegates. A parse error is logged and keeps
 * whatever values were gathered before it.
 */
package com.valriza;

import android.app.Activity;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads test_config.xml: {@code <config><testMode>true</testMode>
 * <newTestServer>http://host:port</newTestServer></config>}. A file that can't be read gives
 * no values.
 */
public class ConfigXmlParser {
    private final Map<String, String> values = new HashMap<String, String>();

    public ConfigXmlParser(Activity activity, InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // tag holds the element just opened, so the next text event is stored under
                    // that name.
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null && !parser.isWhitespace()) {
                    // Whitespace-only text is skipped and the rest is trimmed, so <testMode> true
                    // </testMode> stores testMode = "true".
                    values.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    // Resetting on every end tag means text after a closing tag is not stored
                    // under the closed element's name.
                    tag = null;
                }
            }
            in.close();
        } catch (Exception e) {
            LogTag.error("ConfigXmlParser: " + e);
        }
    }

    /** Reads the file of that name from the app's files folder. */
    public ConfigXmlParser(Activity activity, String fileName) {
        this(activity, open(new File(activity.getFilesDir(), fileName)));
    }

    private static InputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (Exception e) {
            // A missing or unreadable file yields a null stream, which the stream constructor then
            // tries to parse.
            return null;
        }
    }

    public String getTestMode() {
        // This is null when the element is absent, and Boolean.parseBoolean in CocosHttpClient
        // reads null as false.
        return values.get("testMode");
    }

    public String getNewTestServer() {
        return values.get("newTestServer");
    }
}
