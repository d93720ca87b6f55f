/*
 * Callbacks a video-chat implementation uses to report remote video decoding, users going offline
 * and video muting.
 */
package cn.xiaoneng.videochat;

/**
 * 视频聊天状态变化
 */

public interface IChatVideoStatusChangeListener {
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onUserOffline(int uid, int reason);

    void onUserMuteVideo(int uid, boolean muted);
}
