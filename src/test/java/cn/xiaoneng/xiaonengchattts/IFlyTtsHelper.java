package cn.xiaoneng.xiaonengchattts;

import android.content.Context;

import cn.xiaoneng.tts.ITTS;

/** Stands in for the text-to-speech plug-in an app may ship; remembers what it was told to say. */
public class IFlyTtsHelper implements ITTS {
    public String spoken;

    @Override
    public void init(Context context) {
    }

    @Override
    public boolean isSpeaking() {
        // Speaking means text was given and stop has not cleared it. pause and resume leave it
        // unchanged.
        return spoken != null;
    }

    @Override
    public void speak(String text) {
        spoken = text;
    }

    @Override
    public void stop() {
        spoken = null;
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }
}
