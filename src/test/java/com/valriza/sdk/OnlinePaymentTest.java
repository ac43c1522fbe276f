/*
 * Checks that billing plugins pay with an order id from the local PaymentServer when online and
 * with a locally made id otherwise, and that monthly payments and billing reports post the
 * expected fields. Each test launches a plugin through GameHarness, sends a payment, then reads
 * two traces: requests recorded by PaymentServer, through posted and await, and the key=value text
 * the vendor classes print, through printed. StartGame.settle runs in bounded loops because server
 * round trips finish only after queued work runs.
 */
package com.valriza.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;

import com.umpay.huafubao.Huafubao;
import com.valriza.GameHarness;
import com.valriza.ValriZaMonthCallback;
import com.valriza.example.StartGame;

import java.io.*;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;

import org.json.JSONObject;
import org.junit.*;

import server.PaymentServer;

public class OnlinePaymentTest extends GameHarness {
    private static final String UID = "a1b2c3d4e5f60718";

    /**
     * Turns ITEM's "payMode":"0" into the given mode and, unless cpParam is null, appends a
     * cpParam field; item("1", "cp-77") gives "payMode":"1","cpParam":"cp-77", while "" still adds
     * an empty cpParam.
     */
    private static String item(String payMode, String cpParam) {
        return ITEM.replace("\"payMode\":\"0\"", "\"payMode\":\"" + payMode + "\""
                + (cpParam == null ? "" : ",\"cpParam\":\"" + cpParam + "\""));
    }

    // the last key=value a vendor stand-in printed
    private String printed(String key) {
        // The value runs to a comma, brace or space, so a printed map {cpParams=SV1, toolsPrice=1}
        // gives SV1 for cpParams; cpParam does not match there, since = must follow the key at
        // once.
        Matcher m = Pattern.compile("\\b" + key + "=([^,}\\s]+)").matcher(printed.toString());
        String value = null;
        // Keeps the last match, so the newest print wins; null if nothing matched.
        while (m.find()) {
            value = m.group(1);
        }
        return value;
    }

    private static List<String> posted(String path) {
        List<String> bodies = new ArrayList<>();
        for (String line : PaymentServer.requests()) {
            if (line.startsWith("POST " + path)) {
                // Lines read "POST <path> <body>"; the path starts at index 5, so the first space
                // after it ends the path. Matching is by prefix, so "/command/" also takes
                // "/command/1".
                bodies.add(line.substring(line.indexOf(' ', 5) + 1));
            }
        }
        return bodies;
    }

    private static List<String> await(String path) throws Exception {
        // At most ten settles; exactly one POST is then required, so a duplicate request also
        // fails the test.
        for (int i = 0; i < 10 && posted(path).isEmpty(); i++) {
            StartGame.settle();
        }
        assertEquals("POST " + path + " in " + PaymentServer.requests(), 1, posted(path).size());
        return posted(path);
    }

    private int awaitCode() throws Exception {
        for (int i = 0; i < 10 && game.results.isEmpty(); i++) {
            StartGame.settle();
        }
        // Exactly one result is required, so this fits only tests with a single payment so far.
        assertEquals(1, game.results.size());
        return lastCode();
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            // The limit 2 keeps any = inside a value; a pair without = would throw.
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    @Test
    public void egameOnlineOrderPaysWithTheServersOrderId() throws Exception {
        EgamePay.answer = "success";
        launch("EgameSdk", false, true);
        assertTrue(send("do_payment", item("1", "cp-77")));
        // The cpParam reaches the server as extension, yet the plugin pays with an SV id of twelve
        // digits, which EgamePay prints as cpParams.
        JSONObject order = new JSONObject(await("/pay/order").get(0));
        String[][] expected = {{"uid", UID}, {"appId", "100001"}, {"itemCode", "001"}, {"payCode", "5001"},
                {"payType", "201"}, {"imei", "861234567890123"}, {"extension", "cp-77"}};
        for (String[] e : expected) {
            assertEquals(e[0], e[1], order.optString(e[0]));
        }
        assertEquals(0, awaitCode());
        String id = ((EgameSdk) game.api.getPlugin()).getCustomOrderId();
        assertTrue(id, id.matches("SV\\d{12}"));
        assertEquals(id, printed("cpParams"));
        assertEquals("1", printed("toolsPrice"));
    }

    @Test
    public void payMode2WithoutCpParamPaysOffline() throws Exception {
        GameInterface.answer = "success";
        launch("GbSdk", false, true);
        assertTrue(send("do_payment", item("2", null)));
        assertEquals(0, lastCode());
        String gb = printed("cpParam");
        assertTrue(gb, gb.matches("\\d{16}"));
        assertEquals(gb, ((GbSdk) game.api.getPlugin()).getCustomOrderId());
        launch("PBSdk", false, true);
        // An empty cpParam acts like a missing one: PBSdk starts an activity whose map holds a
        // 14-digit app_order_id.
        assertTrue(send("do_payment", item("2", "")));
        SerializableMap map = (SerializableMap) shadowOf(game).getNextStartedActivity().getSerializableExtra("map");
        String pb = (String) map.getMap().get("app_order_id");
        assertTrue(pb, pb.matches("\\d{14}"));
        // Settling first lets any late request arrive, so an empty list means no order was posted.
        StartGame.settle();
        assertEquals(List.of(), posted("/pay/order"));
    }

    @Test
    public void payMode2WithoutNetworkPaysOfflineDespiteCpParam() throws Exception {
        EgamePay.answer = "success";
        launch("EgameSdk", false, false);
        // With the last launch argument false, a cpParam does not force the online path: the
        // printed cpParams is 18 local digits.
        assertTrue(send("do_payment", item("2", "cp-77")));
        assertEquals(0, lastCode());
        assertTrue(printed("cpParams").matches("\\d{18}"));
        assertEquals("5001", printed("toolsAlias"));
        StartGame.settle();
        assertEquals(List.of(), posted("/pay/order"));
    }

    @Test
    public void hfPaysWithTheServersPayidOnline() throws Exception {
        Huafubao.answer = "success";
        launch("HfSdk", false, true);
        assertTrue(send("do_payment", ITEM));
        // uapinfo holds its own uid=...&appid= text, which the = limit in form keeps whole after
        // decoding.
        Map<String, String> command = form(await("/command/1").get(0));
        assertTrue(command.get("uapinfo"), command.get("uapinfo").startsWith("uid=" + UID + "&appid=100001"));
        assertEquals("001", new JSONObject(command.get("payinfo")).getString("itemCode"));
        assertEquals(0, awaitCode());
        assertTrue(printed("orderId"), printed("orderId").matches("PAY\\d{12}"));
    }

    @Test
    public void hfPaysWithALocalIdOffline() throws Exception {
        Huafubao.answer = "success";
        launch("HfSdk", false, false);
        assertTrue(send("do_payment", ITEM));
        assertEquals(0, lastCode());
        // Offline the order id is the uid followed by fourteen digits.
        assertTrue(printed("orderId"), printed("orderId").matches(UID + "\\d{14}"));
        StartGame.settle();
        assertEquals(List.of(), posted("/command/"));
    }

    @Test
    public void monthlyPaymentConfirmsAndRecordsTheStatus() throws Exception {
        GameInterface.answer = EgamePay.answer = "success";
        String desc = "{\"uid\":\"" + UID + "\",\"orderId\":\"MO42\",\"packageId\":\"1\",\"itemId\":\"001\","
                + "\"bossItemId\":\"B7\",\"confirmUrl\":\"http://127.0.0.1:18789/monthly/confirm\"}";
        for (String plugin : new String[] {"GbSdk", "EgameSdk"}) {
            launch(plugin, false, true);
            File status = new File(game.getExternalFilesDir(null), "order_status_file.xml");
            // Deleting the file first makes the exists check prove this payment wrote it.
            status.delete();
            List<String> got = new ArrayList<>();
            game.api.doMonthlyPayment("{\"payCode\":\"30000000000101\",\"price\":\"600\"}", "1", desc,
                    new ValriZaMonthCallback() {
                        public void paySuccess(String m) { got.add("paySuccess"); }
                        public void payFail(String m) { got.add("payFail " + m); }
                        public void payCancel(String m) { got.add("payCancel"); }
                    });
            JSONObject confirm = new JSONObject(await("/monthly/confirm").get(0));
            assertEquals(plugin, List.of("paySuccess"), got);
            for (String key : new String[] {"uid", "orderId", "packageId", "itemId", "bossItemId"}) {
                assertEquals(key, new JSONObject(desc).getString(key), confirm.getString(key));
            }
            assertTrue(plugin, status.exists());
            assertEquals("MO42", printed(plugin.equals("GbSdk") ? "cpParam" : "cpParams"));
            // Clearing recorded requests lets await see exactly one confirm for the next plugin.
            PaymentServer.clear();
        }
        // Read after the loop, so this is EgameSdk's print: price 600 in the pay info shows as
        // toolsPrice 6.
        assertEquals("6", printed("toolsPrice"));
    }

    @Test
    public void reportingPostsBillingSyncWithTheOrderId() throws Exception {
        GameInterface.answer = EgamePay.answer = "success";
        launch("GbSdk", true, true);
        assertTrue(send("do_payment", item("1", "cp-77")));
        String xml = await("/gb/syn/billing").get(0);
        assertEquals(0, lastCode());
        String gb = ((GbSdk) game.api.getPlugin()).getCustomOrderId();
        assertTrue(gb, gb.matches("SV\\d{12}"));
        assertTrue(xml, xml.contains("<cpparam>" + gb + "</cpparam>"));
        launch("EgameSdk", true, true);
        assertTrue(send("do_payment", ITEM));
        Map<String, String> sync = form(await("/telecom/syn/billing").get(0));
        String id = ((EgameSdk) game.api.getPlugin()).getCustomOrderId();
        assertEquals(id, sync.get("cp_order_id"));
        assertEquals("20130619144435", sync.get("order_time"));
        // The sign is the MD5 of order id, "00000000", order_time, "check" and the sign key,
        // joined in that order as UTF-8.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest((id + "00000000" + "20130619144435" + "check" + "YOUR_BILLING_SIGN_KEY").getBytes(StandardCharsets.UTF_8));
        assertTrue(sync.get("sign"), sync.get("sign").matches("[0-9a-f]{32}"));
        // BigInteger with signum 1 reads the digest as unsigned and %032x zero-pads it, so leading
        // zero bytes still match.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sync.get("sign"));
    }
}
