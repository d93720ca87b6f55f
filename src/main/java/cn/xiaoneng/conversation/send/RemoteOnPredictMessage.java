/*
 * Sends the given text through the base predictMsg builder under the predict-message code.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteOnPredictMessage extends BaseMsg {
    public RemoteOnPredictMessage(String msg) {
        super();
        this.message = msg;
    }


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteOnPredictMessage;
        return super.predictMsg();
    }
}
