/*
 * Mutable user record; the member parser fills userid, showname, username, level and status,
 * leaving the other fields at their defaults.
 */
package cn.xiaoneng.transfer;

import java.util.List;

public class UserBean {
    public String userid;
    public String showname;
    public String groupId; // current group id
    public int status;
    public String groupName;
    public String username;
    public int level;
    public List<UserBean> children;

    public UserBean() {

    }
}
