/*
 * Builds the robot-switch request: converid, customerid and templateid go into an NJSONObject,
 * which the base ntRobotSwitch builder formats under this message code.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;
import cn.xiaoneng.conversation.msgutil.NJSONObject;
import cn.xiaoneng.conversation.msgutil.NMsgCode;

public class RemoteRobotSwitchArtificial extends BaseMsg {
    public RemoteRobotSwitchArtificial(String converId, String customerId, String templateId) {
        super();
        this.converid = converId;
        this.customerid = customerId;
        this.templateid = templateId;
    }

    /**
     * Filled by the constructor and read by createMsg4Send.
     */
    public String customerid;
    public String templateid;


    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteRobotSwitchArtificial;
        NJSONObject jso = new NJSONObject();
        try {
            jso.put("converid", converid);
            jso.put("customerid", customerid);
            jso.put("templateid", templateid);
        } catch (Exception e) {
            // A failed put is only logged, and the body still goes out with the keys added before
            // it.
            e.printStackTrace();
        }
        return super.ntRobotSwitch(jso);
    }
}
