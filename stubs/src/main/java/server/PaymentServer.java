// Stand-in for the payment server (orders, command pay, monthly and billing sync), which cannot be had here: prints each request and answers as described.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class PaymentServer {
    private static HttpServer server;
    private static final AtomicLong counter = new AtomicLong();
    private static final List<String> received = new ArrayList<String>();

    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/", PaymentServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "PaymentServer");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it,
            // so start from a daemon thread: the server then never keeps the JVM alive.
            Thread starter = new Thread(s::start, "PaymentServer-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException e) {
            throw new RuntimeException("PaymentServer could not start on port " + port, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("PaymentServer start interrupted", e);
        }
    }

    public static List<String> requests() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    public static void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    private static String nextId(String prefix) {
        return prefix + String.format("%012d", counter.incrementAndGet());
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = readBody(ex.getRequestBody());
        String line = method + " " + path + " " + body;
        System.out.println("[server] " + line);
        synchronized (received) {
            received.add(line);
        }

        int status = 200;
        String type = "application/json";
        String answer;
        if (!"POST".equals(method)) {
            status = 404;
            type = "text/plain";
            answer = "not found";
        } else if (path.equals("/pay/order")) {
            answer = "{\"orderId\":\"" + nextId("SV") + "\"}";
        } else if (path.equals("/command/1")) {
            answer = "{\"payid\":\"" + nextId("PAY") + "\"}";
        } else if (path.equals("/command/2")) {
            answer = "{\"payid\":1}";
        } else if (path.equals("/monthly/confirm")) {
            answer = "{\"result\":\"0\",\"message\":\"confirmed\"}";
        } else if (path.equals("/telecom/syn/billing") || path.equals("/gb/syn/billing")) {
            type = "text/plain";
            answer = "ok";
        } else {
            status = 404;
            type = "text/plain";
            answer = "not found";
        }

        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
