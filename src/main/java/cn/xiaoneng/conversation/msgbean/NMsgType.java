/*
 * Integer message-type codes used as msgtype values, for example BaseMsg's default msg_text. The
 * codes are not contiguous: 16 and 18 are unused and two codes sit far above the rest, so don't
 * treat them as a range.
 */
package cn.xiaoneng.conversation.msgbean;

/**
 * 消息类型
 */
public class NMsgType {
	public static final int msg_swiftFailed = 10;
    /**消息类型文本*/
    public static final int msg_text = 11;
    /**消息类型图片*/
    public static final int msg_picture = 12;
    /**消息类型语音*/
    public static final int msg_voice = 13;
    /**消息类型视频*/
    public static final int msg_video = 14;
    /**消息类型超链接*/
    public static final int msg_hypermedia = 15;
    /**消息类型文件*/
    public static final int msg_file = 17;
    /**机器人转人工或人工转机器人 切换*/
    public static final int msg_robot_switch = 10010;
    /**系统信息*/
    public static final int msg_system = 19;
    /**消息预测*/
    public static final int msg_predict = 10086;
    
}
