/*
 * Carries one IM message and converts it to and from the JSON sent over MQTT. toJson writes seven
 * keys, with the content under "content". fromJson reads the same keys leniently, so a round trip
 * keeps every field, except that null text fields come back as empty strings.
 */
package cn.xiaoneng.network.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One IM message: routing fields plus the content text. Sent over MQTT as JSON.
 */
public class NIMMessage {

    private int type;
    private int subType;
    private String fromUser;
    private String toUser;
    private String messageid;
    private String toConversation;
    private String contentString;

    public void setType(int type) {
        this.type = type;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getToUser() {
        return toUser;
    }

    public void setMessageid(String messageid) {
        this.messageid = messageid;
    }

    public String getMessageid() {
        return messageid;
    }

    public void setToConversation(String toConversation) {
        this.toConversation = toConversation;
    }

    public void setContentString(String contentString) {
        this.contentString = contentString;
    }

    public String getContentString() {
        return contentString;
    }

    /**
     * org.json drops any key whose value is null, so null fields are left out of the text rather
     * than written as null.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("subType", subType);
            json.put("fromUser", fromUser);
            json.put("toUser", toUser);
            json.put("messageid", messageid);
            json.put("toConversation", toConversation);
            json.put("content", contentString);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Missing keys read as 0 for the two ints and as an empty string for the text fields. Only
     * text that is not a JSON object throws.
     */
    public static NIMMessage fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        NIMMessage message = new NIMMessage();
        message.type = json.optInt("type");
        message.subType = json.optInt("subType");
        message.fromUser = json.optString("fromUser");
        message.toUser = json.optString("toUser");
        message.messageid = json.optString("messageid");
        message.toConversation = json.optString("toConversation");
        message.contentString = json.optString("content");
        return message;
    }

    /**
     * Printing a message therefore shows all of its fields, the content included.
     */
    @Override
    public String toString() {
        return toJson();
    }
}
