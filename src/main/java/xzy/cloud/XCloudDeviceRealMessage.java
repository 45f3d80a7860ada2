/*
 * Keeps one MQTT connection for receiving point updates and publishing control writes on ruid/guid
 * topics. A shared map, locked on itself, ties each topic to a PointListener. subscribe and
 * unsubscribe change that map and reach the broker only while connected, and start subscribes
 * every mapped topic once the connection is up. Each received payload is parsed as a Point array
 * and passed to its topic's listener.
 */
package xzy.cloud;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.sg.ralronex.ApplicationContext;
import com.sg.ralronex.R;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Future;
import org.fusesource.mqtt.client.FutureConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

import xzy.cloud.Helper.JSONHelper;

class XCloudDeviceRealMessage {
    private final static String logTag = "XCloudDeviceRealMessage";
    private final MQTT mqtt;
    private FutureConnection connection;
    /**
     * Keyed by topic; every read and write synchronizes on this map because connection callbacks
     * read it as well.
     */
    private final HashMap<String, PointListener> topics;

    XCloudDeviceRealMessage(){
        mqtt = new MQTT();
        topics = new HashMap<String, PointListener>();
        try {
            // A malformed broker URL is only printed, which leaves the host unset.
            mqtt.setHost(ApplicationContext.getInstance().getString(R.string.broker_url));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        mqtt.setCleanSession(true);
        mqtt.setKeepAlive((short)120);
        mqtt.setVersion("3.1.1");
        // -1 lets connect and reconnect attempts repeat without limit. The reconnect delay starts
        // at 10 and doubles on each try (10, 20, 40, ...) until it reaches the cap of 30000.
        mqtt.setConnectAttemptsMax(-1);
        mqtt.setReconnectAttemptsMax(-1);
        mqtt.setReconnectDelay(10);
        mqtt.setReconnectDelayMax(30000);
        mqtt.setReconnectBackOffMultiplier(2);
        mqtt.setReceiveBufferSize(65536);
        mqtt.setSendBufferSize(65536);
        // 0 leaves read and write rates unthrottled.
        mqtt.setMaxReadRate(0);
        mqtt.setMaxWriteRate(0);
    }

    public void start(String account, String sessionId){
        // Only the first call connects. Later calls just log while connection is non-null, and
        // that includes calls after shutdown, because the field is never cleared.
        if(null != connection)
            Log.e(logTag, "mqtt isConnected");
        else {
            mqtt.setClientId(sessionId);
            mqtt.setUserName(account);
            mqtt.setPassword("");
            connection = mqtt.futureConnection();
            Future<Void> cf = connection.connect();
            cf.then(new Callback<Void>() {
                @Override
                public void onSuccess(Void value) {
                    Log.i(logTag, "mqtt connect onSuccess");
                    Topic[] topics;

                    // subscribe every topic registered before the connection was up
                    synchronized (XCloudDeviceRealMessage.this.topics) {
                        // Copies the topic names under the lock so that concurrent subscribe calls
                        // cannot change the map during the copy; the broker request goes out after
                        // the lock is released.
                        topics = new Topic[XCloudDeviceRealMessage.this.topics.size()];
                        int index = 0;

                        for (String topic : XCloudDeviceRealMessage.this.topics.keySet())
                            topics[index++] = new Topic(topic, QoS.AT_MOST_ONCE);
                    }
                    if (topics.length > 0)
                        doSubscribe(topics);
                }
                @Override
                public void onFailure(Throwable value) {
                    Log.e(logTag, "mqtt connect onFailure:\n" + value.toString());
                }
            });
            // Receiving starts right after the connect request; messageCallback re-arms it after
            // each message.
            Future<Message> rf = connection.receive();
            rf.then(messageCallback);
        }
    }

    public void Control(String ruid, String guid, String key, Object val, Callback<Void> callback){
        //[{"key":"name","value":"123"}]
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("key", key);
        map.put("value", val);
        Gson gson = new Gson();
        JsonArray jsonArray = new JsonArray();
        jsonArray.add( gson.toJsonTree(map));
        String jsonString = jsonArray.toString();
        // Publishes to the same ruid/guid topic used for subscriptions, so ruid r1 and guid g1
        // give r1/g1; the caller's callback gets the publish result.
        String topic = ruid + "/" + guid;
        Future<Void> f;
        try {
            f = connection.publish(topic, jsonString.getBytes("UTF-8"), QoS.AT_MOST_ONCE, false);
            f.then(callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private final Callback<Message> messageCallback = new Callback<Message>() {
        @Override
        public void onSuccess(Message value) {
            doMessage(value);
            // Each receive delivers a single message, so the next one must be requested here.
            // After onFailure nothing re-arms it, and receiving stops.
            connection.receive().then(this);
        }

        @Override
        public void onFailure(Throwable value) {
            Log.e(logTag, "mqtt receive onFailure:\n" + value.toString());
        }
    };

    private void doMessage(Message msg) {
        try{
            String str = new String(msg.getPayload(), "UTF-8");
            Point[] points = JSONHelper.fromJson(str, Point[].class);
            assert points != null;
            // Empty arrays are dropped, and so are messages on topics with no listener. Any
            // exception during decoding or dispatch is only printed.
            if (points.length > 0) {
                PointListener pointListener;
                synchronized (topics) {
                    pointListener = topics.get(msg.getTopic());
                }
                if (pointListener != null)
                    pointListener.onPointMessage(points);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }

    }

    private void doSubscribe(Topic[] topics) {
        Future<byte[]> cf = connection.subscribe(topics);
        cf.then(new Callback<byte[]>() {
            @Override
            public void onSuccess(byte[] value) {
                Log.i(logTag, "mqtt subscribe onSuccess");
            }
            @Override
            public void onFailure(Throwable value) {
                Log.e(logTag, "mqtt subscribe onFailure:\n" + value.toString());
            }
        });
    }

    int  unsubscribe(String ruid, String guid) {
        String topic = ruid + "/" + guid;
        int size;

        synchronized (topics) {
            // Removing an unknown topic does nothing to the map, and the broker unsubscribe is
            // still sent when connected.
            if (topics.containsKey(topic))
                topics.remove(topic);
            size = topics.size();
        }

        if (connection != null && connection.isConnected())
            connection.unsubscribe(new String[] {topic}).then(new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
        // Returns how many topics remain registered after the removal.
        return size;
    }

    void subscribe(String ruid, String guid, PointListener pointListener) {
        String topic = ruid + "/" + guid;

        synchronized (topics) {
            // The first listener for a topic wins. A later subscribe for the same topic keeps the
            // original listener but still resends the broker subscription.
            if (!topics.containsKey(topic))
                topics.put(topic, pointListener);
        }
        // When not yet connected, the topic waits in the map until start's connect success
        // subscribes it.
        if (connection != null && connection.isConnected())
            doSubscribe(new Topic[] {new Topic(topic, QoS.AT_MOST_ONCE)});
    }

    void shutdown() {
       // Disconnect results are ignored.
       connection.disconnect().then(new Callback<Void>() {
           @Override
           public void onSuccess(Void aVoid) {

           }

           @Override
           public void onFailure(Throwable throwable) {

           }
       });
    }
}
