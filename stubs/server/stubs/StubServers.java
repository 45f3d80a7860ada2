// Stand-in for the whole server side the app talks to: starts the MQTT broker (moquette, tcp://127.0.0.1:21883),
// the device cloud (CloudServer) and the account server (AccountServer), and holds the small HTTP helpers they share.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServers {
    public static final int BROKER_PORT = 21883;

    private static CloudServer cloud;
    private static AccountServer account;

    private StubServers() {
    }

    /** Starts broker, cloud and account server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (cloud != null) {
            return;
        }
        try {
            Properties p = new Properties();
            p.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
            p.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(BROKER_PORT));
            p.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
            p.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
            p.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
            p.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
            Server broker = new Server();
            broker.startServer(p);
            cloud = new CloudServer(broker);
            account = new AccountServer(cloud);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized CloudServer cloud() {
        return cloud;
    }

    public static synchronized AccountServer account() {
        return account;
    }

    public static void main(String[] args) {
        start();
        String qr = cloud.newDispenser();
        String mac = qr.substring(0, qr.indexOf('/'));
        System.out.println("cloud   http://127.0.0.1:" + CloudServer.PORT + "/cloud");
        System.out.println("account http://127.0.0.1:" + AccountServer.PORT + "/account");
        System.out.println("broker  tcp://127.0.0.1:" + BROKER_PORT);
        System.out.println("Dispenser QR text: " + qr);
        System.out.println("Report a drink of 200 ml by user 1 (add &time=<epoch ms> for another time):");
        System.out.println("  curl -X POST 'http://127.0.0.1:" + CloudServer.PORT + "/cloud/dispenser/drink?mac="
                + mac + "&user=1&ml=200'");
        // the HTTP and broker threads keep the JVM running
    }

    // ---- helpers shared by the two HTTP servers ----

    /** Answers a request: a JsonElement (JSON), a String (plain text) or a byte[] (jpeg). */
    interface Handler {
        Object handle(HttpExchange ex, String path, Map<String, String> query) throws Exception;
    }

    /** A failure with the HTTP status and the text for the screen. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static HttpServer serve(int port, String context, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(context, ex -> {
            int status = 200;
            Object out;
            try {
                out = handler.handle(ex, ex.getRequestURI().getPath().substring(context.length()), query(ex));
            } catch (Fail f) {
                status = f.status;
                out = message(f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                status = 400;
                out = message("请求错误");
            }
            byte[] body = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/jpeg"
                    : out instanceof JsonElement ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
                }
            }
        }
        return q;
    }

    static JsonObject json(HttpExchange ex) throws IOException {
        return new JsonParser().parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject();
    }

    /** A string member of a JSON body, null when missing or null. */
    static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }
}
