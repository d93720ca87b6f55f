/*
 * Mutable group node from a member query, holding its nested child groups and the users listed
 * directly in that group.
 */
package cn.xiaoneng.transfer;

import java.util.List;

public class MemberBean {
    public String groupName;
    public String groupId;
    public long createdAt;
    public List<MemberBean> children;
    public List<UserBean> users;

    public MemberBean() {

    }
}
