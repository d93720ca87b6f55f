package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;

/**
 * This class uses the literal code 3005 instead of an NMsgCode constant.
 */
public class RemoteEnterConversation extends BaseMsg {
    public RemoteEnterConversation(String converId) {
        super();
        this.converid = converId;
    }


    @Override
    public String createMsg4Send() {
        this.m = 3005;
        return super.enterConversation();
    }
}
