/*
 * Keeps one MQTT session for the IM layer and turns its events into NIMCallback calls. init must
 * come before connect. connect replaces any earlier client, logs in with the user id and token,
 * subscribes to the user's topic, and reports 10 or 11. disconnect reports 13, and a lost
 * connection reports 12. Arriving payloads are parsed as NIMMessage on a single worker thread, and
 * each publish reports its outcome by message id. All public methods share this object's lock, and
 * statuses from connect and disconnect are reported on the caller's thread while that lock is
 * held.
 */
package cn.xiaoneng.network;

import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.message.NIMMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The IM client over MQTT (Paho). connect() logs in to the broker with the user's ntid and token
 * and subscribes to the user's own topic, named by the ntid; messages go to the topic named by
 * their toUser.
 */
public class NIMClient {

    /** Connected and subscribed. */
    public static final int STATUS_CONNECTED = 10;
    /** The broker could not be reached or refused the login. */
    public static final int STATUS_CONNECT_FAILED = 11;
    /** An open connection was lost. */
    public static final int STATUS_CONNECTION_LOST = 12;
    /** Closed by disconnect(). */
    public static final int STATUS_DISCONNECTED = 13;

    /**
     * QoS 1 is used for the subscription and for each publish. This is MQTT at-least-once
     * delivery, so a message may arrive more than once.
     */
    private static final int QOS = 1;
    /**
     * The longest wait for each of connect, subscribe and disconnect to finish.
     */
    private static final long WAIT_MS = 10000;

    private static NIMClient instance;

    private NIMClientConfig config;
    private NIMCallback callback;
    /**
     * The live client, or null when none is connected. It is set only after connect and subscribe
     * have both succeeded.
     */
    private MqttAsyncClient client;
    /** Hands arriving messages on in order, off Paho's own threads. */
    private final ExecutorService arrivals = Executors.newSingleThreadExecutor();

    private NIMClient() {
    }

    public static synchronized NIMClient getInstance() {
        if (instance == null) {
            instance = new NIMClient();
        }
        return instance;
    }

    public synchronized void init(NIMClientConfig config, NIMCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    public synchronized void connect() {
        closeQuietly();
        // The callback is captured now, so a later init does not redirect the events of this
        // connection.
        final NIMCallback cb = callback;
        MqttAsyncClient mqtt = null;
        try {
            // Calling connect before init throws here and ends as STATUS_CONNECT_FAILED.
            mqtt = new MqttAsyncClient(config.getMqttBrokerUrl(), config.getMqttClientId(),
                    new MemoryPersistence());
            mqtt.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    report(cb, STATUS_CONNECTION_LOST);
                }

                @Override
                public void messageArrived(String topic, final MqttMessage message) {
                    // Parsing and delivery move to the single worker, which keeps the broker's
                    // order and does not hold up Paho's thread. A payload that is not valid JSON
                    // is printed and skipped.
                    arrivals.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                NIMMessage nimMessage = NIMMessage.fromJson(new String(message.getPayload(), "UTF-8"));
                                if (cb != null) {
                                    cb.onMessageArrived(nimMessage);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscription or queued messages between
            // connects, so each connect subscribes again.
            options.setCleanSession(true);
            options.setUserName(config.getUserId());
            if (config.getToken() != null) {
                options.setPassword(config.getToken().toCharArray());
            }
            // waitForCompletion throws on a refused login or once 10 s pass, and either case lands
            // in the catch below.
            mqtt.connect(options).waitForCompletion(WAIT_MS);
            mqtt.subscribe(config.getUserId(), QOS).waitForCompletion(WAIT_MS);
            client = mqtt;
        } catch (Exception e) {
            e.printStackTrace();
            // Handing the half-built client to closeQuietly lets it be closed rather than left
            // open.
            client = mqtt;
            closeQuietly();
            report(cb, STATUS_CONNECT_FAILED);
            return;
        }
        report(cb, STATUS_CONNECTED);
    }

    /**
     * Closes the connection and reports STATUS_DISCONNECTED before it returns.
     */
    public synchronized void disconnect() {
        closeQuietly();
        report(callback, STATUS_DISCONNECTED);
    }

    /**
     * Publishes the message as JSON to the topic named by its toUser; the outcome is reported
     * through onMessageSendStatus.
     */
    public synchronized void pulish(final NIMMessage message) {
        final NIMCallback cb = callback;
        final String messageId = message.getMessageid();
        try {
            // With no live client, the MqttException is caught below and the send is reported as
            // failed at once, on the caller's thread.
            if (client == null || !client.isConnected()) {
                throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
            }
            MqttMessage mqttMessage = new MqttMessage(message.toJson().getBytes("UTF-8"));
            mqttMessage.setQos(QOS);
            // The topic is the receiver's user id, the same naming connect uses for its own
            // subscription.
            client.publish(message.getToUser(), mqttMessage, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    reportSent(cb, messageId, true);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    reportSent(cb, messageId, false);
                }
            });
        } catch (Exception e) {
            reportSent(cb, messageId, false);
        }
    }

    private void closeQuietly() {
        // The field is cleared before closing, so even if close fails no later call uses the old
        // client.
        MqttAsyncClient old = client;
        client = null;
        if (old == null) {
            return;
        }
        try {
            // Detaching the callback stops the old client from reporting into the listener
            // captured for it.
            old.setCallback(null);
            if (old.isConnected()) {
                old.disconnect().waitForCompletion(WAIT_MS);
            }
            old.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private static void report(NIMCallback cb, int status) {
        if (cb != null) {
            cb.onLoginStatus(status);
        }
    }

    private static void reportSent(NIMCallback cb, String messageId, boolean success) {
        if (cb != null) {
            cb.onMessageSendStatus(messageId, success);
        }
    }
}
