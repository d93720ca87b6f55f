/*
 * Plain mutable node of a group tree, filled by NTransferManager's group parser, with child groups
 * nested under children.
 */
package cn.xiaoneng.transfer;

import java.util.List;

public class GroupBean {
    public String groupId;
    public String parentId;
    public String groupName;
    public int status;
    public String creater;
    public long createdAt;
    public long updateAt;
    public List<GroupBean> children;

    public GroupBean() {

    }

}
