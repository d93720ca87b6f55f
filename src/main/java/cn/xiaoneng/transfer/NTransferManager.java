/*
 * Fetches a site's group tree and one group's member tree over HTTP and turns the JSON into
 * GroupBean and MemberBean trees. The server base URL is the "waiterServer" entry of the map from
 * NServersManager. getGroupList and getMemberList each build a URL, perform a GET and require a
 * JSON code of 200 before handing the payload to a recursive parse method. Every failure path,
 * whether it is a missing server map, an empty response, a non-200 code or a parse error, ends in
 * a null result rather than an exception. The single instance comes from getInstance.
 */
package cn.xiaoneng.transfer;

import android.text.TextUtils;
import android.util.Log;

import cn.xiaoneng.http.NHttpUitls;
import cn.xiaoneng.servercenter.NServersManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NTransferManager {
    private NTransferManager() {
    }

    /**
     * Holder class: the instance is built when getInstance first touches this class, and JVM class
     * initialisation makes that creation happen once even under concurrent calls.
     */
    private static class NTransferFactory {
        private static NTransferManager ins = new NTransferManager();
    }

    public static NTransferManager getInstance() {
        return NTransferManager.NTransferFactory.ins;
    }

    /**
     * Returns the top-level groups with nested children, or null on any failure described in the
     * overview.
     */
    public List<GroupBean> getGroupList(String siteId) {
        Map<String, String> mapServer = NServersManager.getInstance().getServer("");
        if (mapServer != null) {
            String httpUrl = mapServer.get("waiterServer");
            // 获取分组
            String action = "/evs/" + siteId + "/groups?scope=group";
            // For siteId s1 the request goes to the waiterServer value followed by
            // /evs/s1/groups?scope=group.
            String groupUrl = httpUrl + action;
            Map<String, String> mapGroup = NHttpUitls.getInstance().doGet(groupUrl);
            // The string stored under key "10" in the doGet result is what gets parsed as JSON;
            // null or empty text skips straight to the null return.
            String transferInfo = mapGroup.get("10");
            if (!TextUtils.isEmpty(transferInfo)) {
                Log.i("transfer", transferInfo);
                try {
                    JSONObject groupObject = new JSONObject(transferInfo);
                    // A missing code defaults to 0, so only an explicit 200 lets parsing continue.
                    int code = groupObject.optInt("code", 0);
                    if (200 != code) {
                        return null;
                    }
                    JSONObject json = groupObject.optJSONObject("data");
                    // If "data" is absent, json is null and this call throws; a missing "groups"
                    // array also throws. Both are caught below and lead to null.
                    JSONArray groupArray = json.getJSONArray("groups");

                    return parseGroupListJson(groupArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;

    }

    /**
     * Only createdAt, groupName, groupId and children are read; the other GroupBean fields keep
     * their defaults. An error in any element of this array makes the whole level return null.
     */
    public List<GroupBean> parseGroupListJson(JSONArray groupArray) {
        if (groupArray == null) {
            return null;
        }
        try {
            List<GroupBean> groups = new ArrayList<>();
            for (int i = 0, j = groupArray.length(); i < j; i++) {
                JSONObject group = groupArray.getJSONObject(i);
                GroupBean groupBean = new GroupBean();
                groupBean.createdAt = group.optLong("createdAt", 0);
                groupBean.groupName = group.optString("groupName", "");
                groupBean.groupId = group.optString("groupId", "");
                JSONArray childGroupArray = group.optJSONArray("children");
                // An absent or empty children array leaves children null rather than an empty
                // list.
                if (childGroupArray != null && childGroupArray.length() != 0) {
                    // A nested call catches its own errors and returns null, so a bad subtree only
                    // nulls this group's children while its siblings and parents still parse.
                    groupBean.children = parseGroupListJson(childGroupArray);
                }
                groups.add(groupBean);
            }
            return groups;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<MemberBean> getMemberList(String groupId, String siteId) {
        Map<String, String> mapServer = NServersManager.getInstance().getServer("");
        if (mapServer != null) {
            String httpUrl = mapServer.get("waiterServer");
            // For groupId g1 and siteId s1 the request path is /evs/s1/groups/g1?scope=member,
            // appended to the waiterServer value.
            String action = "/evs/" + siteId + "/groups/" + groupId + "?scope=member";
            String groupUrl = httpUrl + action;
            Map<String, String> mapMember = NHttpUitls.getInstance().doGet(groupUrl);
            String transferMemberInfo = mapMember.get("10");
            if (!TextUtils.isEmpty(transferMemberInfo)) {
                Log.i("transfer", transferMemberInfo);
                try {
                    JSONObject memberObject = new JSONObject(transferMemberInfo);
                    int code = memberObject.optInt("code", 0);
                    if (200 != code) {
                        return null;
                    }
                    JSONObject json = memberObject.optJSONObject("data");
                    // The data object itself is treated as the root group; if it is absent,
                    // optJSONObject yields null and the parser returns null.
                    return parseMemberListJson(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;

    }

    /**
     * Returns a one-element list holding the root group. As in the group parser, a group without
     * a children array, such as a leaf, has no children.
     */
    public List<MemberBean> parseMemberListJson(JSONObject groupObj) {
        if (groupObj == null) {
            return null;
        }
        try {
            List<MemberBean> members = new ArrayList<>();
            List<UserBean> users = new ArrayList<>();
            MemberBean memberBean = new MemberBean();
            memberBean.groupId = groupObj.optString("groupId", "");
            memberBean.groupName = groupObj.optString("groupName", "");
            JSONArray childArray = groupObj.optJSONArray("children");
            if (childArray != null && childArray.length() != 0) {
                List<MemberBean> children = new ArrayList<>();
                for (int i = 0, k = childArray.length(); i < k; i++) {
                    // Each child parse returns a one-element list that is flattened into children.
                    // A child that fails returns null and is skipped, so children can be shorter
                    // than the JSON array.
                    List<MemberBean> child = parseMemberListJson(childArray.getJSONObject(i));
                    if (child != null) {
                        children.addAll(child);
                    }
                }
                memberBean.children = children;
            }

            // Unlike children, users is always set, and becomes an empty list when the "users"
            // array is absent.
            JSONArray userArray = groupObj.optJSONArray("users");
            if (userArray != null) {
                for (int i = 0, j = userArray.length(); i < j; i++) {
                    UserBean userBean = new UserBean();
                    JSONObject user = userArray.getJSONObject(i);
                    userBean.showname = user.optString("showname", "");
                    userBean.level = user.optInt("level", 0);
                    userBean.userid = user.optString("userid", "");
                    userBean.username = user.optString("username", "");
                    userBean.status = user.optInt("status", 0);
                    users.add(userBean);
                }
            }
            memberBean.users = users;
            members.add(memberBean);
            return members;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
