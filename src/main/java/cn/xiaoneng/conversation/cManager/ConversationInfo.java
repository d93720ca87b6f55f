package cn.xiaoneng.conversation.cManager;

/**
 * One conversation as the inactivity checker sees it: its id and the time of its latest message.
 */
public class ConversationInfo {

    private String converid;

    /**
     * Zero until set, as converid is null until set.
     */
    private long lastMsgTime;

    public String getConverid() {
        return converid;
    }

    public void setConverid(String converid) {
        this.converid = converid;
    }

    public long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }
}
