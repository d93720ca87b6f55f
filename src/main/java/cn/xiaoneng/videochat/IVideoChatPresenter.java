package cn.xiaoneng.videochat;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * 视频接口
 */

public interface IVideoChatPresenter {

    /**
     * 初始化
     *
     * @param context
     */
    void init(Context context, IChatVideoStatusChangeListener iChatVideoStatusChangeListener);

    /**
     * 加入房间
     */
    void joinChannel(String talkID);

    /**
     * 设置本地视频
     *
     * @param context
     * @param parent
     */
    void setupLocalVideo(Activity context, ViewGroup parent);

    /**
     * 设置远程视频
     *
     * @param context
     * @param parent
     */
    void setupRemoteVideo(Context context, ViewGroup parent);

    /**
     * 切换摄像头
     */
    void switchCamera();

    /**
     * 设置麦克风
     *
     * @param mute
     */
    void muteLocalAudioStream(boolean mute);

    /**
     * 设置摄像头
     *
     * @param mute
     */
    void muteLocalVideoStream(boolean mute);

    /**
     * 离开房间
     */
    void levelChannel();

    /**
     * 显示通知
     */
    void showNotify(String taskId, String id, String nick, int status);

    /**
     * 生命周期结束
     */
    void destroy();

}
