/*
 * Holds the settings NIMClient.connect reads: the user id, token, broker URL and client id. All of
 * them are filled through the set_ methods before connect.
 */
package cn.xiaoneng.network.config;

/**
 * Connection settings for NIMClient.
 */
public class NIMClientConfig {

    /**
     * NIMClient uses this both as the MQTT user name and as the topic it subscribes to.
     */
    private String userId;
    private String userName;
    private String appkey;
    /**
     * Sent as the MQTT password; when it is null, no password is set.
     */
    private String token;
    private String portraitUri;
    private String httpServerUrl;
    private String mqttBrokerUrl;
    private String mqttClientId;
    private int connectionType;

    /**
     * Created along with the config, so it is non-null unless reassigned; its id starts out null.
     */
    public Device _device = new Device();

    /**
     * The device the connection comes from.
     */
    public static class Device {
        public String id;
    }

    public void set_userId(String userId) {
        this.userId = userId;
    }

    public void set_userName(String userName) {
        this.userName = userName;
    }

    public void set_appkey(String appkey) {
        this.appkey = appkey;
    }

    public void set_token(String token) {
        this.token = token;
    }

    public void set_portraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }

    public void set_http_serverUrl(String httpServerUrl) {
        this.httpServerUrl = httpServerUrl;
    }

    public void set_mqtt_brokerUrl(String mqttBrokerUrl) {
        this.mqttBrokerUrl = mqttBrokerUrl;
    }

    public void set_mqtt_clientId(String mqttClientId) {
        this.mqttClientId = mqttClientId;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getMqttBrokerUrl() {
        return mqttBrokerUrl;
    }

    public String getMqttClientId() {
        return mqttClientId;
    }
}
