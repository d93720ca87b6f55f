/*
 * Reports success, or failure with an integer error code.
 */
package cn.xiaoneng.manager.inf.outer;

/**
 * Description: 核心回调接口
 */
public interface NtalkerCoreCallback {
    public void successed();

    public void failed(int errorCode);
}
