package cn.xiaoneng.xiaonengchatstt;

import cn.xiaoneng.Recorder;
import cn.xiaoneng.stt.ISttPresenter;

/** Stands in for the speech-to-text plug-in an app may ship; records what the SDK asks of it. */
public class SttPresenterImpl {
    /**
     * Static and never cleared, so earlier tests' calls stay recorded.
     */
    public static final Recorder CALLS = new Recorder();
    private static final ISttPresenter INSTANCE = CALLS.as(ISttPresenter.class);

    public static ISttPresenter getInstance() {
        return INSTANCE;
    }
}
