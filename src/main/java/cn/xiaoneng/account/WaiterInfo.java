/*
 * Serializable holder with public fields for a user id, display name, sign, icon URL and chat
 * status; toString prints all five fields, and the nested enum has one constant.
 */
package cn.xiaoneng.account;

import java.io.Serializable;

public class WaiterInfo implements Serializable {
    public String userId;
    public String showName;
    public String sign;
    public String waiterIconUrl;
    public int chatStatus;

    @Override
    public String toString() {
        return "WaiterInfo{" +
                "userId='" + userId + '\'' +
                ", showName='" + showName + '\'' +
                ", sign='" + sign + '\'' +
                ", waiterIconUrl='" + waiterIconUrl + '\'' +
                ", chatStatus=" + chatStatus +
                '}';
    }
    public enum Usersource {
        intput

    }
}
