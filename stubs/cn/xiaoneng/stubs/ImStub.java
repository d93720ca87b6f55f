package cn.xiaoneng.stubs;

import cn.xiaoneng.network.message.NIMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the IM service: an ActiveMQ broker speaking MQTT on 127.0.0.1 plus the conversation
 * service that listens on "<siteId>:NDolphin" and does the server's part of each request the SDK
 * sends.
 * It also holds the conversation's other member (the agent, see {@link Agent}), which a test or
 * the example drives. State is kept in memory.
 */
public class ImStub {

    private static final int QOS = 1;

    /** One conversation as the service keeps it. */
    public static class Conversation {
        public final String converid;
        public final String templateid;
        /** ntid of the SDK user that opened it (the topic replies go to). */
        public final String user;
        public volatile boolean ended;
        public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
        public final List<JSONObject> evaluations = Collections.synchronizedList(new ArrayList<JSONObject>());
        public final List<JSONObject> summaries = Collections.synchronizedList(new ArrayList<JSONObject>());
        public final List<JSONObject> cooperations = Collections.synchronizedList(new ArrayList<JSONObject>());

        Conversation(String converid, String templateid, String user) {
            this.converid = converid;
            this.templateid = templateid;
            this.user = user;
        }
    }

    /**
     * The conversation's other member, held by the stub: what reaches it is kept in order, and it
     * speaks when told to.
     */
    public class Agent {
        public static final String ID = "stub-agent";
        /** Every request content (head and body) that reached the agent. */
        public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());

        /** Sends a text message (5003) from the agent into the conversation. */
        public JSONObject say(String converid, String text) {
            Conversation conversation = conversations.get(converid);
            JSONObject body = new JSONObject();
            put(body, "converid", converid);
            put(body, "messageid", "agent" + counter.incrementAndGet());
            put(body, "createat", System.currentTimeMillis());
            put(body, "msgtype", 11);
            put(body, "sys", 0);
            put(body, "message", text);
            put(body, "fromuser", object("userid", ID, "type", 1));
            conversation.messages.add(body);
            send(conversation.user, 5003, body);
            return body;
        }

        /** Asks the SDK user for a video call (6301). */
        public void requestStream(String converid, int tasktype, String description) {
            Conversation conversation = conversations.get(converid);
            send(conversation.user, 6301, object("converid", converid, "taskid", converid + "-task",
                    "tasktype", tasktype, "description", description));
        }

        /** The last content with head.m == code that reached the agent, or null. */
        public JSONObject last(int code) {
            return lastOf(received, code);
        }
    }

    private final Map<String, Conversation> conversations = new ConcurrentHashMap<>();
    private final Map<String, Integer> userStatus = new ConcurrentHashMap<>();
    /** Every request content the service got, in order. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final Agent agent = new Agent();
    private final AtomicInteger counter = new AtomicInteger();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final int port;
    private BrokerService broker;
    private MqttAsyncClient service;

    public ImStub(int port) {
        this.port = port;
    }

    public String brokerUrl() {
        return "tcp://127.0.0.1:" + port;
    }

    public void start() throws Exception {
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setAdvisorySupport(false);
        broker.addConnector("mqtt://127.0.0.1:" + port);
        broker.start();
        broker.waitUntilStarted();
        service = new MqttAsyncClient(brokerUrl(), "stub-conversation-service", new MemoryPersistence());
        service.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                if (!topic.endsWith(":NDolphin")) {
                    return;
                }
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NIMMessage envelope = NIMMessage.fromJson(new String(message.getPayload(), "UTF-8"));
                            handle(new JSONObject(envelope.getContentString()));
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
        options.setCleanSession(true);
        service.connect(options).waitForCompletion(10000);
        service.subscribe("#", QOS).waitForCompletion(10000);
    }

    public void stop() {
        try {
            if (service != null) {
                service.disconnect().waitForCompletion(5000);
                service.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (broker != null) {
            try {
                broker.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        worker.shutdownNow();
    }

    public Conversation conversation(String converid) {
        return conversations.get(converid);
    }

    public List<Conversation> conversations() {
        return new ArrayList<>(conversations.values());
    }

    /** The last request content with head.m == code, or null. */
    public JSONObject lastRequest(int code) {
        return lastOf(requests, code);
    }

    private void handle(JSONObject content) throws JSONException {
        requests.add(content);
        JSONObject head = content.getJSONObject("head");
        JSONObject body = content.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        String user = head.optString("u");
        int m = head.optInt("m");
        String converid = body.optString("converid");
        Conversation conversation = conversations.get(converid);
        switch (m) {
            case 3003: {
                if (body.optInt("type") == 2 && !converid.isEmpty()) {
                    // an agent's app takes over a given conversation
                    if (conversation == null) {
                        conversation = new Conversation(converid, body.optString("templateid"), user);
                        conversations.put(converid, conversation);
                    }
                } else {
                    String templateid = body.has("templateid") ? body.optString("templateid") : body.optString("userid");
                    conversation = new Conversation(templateid + "_" + counter.incrementAndGet(), templateid, user);
                    conversations.put(conversation.converid, conversation);
                }
                send(user, 5001, object("converid", conversation.converid, "templateid", conversation.templateid,
                        "customerid", user, "requestid", body.optString("requestid"), "status", 1));
                break;
            }
            case 3006:
                if (conversation == null || conversation.ended) {
                    break;
                }
                conversation.messages.add(body);
                agent.received.add(content);
                break;
            case 3007:
            case 3008:
                if (conversation != null) {
                    conversation.ended = true;
                    send(user, 5007, object("converid", converid, "reason", m == 3007 ? "leave" : "exit"));
                }
                break;
            case 3016:
                agent.received.add(content);
                break;
            case 3106:
                if (conversation == null || conversation.ended) {
                    send(user, 5026, object("converid", converid, "reason", "no such conversation"));
                } else {
                    agent.received.add(content);
                    send(user, 5006, object("converid", converid, "member",
                            object("userid", Agent.ID, "type", 1, "chatstatus", 1)));
                }
                break;
            case 3018:
                send(user, 5010, object("templateid", body.optString("templateid"), "headto", body.optInt("headto"),
                        "position", 0));
                break;
            case 3204:
                if (conversation != null) {
                    conversation.evaluations.add(body);
                }
                break;
            case 3202:
                if (conversation != null) {
                    conversation.summaries.add(body);
                }
                break;
            case 3203:
                send(user, 5031, object("converid", converid, "result", conversation != null && !conversation.ended ? 1 : 0));
                break;
            case 3101:
                if (conversation != null) {
                    conversation.cooperations.add(body);
                }
                send(user, 5020, body);
                break;
            case 3102:
                if (conversation != null) {
                    conversation.cooperations.add(body);
                }
                send(user, 5021, body);
                break;
            case 2001:
                send(user, 5008, object("userid", user, "status", status(user), "type", 2));
                break;
            case 2002:
                userStatus.put(user, body.optInt("status"));
                send(user, 5008, object("userid", user, "status", status(user), "type", 2));
                break;
            case 3000:
                send(user, 5002, historyPage(user, body.optInt("rp"), body.optInt("page")));
                break;
            case 3001: {
                JSONArray list = new JSONArray();
                for (Conversation c : conversations.values()) {
                    if (c.user.equals(body.optString("target"))) {
                        list.put(object("converid", c.converid, "templateid", c.templateid, "status", c.ended ? 0 : 1));
                    }
                }
                send(user, 5000, object("target", body.optString("target"), "conversations", list));
                break;
            }
            case 4002: {
                JSONArray list = new JSONArray();
                for (Conversation c : conversations.values()) {
                    if (!c.ended) {
                        list.put(object("converid", c.converid, "templateid", c.templateid, "customerid", c.user));
                    }
                }
                send(user, 6002, object("rp", body.optInt("rp"), "page", body.optInt("page"), "conversations", list));
                break;
            }
            case 3301:
                agent.received.add(content);
                // the agent accepts the call
                send(user, 6302, object("converid", converid, "taskid", body.optString("taskid"), "operation", 1,
                        "description", "accepted"));
                break;
            case 3302:
                agent.received.add(content);
                break;
            case 3303:
                agent.received.add(content);
                send(user, 6303, object("converid", converid, "taskid", body.optString("taskid"), "operation", 0,
                        "description", "left"));
                break;
            default:
                break;
        }
    }

    private JSONObject historyPage(String user, int rp, int page) {
        List<String> ids = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.user.equals(user)) {
                ids.add(c.converid);
            }
        }
        Collections.sort(ids);
        int size = rp > 0 ? rp : ids.size();
        int from = Math.min(Math.max(page - 1, 0) * size, ids.size());
        return object("rp", rp, "page", page, "total", ids.size(),
                "converids", new JSONArray(ids.subList(from, Math.min(from + size, ids.size()))));
    }

    private int status(String user) {
        Integer status = userStatus.get(user);
        return status == null ? 1 : status;
    }

    /** Publishes {"m": code, "body": body} to the user's own topic, wrapped as an NIMMessage. */
    void send(String user, int code, JSONObject body) {
        try {
            NIMMessage envelope = new NIMMessage();
            envelope.setType(6);
            envelope.setSubType(11);
            envelope.setFromUser("NDolphin");
            envelope.setToUser(user);
            envelope.setMessageid("stub" + counter.incrementAndGet());
            envelope.setToConversation(body.optString("converid"));
            envelope.setContentString(object("m", code, "body", body).toString());
            MqttMessage message = new MqttMessage(envelope.toJson().getBytes("UTF-8"));
            message.setQos(QOS);
            service.publish(user, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static JSONObject lastOf(List<JSONObject> list, int code) {
        synchronized (list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).optJSONObject("head").optInt("m") == code) {
                    return list.get(i);
                }
            }
        }
        return null;
    }

    static JSONObject object(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
