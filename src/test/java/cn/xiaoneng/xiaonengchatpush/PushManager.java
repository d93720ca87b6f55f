package cn.xiaoneng.xiaonengchatpush;

import cn.xiaoneng.Recorder;
import cn.xiaoneng.push.IPushManager;

/** Stands in for the push plug-in an app may ship; records what the SDK asks of it. */
public class PushManager {
    /**
     * Static and never cleared, so earlier tests' calls stay recorded.
     */
    public static final Recorder CALLS = new Recorder();
    private static final IPushManager INSTANCE = CALLS.as(IPushManager.class);

    public static IPushManager getInstance() {
        return INSTANCE;
    }
}
