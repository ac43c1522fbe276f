/*
 * Loads the whole asset as UTF-8 and parses it once into a JSONObject, which is kept for the life
 * of this object. Only plugin and reporting are copied out, so the launch can override them. Every
 * other getter reads the JSON on each call, and text() gives null for a key that is absent or JSON
 * null. The plugin class name is also the key into pluginTypes, so changing it with setPlugin
 * changes getPluginType too.
 */
package com.valriza;

import android.content.Context;

import com.valriza.framework.CocosInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's payment settings, read from the asset valriza_config.json: the plugin class and
 * its type number, the reporting flag, the app's info, the SDK config groups and the items.
 */
public class ValriZaConfig implements CocosInterface.AppInfo, CocosInterface.ItemMapper {
    public static final String FILE_NAME = "valriza_config.json";

    private final JSONObject json;
    private String plugin;
    private boolean reporting;

    public ValriZaConfig(Context context) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(FILE_NAME)) {
            byte[] buffer = new byte[4096];
            // Reads 4096-byte chunks until read returns -1, then decodes all the bytes at once.
            for (int read; (read = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, read);
            }
        }
        json = new JSONObject(text.toString("UTF-8"));
        // A missing plugin key makes getString throw JSONException, which fails the constructor.
        plugin = json.getString("plugin");
        // optBoolean gives false when the key is absent.
        reporting = json.optBoolean("reporting");
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String pluginClass) {
        plugin = pluginClass;
    }

    /** The type number of the plugin class, as the settings' pluginTypes give it. */
    public int getPluginType() {
        // The type is looked up by the current class name: pluginTypes {"a.B": 3} with plugin
        // "a.B" gives 3, and a class not listed gives optInt's default of 0.
        return json.optJSONObject("pluginTypes").optInt(plugin);
    }

    public boolean inReporting() {
        return reporting;
    }

    public void setReporting(boolean reporting) {
        // GameActivity calls this with the launch intent's value, replacing the file's flag.
        this.reporting = reporting;
    }

    public String getSdkConfigParam(String config, String key) {
        // config names a group under sdkConfig; a missing group or key gives null.
        return text(json.optJSONObject("sdkConfig").optJSONObject(config), key);
    }

    /** A per-item param (pbname, alias, payCode, ...) of the item, or null. */
    public String getItemParam(String itemCode, String key) {
        JSONObject item = getItem(itemCode);
        // An item's params object holds per-item strings; an unknown item or a missing params
        // object gives null.
        return item == null ? null : text(item.optJSONObject("params"), key);
    }

    /** itemName, itemPrice (fen) and itemNumber of the item; empty when it is unknown. */
    public Map<String, String> getItemInfo(String itemCode) {
        Map<String, String> info = new HashMap<String, String>();
        JSONObject item = getItem(itemCode);
        if (item != null) {
            info.put("itemName", text(item, "name"));
            // Values are converted to text, so a price of 100 becomes "100".
            info.put("itemPrice", text(item, "price"));
            info.put("itemNumber", text(item, "number"));
        }
        return info;
    }

    private JSONObject getItem(String itemCode) {
        // itemCode is null until an action has carried one, and in that case every item lookup
        // gives null.
        return itemCode == null ? null : json.optJSONObject("items").optJSONObject(itemCode);
    }

    private static String text(JSONObject values, String key) {
        // isNull is true for both an absent key and JSON null, so those two cases are not told
        // apart. Otherwise optString converts numbers and booleans, so 100 becomes "100" and true
        // becomes "true".
        return values == null || values.isNull(key) ? null : values.optString(key);
    }

    private String app(String key) {
        return text(json.optJSONObject("app"), key);
    }

    public String getAppId() {
        return app("appId");
    }

    public String getAppVersion() {
        return app("appVersion");
    }

    public String getAppChannel() {
        return app("appChannel");
    }

    public String getProvince() {
        return app("province");
    }

    public String getAppName() {
        return app("appName");
    }

    public String getPaySDKChannel(String itemCode, int pluginType) {
        JSONObject item = getItem(itemCode);
        // This returns the item's proxyChannel, or null when the item or the key is absent.
        return item == null ? null : text(item, "proxyChannel");
    }
}
