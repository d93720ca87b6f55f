/*
 * Carries one leave-message submission and turns it into a name-to-value map whose keys match the
 * field names exactly. Callers supply every field through the constructor. getParams then copies
 * the fields into a new HashMap, boxing type and submit_time.
 */
package cn.xiaoneng.conversation.send;

import cn.xiaoneng.conversation.msgutil.BaseMsg;

import java.util.HashMap;
import java.util.Map;

public class NLeaveMsg extends BaseMsg {
    String siteid;//申请接入的siteid，必填，0-36位，字母和数字，不能包含特殊符号和中文字符
    String content;//消息内容，必填
    int type;//消息类型，10-纯文本消息;11-富媒体消息
    long submit_time;//留言提交时间unix时间戳，1970年至今的毫秒数，必填
    String customerid;//顾客id，接待过程中的唯一标识，必填
    String templateid;//接待组id，必填，对应智能接待台中接待组图标下的id参数
    String template_name;//接待组名称，必填
    String waiter;//要留言的客服id，不能为空，可从eName的key取

    public NLeaveMsg(String siteid, String content, int type, long submit_time, String customerid, String templateid, String template_name, String waiter) {
        this.siteid = siteid;
        this.content = content;
        this.type = type;
        this.submit_time = submit_time;
        this.customerid = customerid;
        this.templateid = templateid;
        this.template_name = template_name;
        this.waiter = waiter;
    }

    /**
     * Builds a fresh map on each call, so a caller may modify it without affecting later calls;
     * null fields are stored as null values, which HashMap accepts.
     */
    public Map<String, Object> getParams() {
        try {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("siteid", siteid);
            param.put("content", content);
            param.put("type", type);
            param.put("submit_time", submit_time);
            param.put("customerid", customerid);
            param.put("templateid", templateid);
            param.put("template_name", template_name);
            param.put("waiter", waiter);
            return param;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
