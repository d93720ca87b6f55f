package cn.xiaoneng.xiaonengchatagora;

import cn.xiaoneng.Recorder;
import cn.xiaoneng.videochat.IVideoChatPresenter;

/** Stands in for the video plug-in an app may ship; records what the SDK asks of it. */
public class NtChatAgora {
    /**
     * Static and never cleared, so calls from earlier tests stay recorded.
     */
    public static final Recorder CALLS = new Recorder();
    private static final IVideoChatPresenter INSTANCE = CALLS.as(IVideoChatPresenter.class);

    public static IVideoChatPresenter getInstance() {
        return INSTANCE;
    }
}
