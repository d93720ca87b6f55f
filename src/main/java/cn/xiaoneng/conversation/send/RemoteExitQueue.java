/*
 * Request to leave a waiting queue; it stores headto, and the base exitQueue builder formats it.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteExitQueue extends BaseMsg {
    public RemoteExitQueue(int headto) {
        super();
        this.headto = headto;
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteExitQueue;
        return super.exitQueue();
    }
}
