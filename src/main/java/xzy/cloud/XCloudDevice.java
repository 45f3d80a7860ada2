/*
 * Client-side view of one cloud device. start fetches the data point definitions and current
 * values over HTTP, then subscribes to a shared push channel whose updates replace cached points
 * and reach changeCallback. setValue posts a new value and caches it on HTTP 200, while the
 * history and statistics queries parse their JSON replies through small Callback proxies. Call
 * start before getValue or setValue, since dataPoints stays empty until the query reply arrives,
 * and expect every callback on OkHttp's background threads.
 */
package xzy.cloud;

import android.content.Context;

import com.google.gson.JsonObject;
import com.sg.ralronex.R;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import xzy.cloud.Helper.JSONHelper;

public class XCloudDevice {
    private Context context;
    private String deviceId;
    private String deviceType;
    /**
     * Shared by every instance. The first constructor creates and starts it, later constructors
     * reuse it without using their user and session ids, and close clears it once unsubscribe
     * returns 0.
     */
    private static XCloudDeviceRealMessage realMessage = null;
    /**
     * Holds the latest point per key. It is written from OkHttp callback threads and from the push
     * listener, so every access locks on the map itself.
     */
    private final HashMap<String, Point> values = new HashMap<String, Point>();
    /**
     * Holds the definitions from the start reply, keyed by stringKey; setValue rejects any key
     * missing here, so it fails until start has succeeded.
     */
    private final HashMap<String, DataPoint> dataPoints = new HashMap<>();

    // Set by ApplicationContext from the cloud_url setting.
    public static String host;
    private CLoudPointChangeCallback  changeCallback = null;

    public void setChangeCallback(CLoudPointChangeCallback changeCallback) {
        this.changeCallback = changeCallback;
    }

    /**
     * Registered with the shared channel by startComplete. It caches the batch first, so a
     * changeCallback that calls getValue already sees the new points.
     */
    private final PointListener pointListener = new PointListener() {
        @Override
        public void onPointMessage(Point[] points) {
            onChangePoint(points);
            if(changeCallback != null){
                changeCallback.onDeviceChanged(XCloudDevice.this,points);
            }
        }
    };

    protected void onChangePoint(Point[] points){
        synchronized (values){
            for(Point p : points){
                // Each point replaces any cached point with the same key, and a later duplicate
                // key in the batch wins.
                values.put(p.key,p);
            }
        }
    }

    private boolean isStarted = false;
    private boolean isStarting = false;

    public boolean isOffline(){
        Point v = getValue("Online");
        // A missing Online point counts as offline, and a present one must hold a non-null
        // Boolean, since the cast unboxes it.
        return v != null ? !(boolean)v.getValue() : true;
    }

    public XCloudDevice(Context context_, String currentUserId, String currentSessionId, String deviceType_, String deviceId_){
        deviceId = deviceId_;
        context = context_;
        deviceType = deviceType_;
        isStarted = false;

        if(realMessage == null) {
            realMessage = new XCloudDeviceRealMessage();
            realMessage.start(currentUserId, currentSessionId);
        }
    }

    protected Context getContext(){
        return context;
    }

    public String deviceId(){
        return deviceId;
    }

    public void close(){
        isStarting = false;
        int r = realMessage.unsubscribe(deviceType, deviceId);
        // A result of 0 shuts the channel down and nulls it, so the next constructor builds and
        // starts a fresh one.
        if(r == 0){
            realMessage.shutdown();
            realMessage = null;
        }
    }

    private DataPoint getDataPoint(String key){
        synchronized (dataPoints){
            return dataPoints.get(key);
        }
    }

    /**
     * Fails at once through the callback when key has no definition. Otherwise it posts deviceId,
     * a device type, the key and the value's text to host/setter.do, and reports the outcome from
     * an OkHttp thread.
     */
    public void setValue(final String key, final Object value, final DeviceSetValueCallback callback){
            DataPoint dataPoint = getDataPoint(key);
            if(dataPoint == null){
                if(callback != null) {
                    callback.onSetFailure(XCloudDevice.this);
                }
                return;
            }
            String url = host + "/setter.do";
            OkHttpClient client = new OkHttpClient();

            JsonObject v = new JsonObject();
            v.addProperty("deviceId", deviceId);
            v.addProperty("deviceType", "Water");
            v.addProperty("key", key);
            // A null value is sent as an explicit JSON null and anything else as text; for
            // example, Float 2.5f becomes "2.5".
            if (value == null) {
                v.add("value", null);
            } else {
                v.addProperty("value", value.toString());
            }

            MediaType mime = MediaType.parse("application/json; charset=utf-8");

            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(mime, v.toString()))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(callback != null) {
                        callback.onSetFailure(XCloudDevice.this);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only the status code is used, and code() stays readable after the body is
                    // closed.
                    response.close();
                    if(response.code() == 200){
                        synchronized (values){
                            // The cached point keeps the original value object, not the string
                            // that was sent, and takes a fresh UTC time from Point's constructor.
                            Point point = new Point();
                            point.key = key;
                            point.value = value;
                            values.put(key,point);
                        }
                        if(callback != null) {
                            callback.onSetComplete(XCloudDevice.this,key,value);
                        }
                    }else{
                        if(callback != null) {
                            callback.onSetFailure(XCloudDevice.this);
                        }
                    }

                }
            });
    }

    public Point getValue(String key){
        synchronized (values){
            return values.get(key);
        }
    }

    public boolean isStarting() {
        return isStarting;
    }

    public boolean isStarted() {
        return this.isStarted;
    }

    /**
     * Turns an OkHttp reply into HistoryResponse callbacks. The body is read before the status
     * check, so a non-200 body becomes the IOException message. callback must be non-null, as it
     * is called without a check.
     */
    private class HistoryCallbackProxy implements Callback {
        RequestCallback<HistoryResponse> callback;
        HistoryCallbackProxy(RequestCallback<HistoryResponse> callback){
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            callback.onFailure(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String json = response.body().string();
            if (response.code() != 200) {
                callback.onFailure(new IOException(json));
                return;
            }
            HistoryResponse his = JSONHelper.fromJson(json,HistoryResponse.class);
            callback.onComplete(his);
        }
    }

    /**
     * GETs history for key, passing count, from queryHis.do. key and deviceId are concatenated
     * without encoding, so they must hold only URL-safe characters.
     */
    public void history(String key, int count,RequestCallback<HistoryResponse> callback){
        String url = XCloudDevice.host +
                "/queryHis.do?deviceType=Water&deviceId=" + deviceId +
                "&key=" + key + "&count=" + count;

        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new HistoryCallbackProxy(callback));
    }

    /**
     * Follows the same read-then-check flow as HistoryCallbackProxy, parsing the body into a
     * StatisticCountResponse.
     */
    private class StatisticCountCallbackProxy implements Callback {
        String key;
        RequestCallback<StatisticCountResponse> callback;
        StatisticCountCallbackProxy(String key, RequestCallback<StatisticCountResponse> callback){
            this.key = key;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            callback.onFailure(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String json = response.body().string();
            if (response.code() != 200) {
                callback.onFailure(new IOException(json));
                return;
            }
            StatisticCountResponse resp = JSONHelper.fromJson(json,StatisticCountResponse.class);
            callback.onComplete(resp);
        }
    }

    /**
     * Queries queryStatistics.do with queryType=Count for key, under the same unencoded-URL rule
     * as history.
     */
    public void statisticsCount(String key, RequestCallback<StatisticCountResponse> callback){
        String url = XCloudDevice.host +
                "/queryStatistics.do?queryType=Count&deviceType=Water&deviceId=" + deviceId +
                "&key=" + key;

        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new StatisticCountCallbackProxy(key,callback));
    }

    /**
     * Without a queryType, the reply is parsed as a StatisticResponse, whose update can later fold
     * pushed points into its newest bucket.
     */
    public void statistics(String key, int count,RequestCallback<StatisticResponse> callback){
        String url = XCloudDevice.host +
                "/queryStatistics.do?deviceType=Water&deviceId=" + deviceId +
                "&key=" + key + "&count=" + count;

        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();

        client.newCall(request).enqueue(new StatisticCallbackProxy(key,callback));
    }

    private class StatisticCallbackProxy implements Callback {
        String key;
        RequestCallback<StatisticResponse> callback;
        StatisticCallbackProxy(String key, RequestCallback<StatisticResponse> callback){
            this.key = key;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            callback.onFailure(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String json = response.body().string();
            if (response.code() != 200) {
                callback.onFailure(new IOException(json));
                return;
            }
            StatisticResponse resp = JSONHelper.fromJson(json,StatisticResponse.class);
            callback.onComplete(resp);
        }
    }

    /**
     * Runs between caching the query reply and subscribing. This default goes straight on, and an
     * override must still call startComplete for the device to subscribe and report success.
     */
    protected void loadNext(CloudDeviceInitCallback  callback){
        startComplete(callback);
    }

    protected void startComplete(CloudDeviceInitCallback callback){
        if(!isStarting) return; // closed while its start was pending
        // Subscribing only after the snapshot is cached means pushed points overwrite the
        // snapshot, not the reverse.
        realMessage.subscribe(deviceType, deviceId, pointListener);
        isStarted = true;
        isStarting = false;
        if(callback != null) {
            callback.onInitComplete(this);
        }
    }


    /**
     * Marks the device as starting, GETs query.do for its type and id, caches the reply's
     * definitions and values, then continues through loadNext to startComplete. A network failure
     * or a non-200 reply clears isStarting and reports through onInitFailure.
     */
    public void start(final CloudDeviceInitCallback callback) {
        String path = "%s/query.do?deviceType=%s&deviceId=%s";
        String url = String.format(path, host, deviceType, deviceId);
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = new OkHttpClient();
        // Set before enqueueing, so startComplete sees a close issued while the request is in
        // flight.
        isStarting = true;
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isStarting = false;
                if(callback != null) {
                    // A network failure reports a localized string taken from context, so context
                    // must be non-null.
                    callback.onInitFailure(XCloudDevice.this,context.getString(R.string.error_network));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read first so that a non-200 reply's text can serve as the failure
                // message.
                String msg = response.body().string();
                if (response.code() != 200) {
                    isStarting = false;
                    if(callback != null) {
                        callback.onInitFailure(XCloudDevice.this, msg);
                    }
                } else {
                    // The reply must carry both the dataPoints and values arrays, because a
                    // missing one leaves its field null and the loop throws.
                    QueryInfo info = JSONHelper.fromJson(msg, QueryInfo.class);
                    synchronized (dataPoints) {
                        // Definitions are added without clearing, so those from an earlier start
                        // stay unless a new reply reuses their key.
                        for (DataPoint dataPoint : info.dataPoints){
                            dataPoints.put(dataPoint.stringKey, dataPoint);
                        }
                    }
                    synchronized (values){
                        // Values are replaced wholesale, dropping points cached earlier by pushes
                        // or by setValue.
                        values.clear();
                        for(Point p : info.values){
                            values.put(p.key, p);
                        }
                    }
                    loadNext(callback);
                }
            }
        });
    }
}
