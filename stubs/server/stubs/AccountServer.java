// Stand-in for the account server (http://127.0.0.1:38900/account): accounts, sessions, text-message codes (printed
// to System.out instead of sent), device and filter binding (checked against the CloudServer) and user images.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static stubs.StubServers.str;

public class AccountServer {
    public static final int PORT = 38900;
    private static final String BASE = "http://127.0.0.1:" + PORT + "/account";

    private static final class Account {
        final String userId;
        String password;
        final List<String[]> devices = new ArrayList<>(); // {MAC, Name}, first = most recently bound

        Account(String userId) {
            this.userId = userId;
        }

        int indexOf(String mac) {
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i)[0].equals(mac)) {
                    return i;
                }
            }
            return -1;
        }
    }

    private final CloudServer cloud;
    private final Random random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>(); // by mobile, "qq:<openid>" or "wx:<code>"
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();    // "<mobile>/register|reset" -> last code sent
    private final Map<String, String> pendingCodes = new HashMap<>(); // same keys, codes not used up yet
    private final Map<String, byte[]> images = new HashMap<>();       // "<MAC>/<user>" -> jpeg
    private int imageVersion;

    AccountServer(CloudServer cloud) throws IOException {
        this.cloud = cloud;
        StubServers.serve(PORT, "/account", this::handle);
    }

    /** The code last "texted" to mobile for registering (reset false) or resetting the password (reset true). */
    public synchronized String lastCode(String mobile, boolean reset) {
        return sentCodes.get(codeKey(mobile, reset));
    }

    private static String codeKey(String mobile, boolean reset) {
        return mobile + (reset ? "/reset" : "/register");
    }

    private void checkCode(String mobile, boolean reset, String code, boolean useUp) {
        String key = codeKey(mobile, reset);
        if (code == null || !code.equals(pendingCodes.get(key))) {
            throw new StubServers.Fail(400, "验证码错误");
        }
        if (useUp) {
            pendingCodes.remove(key);
        }
    }

    private Account account(String name) {
        return accounts.computeIfAbsent(name, Account::new);
    }

    /** The account of a QQ openid or a WeChat code; a refused sign-in brings neither. */
    private Account authorized(String prefix, String id) {
        if (id == null || id.isEmpty()) {
            throw new StubServers.Fail(400, "授权失败，请重新登录");
        }
        return account(prefix + id);
    }

    private Account session(String sessionId) {
        Account a = sessionId == null ? null : sessions.get(sessionId);
        if (a == null) {
            throw new StubServers.Fail(400, "登录已失效");
        }
        return a;
    }

    private static JsonObject device(String[] d) {
        JsonObject o = new JsonObject();
        o.addProperty("MAC", d[0]);
        o.addProperty("Name", d[1]);
        return o;
    }

    /** Opens a new session for the account: SessionInfo. */
    private JsonObject login(Account a) {
        String sessionId = String.format("%016x", random.nextLong());
        sessions.put(sessionId, a);
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", sessionId);
        o.addProperty("userId", a.userId);
        JsonArray devices = new JsonArray();
        for (String[] d : a.devices) {
            devices.add(device(d));
        }
        o.add("devices", devices);
        return o;
    }

    private synchronized Object handle(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/image/")) {
            byte[] jpeg = images.get(path.substring("/image/".length()));
            if (jpeg == null) {
                throw new StubServers.Fail(404, "图片不存在");
            }
            return jpeg;
        }
        if (path.equals("/image")) {
            session(q.get("sessionId"));
            String key = q.get("mac") + "/" + q.get("user");
            images.put(key, ex.getRequestBody().readAllBytes());
            JsonObject r = new JsonObject();
            r.addProperty("url", BASE + "/image/" + key + "?v=" + (++imageVersion));
            return r;
        }
        JsonObject b = StubServers.json(ex);
        String mobile = str(b, "mobile");
        boolean reset = b.has("reset") && b.get("reset").getAsBoolean();
        switch (path) {
            case "/login": {
                Account a = mobile == null ? null : accounts.get(mobile);
                if (a == null || a.password == null || !a.password.equals(str(b, "password"))) {
                    throw new StubServers.Fail(400, "手机号或密码错误");
                }
                return login(a);
            }
            case "/loginByQQ":
                return login(authorized("qq:", str(b, "openid")));
            case "/loginByWX":
                return login(authorized("wx:", str(b, "code")));
            case "/verifyCode": {
                if (!reset && accounts.containsKey(mobile)) {
                    throw new StubServers.Fail(400, "该手机号已注册");
                }
                if (reset && !accounts.containsKey(mobile)) {
                    throw new StubServers.Fail(400, "该手机号未注册");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                sentCodes.put(codeKey(mobile, reset), code);
                pendingCodes.put(codeKey(mobile, reset), code);
                System.out.println("SMS to " + mobile + " (" + (reset ? "reset" : "register") + "): " + code);
                return new JsonObject();
            }
            case "/checkVerifyCode":
                checkCode(mobile, reset, str(b, "code"), false);
                return new JsonObject();
            case "/register": {
                if (accounts.containsKey(mobile)) {
                    throw new StubServers.Fail(400, "该手机号已注册");
                }
                checkCode(mobile, false, str(b, "code"), true);
                Account a = account(mobile);
                a.password = str(b, "password");
                return login(a);
            }
            case "/updatePassword":
                checkCode(mobile, true, str(b, "code"), true);
                accounts.get(mobile).password = str(b, "password");
                return new JsonObject();
            case "/bindDevice": {
                Account a = session(str(b, "sessionId"));
                String mac = str(b, "mac");
                String code = cloud.codeOf(mac);
                if (code == null) {
                    throw new StubServers.Fail(400, "设备不存在");
                }
                if (!code.equals(str(b, "vcode"))) {
                    throw new StubServers.Fail(400, "设备验证码错误");
                }
                if (a.indexOf(mac) >= 0) {
                    a.devices.remove(a.indexOf(mac));
                }
                String[] d = {mac, str(b, "name")};
                a.devices.add(0, d);
                return device(d);
            }
            case "/unbindDevice": {
                Account a = session(str(b, "sessionId"));
                int i = a.indexOf(str(b, "mac"));
                if (i < 0) {
                    throw new StubServers.Fail(400, "设备未绑定");
                }
                a.devices.remove(i);
                return new JsonObject();
            }
            case "/bindFilter": {
                Account a = session(str(b, "sessionId"));
                String filterId = str(b, "filterId");
                if (filterId == null || filterId.length() != 20) {
                    throw new StubServers.Fail(400, "滤芯ID错误");
                }
                if (a.indexOf(str(b, "mac")) < 0) {
                    throw new StubServers.Fail(400, "设备未绑定");
                }
                cloud.resetFilters(str(b, "mac"));
                return new JsonObject();
            }
            default:
                throw new StubServers.Fail(404, "接口不存在");
        }
    }
}
