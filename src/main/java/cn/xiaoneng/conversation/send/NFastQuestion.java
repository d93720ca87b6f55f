/*
 * Holds a site, a group and an etype for a quick-question lookup; getParam uses only etype and
 * formats it as an "etype=<value>" pair.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;

public class NFastQuestion extends BaseMsg {
    String siteid;
    String templateid;
    String etype;

    public NFastQuestion(String siteid, String templateid, String etype) {
        this.siteid = siteid;
        this.templateid = templateid;
        this.etype = etype;
    }

    public String getParam() {
        return "etype=" + etype;
    }

}
