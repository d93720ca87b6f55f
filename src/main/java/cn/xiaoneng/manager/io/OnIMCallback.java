/*
 * Receives IM login status codes and per-message send results.
 */
package cn.xiaoneng.manager.io;

/**
 * Description： sdk回调接口
 */
public interface OnIMCallback {
    public void onLoginStatus(int status);

    public void onSendMsgStatus(String key, boolean flag);
}
