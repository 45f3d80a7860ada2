/*
 * Every server call builds a JSON body, posts it through request and gets a Reply, which deliver
 * runs on the main thread; each public method only maps that Reply onto its own callback
 * interface. currentSession is a static singleton: loaded lazily from preferences, replaced by
 * createSession on sign-in and cleared by kill. save writes info back after every change to its
 * device list. currentDevice is built lazily from the first entry of info.devices and is closed
 * and dropped whenever that list changes in a way that affects it, so the next getCurrentDevice
 * builds it again.
 */
package com.sg.ralronex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sg.ralronex.rest.DeviceInfo;
import com.sg.ralronex.rest.SessionInfo;
import com.sg.ralronex.ui.activity.StartActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The signed-in account and its dispensers, kept as rest.SessionInfo JSON under "session" in the
 * "water" preferences, where RalroNexService reads it too. Every call goes to the account server
 * named by the account_url setting, and every callback arrives on the main thread, with the
 * server's message on failure.
 */
public class SGSession {
    private static final String PrefsName = "water";
    private static final String SessionKey = "session";
    /**
     * Media type of every JSON request body sent by request.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client shared by all calls; its enqueue callbacks run on OkHttp's own threads, which is
     * why results go through mainHandler.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every sign-in and set to null by kill.
     */
    private static SGSession currentSession = null;

    private final Context context;
    private final SessionInfo info;
    /**
     * Built on demand by getCurrentDevice; closeDevice sets it to null so the next call rebuilds
     * it from the current device list.
     */
    private RalroNexDevice currentDevice = null;
    /**
     * Downloaded pictures keyed by url, never evicted; read on the caller's thread and written on
     * OkHttp threads, so every access holds its lock.
     */
    private final HashMap<String, Bitmap> images = new HashMap<>();

    public interface CreateSessionCallback {
        void onCreateSessionComplete(SGSession session);

        void onCreateSessionError(String errorMsg);
    }

    public interface requestVerifyCodeCallback {
        void OnRequestCodeComplete();

        void OnRequestCodeError(String message);
    }

    public interface checkVerifyCodeCallback {
        void OnCheckVerifyCodeComplete();

        void OnCheckVerifyCodeError(String message);
    }

    public interface ResetPasswordCallback {
        void onResetComplete();

        void onResetError(String message);
    }

    public interface userImageCallback {
        void OnImageComplete(Bitmap bitmap);

        void OnImageError(String error);
    }

    public interface bindDeviceCallback {
        void OnBindDeviceComplete(DeviceInfo device);

        void OnBindDeviceError(String errorMsg);
    }

    public interface unbindDeviceCallback {
        void OnUnBindDeviceComplete();

        void OnUnBindDeviceError(String error);
    }

    public interface bindFilterCallback {
        void OnBindFilterComplete();

        void OnBindFilterError(String errorMsg);
    }

    /**
     * An answer of the account server: the JSON body on success, else its message.
     */
    private interface Reply {
        void onReply(JsonObject body);

        void onError(String message);
    }

    private SGSession(Context context, SessionInfo info) {
        this.context = context;
        this.info = info;
        // A reply or saved JSON without "devices" leaves the array null; an empty array lets
        // getCurrentDevice and the bind methods use length and loops without null checks.
        if (info.devices == null) {
            info.devices = new DeviceInfo[0];
        }
    }

    /**
     * The session of this run, else the one saved by an earlier run, else null.
     */
    public static SGSession getCurrentSession() {
        // Only a found session is cached; while none is saved, every call reads the preferences
        // again.
        if (currentSession == null) {
            Context context = ApplicationContext.getInstance();
            String json = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE).getString(SessionKey, null);
            if (json != null) {
                // Built on the application context, so the session is not tied to any activity.
                currentSession = new SGSession(context, new Gson().fromJson(json, SessionInfo.class));
            }
        }
        return currentSession;
    }

    private static String serverUrl() {
        // Read on every request, so the URL comes from the resources each time.
        return ApplicationContext.getInstance().getString(R.string.account_url);
    }

    /**
     * Any text that is not a JSON object, such as an empty body, an array or an HTML error page,
     * becomes an empty object. Callers then test has(...) instead of catching parse errors.
     */
    private static JsonObject parse(String text) {
        try {
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /**
     * A null error selects the success path; body is null only on the error path.
     */
    private static void deliver(final Reply reply, final JsonObject body, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    reply.onReply(body);
                } else {
                    reply.onError(error);
                }
            }
        });
    }

    private static void request(String path, JsonObject body, final Reply reply) {
        // Every call is a POST of the JSON body to account_url followed by the path.
        Request request = new Request.Builder()
                .url(serverUrl() + path)
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any IOException, such as no connection or a timeout, is reported as the
                // error_network text, not as the exception's message.
                deliver(reply, null, ApplicationContext.getInstance().getString(R.string.error_network));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so an error reply's message can be
                // shown; string() also closes the response.
                JsonObject json = parse(response.body().string());
                // Only exactly 200 counts as success: a 201 or 204 goes to the error branches, and
                // a 200 with an unreadable body delivers an empty object.
                if (response.code() == 200) {
                    deliver(reply, json, null);
                } else if (json.has("message")) {
                    // For example, a 400 with {"message":"..."} gives that text; an error status
                    // without message falls back to error_network.
                    deliver(reply, null, json.get("message").getAsString());
                } else {
                    deliver(reply, null, ApplicationContext.getInstance().getString(R.string.error_network));
                }
            }
        });
    }

    /**
     * Saves the new session and makes it current; the app then goes on from its start, which
     * routes to the scan screen or the main screen.
     */
    private static void createSession(String path, JsonObject body, final Context context, final CreateSessionCallback callback) {
        request(path, body, new Reply() {
            @Override
            public void onReply(JsonObject json) {
                // The old session's live dispenser connection is closed before the reference to it
                // is lost.
                if (currentSession != null) {
                    currentSession.closeDevice();
                }
                // The whole reply body is read as SessionInfo, so the sign-in endpoints must
                // answer with the session fields at top level.
                currentSession = new SGSession(context.getApplicationContext(), new Gson().fromJson(json, SessionInfo.class));
                // Saved before the callback and the restart, so StartActivity and later launches
                // find this session.
                currentSession.save();
                callback.onCreateSessionComplete(currentSession);

                Intent intent = new Intent(context, StartActivity.class);
                // NEW_TASK is needed to start an activity from the application context, and
                // CLEAR_TASK drops the sign-in screens from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.getApplicationContext().startActivity(intent);
            }

            @Override
            public void onError(String message) {
                callback.onCreateSessionError(message);
            }
        });
    }

    public static void login(String mobile, String password, Context context, CreateSessionCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("password", password);
        createSession("/login", body, context, callback);
    }

    public static void loginByQQ(String openid, String accessToken, Context context, CreateSessionCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("openid", openid);
        body.addProperty("accessToken", accessToken);
        createSession("/loginByQQ", body, context, callback);
    }

    public static void loginByWX(String code, Context context, CreateSessionCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        createSession("/loginByWX", body, context, callback);
    }

    /**
     * "code" carries the SMS code requested with requestVerifyCode and reset false.
     */
    public static void register(String mobile, String verify, String password, Context context, CreateSessionCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("code", verify);
        body.addProperty("password", password);
        createSession("/register", body, context, callback);
    }

    /**
     * Asks the server to send a code by SMS, for registration, or for a password reset when reset
     * is true.
     */
    public static void requestVerifyCode(String mobile, boolean reset, final requestVerifyCodeCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        // Sent as a JSON boolean, so the server sees true or false, not a string.
        body.addProperty("reset", reset);
        request("/verifyCode", body, new Reply() {
            @Override
            public void onReply(JsonObject json) {
                callback.OnRequestCodeComplete();
            }

            @Override
            public void onError(String message) {
                callback.OnRequestCodeError(message);
            }
        });
    }

    public static void checkVerifyCode(String mobile, String code, boolean reset, final checkVerifyCodeCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("code", code);
        body.addProperty("reset", reset);
        request("/checkVerifyCode", body, new Reply() {
            @Override
            public void onReply(JsonObject json) {
                // Only the status matters; the reply body is ignored.
                callback.OnCheckVerifyCodeComplete();
            }

            @Override
            public void onError(String message) {
                callback.OnCheckVerifyCodeError(message);
            }
        });
    }

    public static void updatePassword(String mobile, String verify, String password, Context context, final ResetPasswordCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("mobile", mobile);
        body.addProperty("code", verify);
        body.addProperty("password", password);
        // The body carries no sessionId, so this works without a signed-in session.
        request("/updatePassword", body, new Reply() {
            @Override
            public void onReply(JsonObject json) {
                callback.onResetComplete();
            }

            @Override
            public void onError(String message) {
                callback.onResetError(message);
            }
        });
    }

    private void save() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
        // apply writes to disk in the background but updates the in-memory preferences at once.
        sharedPreferences.edit().putString(SessionKey, new Gson().toJson(info)).apply();
    }

    private void closeDevice() {
        if (currentDevice != null) {
            currentDevice.close();
            currentDevice = null;
        }
    }

    /**
     * The first dispenser of the account, or null when it has none.
     */
    public RalroNexDevice getCurrentDevice() {
        // The device object is reused across calls until closeDevice drops it.
        if (currentDevice == null && info.devices.length > 0) {
            DeviceInfo device = info.devices[0];
            // Always the first entry; bindDevice puts a newly bound dispenser there.
            currentDevice = new RalroNexDevice(context, info.userId, info.sessionId, device.MAC, device.Name);
        }
        return currentDevice;
    }

    /**
     * Binds the dispenser whose QR code holds mac and vcode; it becomes the first, current one.
     */
    public void bindDevice(String mac, String vcode, String name, final bindDeviceCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("sessionId", info.sessionId);
        body.addProperty("mac", mac);
        body.addProperty("vcode", vcode);
        body.addProperty("name", name);
        request("/bindDevice", body, new Reply() {
            @Override
            public void onReply(JsonObject json) {
                // The reply body is read as the DeviceInfo of the newly bound dispenser.
                DeviceInfo device = new Gson().fromJson(json, DeviceInfo.class);
                ArrayList<DeviceInfo> devices = new ArrayList<>();
                devices.add(device);
                // The new device goes first and any older entry with the same MAC is dropped, so
                // rebinding does not duplicate it; for example, [A, B] with B bound again becomes
                // [B', A].
                for (DeviceInfo d : info.devices) {
                    if (!d.MAC.equals(device.MAC)) {
                        devices.add(d);
                    }
                }
                info.devices = devices.toArray(new DeviceInfo[0]);
                // Closed even when another dispenser was current, so getCurrentDevice next builds
                // the newly bound one.
                closeDevice();
                save();
                callback.OnBindDeviceComplete(device);
            }

            @Override
            public void onError(String message) {
                callback.OnBindDeviceError(message);
            }
        });
    }

    public void unbindDevice(final String mac, final unbindDeviceCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("sessionId", info.sessionId);
        body.addProperty("mac", mac);
        request("/unbindDevice", body, new Reply() {
            @Override
            public void onReply(JsonObject json) {
                ArrayList<DeviceInfo> devices = new ArrayList<>();
                for (DeviceInfo d : info.devices) {
                    if (!d.MAC.equals(mac)) {
                        devices.add(d);
                    }
                }
                info.devices = devices.toArray(new DeviceInfo[0]);
                // Only a connection whose deviceId equals the unbound mac is closed;
                // getCurrentDevice then builds the new first entry, or returns null when none is
                // left.
                if (currentDevice != null && currentDevice.deviceId().equals(mac)) {
                    closeDevice();
                }
                save();
                callback.OnUnBindDeviceComplete();
            }

            @Override
            public void onError(String message) {
                callback.OnUnBindDeviceError(message);
            }
        });
    }

    public void bindFilterToDevice(String mac, String filterId, final bindFilterCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("sessionId", info.sessionId);
        body.addProperty("mac", mac);
        body.addProperty("filterId", filterId);
        request("/bindFilter", body, new Reply() {
            @Override
            public void onReply(JsonObject json) {
                // A filter binding leaves info unchanged, so nothing is saved.
                callback.OnBindFilterComplete();
            }

            @Override
            public void onError(String message) {
                callback.OnBindFilterError(message);
            }
        });
    }

    /**
     * Returns the picture at url if it was loaded before; else returns null and loads it, handing
     * it to the callback.
     */
    public Bitmap loadUserImage(String deviceId, int userIndex, final String url, final userImageCallback callback) {
        // On a cache hit the picture is returned at once and the callback is never called.
        synchronized (images) {
            if (images.containsKey(url)) {
                return images.get(url);
            }
        }
        // A plain GET; two calls for the same url before either finishes both download it.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverImage(callback, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                // A status other than 200 or bytes BitmapFactory cannot decode give null, which
                // reaches the callback as error_network and is not cached, so the next call tries
                // again.
                Bitmap bitmap = response.code() == 200 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                if (bitmap != null) {
                    synchronized (images) {
                        images.put(url, bitmap);
                    }
                }
                deliverImage(callback, bitmap);
            }
        });
        return null;
    }

    private void deliverImage(final userImageCallback callback, final Bitmap bitmap) {
        // Posted so OnImageComplete and OnImageError always run on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null) {
                    callback.OnImageComplete(bitmap);
                } else {
                    callback.OnImageError(context.getString(R.string.error_network));
                }
            }
        });
    }

    /**
     * Uploads the picture of a user slot and returns its address, or null when the upload fails.
     * The screens call this on the main thread and wait for the address, so the upload runs on a
     * thread of its own, as Android allows no network use on the main thread.
     */
    public String update_image(String deviceId, int userIndex, byte[] jpeg) {
        // The session, dispenser and slot go in the query string; the JPEG bytes are the whole
        // body.
        String url = serverUrl() + "/image?sessionId=" + info.sessionId + "&mac=" + deviceId + "&user=" + userIndex;
        final Call call = client.newCall(new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse("image/jpeg"), jpeg))
                .build());
        FutureTask<String> upload = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws IOException {
                // execute blocks, which is why it runs inside the FutureTask on the new thread.
                Response response = call.execute();
                JsonObject json = parse(response.body().string());
                // Null unless the status is exactly 200 and the reply has a "url" field.
                return response.code() == 200 && json.has("url") ? json.get("url").getAsString() : null;
            }
        });
        new Thread(upload).start();
        try {
            // get blocks the caller until the upload thread ends.
            return upload.get();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    /**
     * Signs out: the dispenser's live connection is closed and the saved session is removed.
     */
    public void kill() {
        closeDevice();
        context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE).edit().remove(SessionKey).apply();
        // The next getCurrentSession finds no saved JSON and returns null, so StartActivity routes
        // to sign-in.
        currentSession = null;
    }
}
