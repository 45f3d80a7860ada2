// Stand-in for the device cloud server (http://127.0.0.1:38899/cloud): keeps water dispensers in memory, answers
// query.do, setter.do, queryStatistics.do and queryHis.do, plays the dispensers through POST /cloud/dispenser,
// /cloud/dispenser/drink and /cloud/dispenser/online, and publishes every change on the broker, topic "Water/<MAC>".
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import io.moquette.broker.Server;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudServer {
    public static final int PORT = 38899;
    private static final long MIN30 = 30 * 60 * 1000L;
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final Pattern STATISTIC = Pattern.compile("User([1-4])_(30Min|Day)");
    private static final Gson GSON = new Gson();
    /** Data points of a dispenser; intKey = index + 1. */
    private static final List<String> KEYS = new ArrayList<>();

    static {
        for (String suffix : new String[] {"", "Day", "Vol"}) {
            for (int i = 1; i <= 4; i++) {
                KEYS.add("User" + i + suffix);
            }
        }
        KEYS.addAll(Arrays.asList("FilterA", "FilterB", "Online"));
    }

    /** One value of a data point. */
    private static final class Pt {
        final String key;
        final long time;
        final Object value;

        Pt(String key, long time, Object value) {
            this.key = key;
            this.time = time;
            this.value = value;
        }

        /** Point form of xzy.cloud.PointSerializer; a null String value is left out. */
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("key", key);
            o.addProperty("updateTime", time);
            o.addProperty("type", type(key));
            if (value != null) {
                o.add("value", GSON.toJsonTree(value));
            }
            return o;
        }
    }

    /** A dispenser: its 6-digit code and every value of every point, oldest first (by update time). */
    private static final class Dispenser {
        final String code;
        final Map<String, List<Pt>> history = new HashMap<>();

        Dispenser(String code) {
            this.code = code;
        }

        List<Pt> history(String key) {
            return history.computeIfAbsent(key, k -> new ArrayList<>());
        }

        Pt last(String key) {
            List<Pt> h = history(key);
            return h.isEmpty() ? null : h.get(h.size() - 1);
        }

        void add(Pt p) {
            List<Pt> h = history(p.key);
            int i = h.size();
            while (i > 0 && h.get(i - 1).time > p.time) {
                i--;
            }
            h.add(i, p);
        }
    }

    private final Server broker;
    private final Random random = new SecureRandom();
    private final Map<String, Dispenser> dispensers = new HashMap<>();

    CloudServer(Server broker) throws IOException {
        this.broker = broker;
        StubServers.serve(PORT, "/cloud", this::handle);
    }

    private static String type(String key) {
        return key.equals("Online") ? "Boolean" : key.matches("User[1-4]") ? "String" : "Integer";
    }

    private static JsonObject dataPoint(String key) {
        JsonObject o = new JsonObject();
        o.addProperty("stringKey", key);
        o.addProperty("intKey", KEYS.indexOf(key) + 1);
        o.addProperty("displayName", key);
        o.addProperty("dataType", type(key));
        o.addProperty("directionType", key.matches("User[1-4]") ? "Both" : "DeviceToServer");
        o.addProperty("storeType", key.endsWith("Vol") ? "Detail" : "Last");
        return o;
    }

    /** Makes a dispenser (Online, empty user slots, filters at 0) and returns its QR text "MAC/code". */
    public synchronized String newDispenser() {
        String mac;
        do {
            mac = String.format("%012X", random.nextLong() & 0xFFFFFFFFFFFFL);
        } while (dispensers.containsKey(mac));
        Dispenser d = new Dispenser(String.format("%06d", random.nextInt(1000000)));
        long now = System.currentTimeMillis();
        for (String key : KEYS) {
            if (key.endsWith("Vol")) {
                continue; // no drink yet
            }
            Object value = null;
            if (key.equals("Online")) {
                value = Boolean.TRUE;
            } else if (type(key).equals("Integer")) {
                value = 0;
            }
            d.add(new Pt(key, now, value));
        }
        dispensers.put(mac, d);
        return mac + "/" + d.code;
    }

    /** The dispenser reports a drink of ml by user slot 1..4 at timeMillis; publishes the changed points. */
    public synchronized void drink(String mac, int user, int ml, long timeMillis) {
        Dispenser d = device(mac);
        if (user < 1 || user > 4) {
            throw new StubServers.Fail(400, "用户编号错误");
        }
        long now = System.currentTimeMillis();
        Pt vol = new Pt("User" + user + "Vol", timeMillis, ml);
        int sum = 0;
        for (Pt p : d.history(vol.key)) {
            sum += isToday(p.time) ? (Integer) p.value : 0;
        }
        sum += isToday(timeMillis) ? ml : 0;
        Pt day = new Pt("User" + user + "Day", now, sum);
        Pt filterA = new Pt("FilterA", now, (Integer) d.last("FilterA").value + ml);
        Pt filterB = new Pt("FilterB", now, (Integer) d.last("FilterB").value + ml);
        record(mac, d, vol, day, filterA, filterB);
    }

    /** The dispenser goes on or off line; publishes its Online point. */
    public synchronized void setOnline(String mac, boolean online) {
        record(mac, device(mac), new Pt("Online", System.currentTimeMillis(), online));
    }

    private static boolean isToday(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now());
    }

    /** The dispenser's 6-digit code, null for an unknown MAC. */
    synchronized String codeOf(String mac) {
        Dispenser d = dispensers.get(mac);
        return d == null ? null : d.code;
    }

    /** A new filter was bound: FilterA and FilterB go back to 0. */
    synchronized void resetFilters(String mac) {
        long now = System.currentTimeMillis();
        record(mac, device(mac), new Pt("FilterA", now, 0), new Pt("FilterB", now, 0));
    }

    private Dispenser device(String mac) {
        Dispenser d = mac == null ? null : dispensers.get(mac);
        if (d == null) {
            throw new StubServers.Fail(404, "设备不存在");
        }
        return d;
    }

    /** Stores the new values and publishes them together. */
    private void record(String mac, Dispenser d, Pt... points) {
        JsonArray a = new JsonArray();
        for (Pt p : points) {
            d.add(p);
            a.add(p.json());
        }
        broker.internalPublish(MqttMessageBuilders.publish().topicName("Water/" + mac).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(a.toString().getBytes(UTF_8))).build(), "cloud");
    }

    private synchronized Object handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/query.do": {
                Dispenser d = device(q.get("deviceId"));
                JsonObject r = new JsonObject();
                JsonArray dataPoints = new JsonArray();
                JsonArray values = new JsonArray();
                for (String key : KEYS) {
                    dataPoints.add(dataPoint(key));
                    if (d.last(key) != null) {
                        values.add(d.last(key).json());
                    }
                }
                r.addProperty("deviceType", "Water");
                r.add("dataPoints", dataPoints);
                r.add("values", values);
                return r;
            }
            case "/setter.do": {
                JsonObject b = StubServers.json(ex);
                String mac = StubServers.str(b, "deviceId");
                Dispenser d = device(mac);
                String key = StubServers.str(b, "key");
                if (key == null || !key.matches("User[1-4]")) {
                    throw new StubServers.Fail(400, "数据点不可写");
                }
                // the writable points are all String points, so the value is stored as sent
                record(mac, d, new Pt(key, System.currentTimeMillis(), StubServers.str(b, "value")));
                return new JsonObject();
            }
            case "/queryStatistics.do":
                return statistics(device(q.get("deviceId")), q);
            case "/queryHis.do": {
                Dispenser d = device(q.get("deviceId"));
                String key = q.get("key");
                if (!KEYS.contains(key)) {
                    throw new StubServers.Fail(400, "数据点不存在");
                }
                List<Pt> h = d.history(key);
                int count = Integer.parseInt(q.get("count"));
                JsonArray points = new JsonArray();
                for (int i = h.size() - 1; i >= 0 && points.size() < count; i--) {
                    points.add(h.get(i).json());
                }
                JsonObject r = new JsonObject();
                r.add("dataPoint", dataPoint(key));
                r.add("points", points);
                return r;
            }
            case "/dispenser":
                return newDispenser();
            case "/dispenser/drink":
                drink(q.get("mac"), Integer.parseInt(q.get("user")), Integer.parseInt(q.get("ml")),
                        q.containsKey("time") ? Long.parseLong(q.get("time")) : System.currentTimeMillis());
                return new JsonObject();
            case "/dispenser/online":
                setOnline(q.get("mac"), Boolean.parseBoolean(q.get("online")));
                return new JsonObject();
            default:
                throw new StubServers.Fail(404, "接口不存在");
        }
    }

    /**
     * Sums of UserNVol per 30 minutes or per local day (a day's bucket is its date at 00:00 UTC), one per period,
     * 0 for a period without drinks, newest first from the current period back to that of the first drink; or only
     * the number of those periods.
     */
    private static JsonObject statistics(Dispenser d, Map<String, String> q) {
        String name = q.get("key");
        Matcher m = STATISTIC.matcher(name == null ? "" : name);
        if (!m.matches()) {
            throw new StubServers.Fail(400, "统计项不存在");
        }
        boolean perDay = m.group(2).equals("Day");
        JsonObject statistic = new JsonObject();
        statistic.addProperty("name", name);
        statistic.addProperty("dataPointKey", "User" + m.group(1) + "Vol");
        statistic.addProperty("statisticType", "Sum");
        statistic.addProperty("timeUnit", perDay ? "Day" : "Min");
        statistic.addProperty("period", perDay ? 1 : 30);
        long unit = perDay ? DAY : MIN30;
        // bucket start -> {sum, latest drink time}
        TreeMap<Long, long[]> buckets = new TreeMap<>();
        for (Pt p : d.history("User" + m.group(1) + "Vol")) {
            long[] b = buckets.computeIfAbsent(bucket(p.time, perDay, unit), k -> new long[2]);
            b[0] += (Integer) p.value;
            b[1] = Math.max(b[1], p.time);
        }
        long current = bucket(System.currentTimeMillis(), perDay, unit);
        long first = buckets.isEmpty() ? current + unit : buckets.firstKey();
        JsonObject r = new JsonObject();
        r.add("statistic", statistic);
        if ("Count".equals(q.get("queryType"))) {
            r.addProperty("count", Math.max(0, (current - first) / unit + 1));
            return r;
        }
        int count = Integer.parseInt(q.get("count"));
        JsonArray values = new JsonArray();
        for (long t = current; t >= first && values.size() < count; t -= unit) {
            // a period without drinks carries the time of the latest drink before it
            Map.Entry<Long, long[]> e = buckets.floorEntry(t);
            JsonObject v = new JsonObject();
            v.addProperty("value", (double) (e.getKey() == t ? e.getValue()[0] : 0));
            v.addProperty("time", t);
            v.addProperty("lastTime", e.getValue()[1]);
            values.add(v);
        }
        r.add("values", values);
        return r;
    }

    /** Start of the period of time: its half hour, or its local date at 00:00 UTC. */
    private static long bucket(long time, boolean perDay, long unit) {
        return Math.floorDiv(perDay ? time + TimeZone.getDefault().getOffset(time) : time, unit) * unit;
    }
}
