package cn.xiaoneng.conversation.msgutil;

import cn.xiaoneng.utils.base.GlobalUtil;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds message ids and corrects times against the server clock.
 */
public class MsgUtils {

    private static AtomicLong msgId = new AtomicLong(0);

    /**
     * 获取消息id，clientType为1时以aa开头，否则以as开头
     *
     * @return
     */
    public static synchronized String getMsgId() {
        long now = System.currentTimeMillis();

        // Uses the current time while it moves ahead. Otherwise it adds one, so calls within the
        // same millisecond still get distinct ids. The method is synchronized, so threads racing
        // here each get their own value.
        if (now > msgId.get()) {
            msgId.set(now);
        } else {
            msgId.incrementAndGet();
        }

        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null) {
            if (globalUtil.clientType == 1) {
                return "aa" + msgId.toString();
            } else {
                return "as" + msgId.toString();
            }
        }
        return "as" + msgId.toString();
    }


    /**
     * 计算校准服务器时间
     *
     * @return
     */
    public static long getMsgTime() {
        long now = System.currentTimeMillis();
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null)
            return now;
        // 差值不为0
        if (globalUtil.serverTime_correct != 0) {
            return now + globalUtil.serverTime_correct;
        } else {
            return now;
        }
    }
}
