/*
 * Plain holder for one reception group's name, id, status, unread count and latest message.
 */
package cn.xiaoneng.conversation.restful.templateid;

public class TemplateIdInfo {
    public String templatename;
    public String templateid;
    public int templatestatus;
    public int templateidUnreadNum;
    public String templateidmsgcontent;//接待组中最近一条消息
}
