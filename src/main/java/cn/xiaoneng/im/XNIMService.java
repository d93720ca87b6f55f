/*
 * Lazily created single instance that gates an IM connection on a per-user flag kept in shared
 * preferences. setOnceChatedFlag writes the flag and checkIM reads it back. Both find the
 * preferences file through the "xn_spname" entry of the SDK configs and the key
 * "<_suid>_oncechated". startIMconnection returns early unless server settings with an MQTT server
 * entry exist and checkIM reports the flag as set. Both preference paths swallow exceptions, so a
 * missing context or config simply reads as "not set".
 */
package cn.xiaoneng.im;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNSPHelper;

/****
 * IM后台服务代理类
 */
public class XNIMService {

    private static XNIMService xnmqttim = null;

    /**
     * Creates the instance on first call and returns that same object on later calls.
     */
    public static XNIMService getInstance() {
        if (xnmqttim == null) {
            xnmqttim = new XNIMService();
        }
        return xnmqttim;
    }

    int start = 0;

    /****
     * 初始化IM链接
     */
    public void initIMconnection() {

    }

    /**
     * Returns false when there is no app context, the preferences name is null or blank, or any
     * exception occurs, so only a stored true passes.
     */
    private boolean checkIM() {
        try {
            if (GlobalParam.getInstance()._appContext == null)
                return false;
            String spname = (String) GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname");
            if (spname == null || spname.trim().length() == 0) return false;
            XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, spname);
            return sp.getBoolean(GlobalParam.getInstance()._suid + "_oncechated");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Mirrors checkIM's lookup and stores true under the same key; it does nothing if the context
     * or preferences name is missing.
     */
    public void setOnceChatedFlag() {
        try {
            if (GlobalParam.getInstance()._appContext == null)
                return;
            String spname = (String) GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname");
            if (spname == null || spname.trim().length() == 0) return;
            XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, spname);
            sp.putBoolean(GlobalParam.getInstance()._suid + "_oncechated", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /****
     * 启动IM链接
     */
    public void startIMconnection() {
        // The checks run cheapest first, and checkIM is only reached when both server fields are
        // present.
        if (GlobalParam.getInstance()._initServers == null)
            return;
        if (GlobalParam.getInstance()._initServers._immqttsever == null)
            return;
        if (!checkIM())
            return;
    }

    /****
     * 停止IM链接
     */
    public void stopIMconnection() {
    }

    public void destory() {
    }

    /****
     * 更新会话信息
     */
    public void updateChatVisitor() {
    }

    ;
}
