package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.io.NANRErrorListener;
import cn.xiaoneng.push.PushManagerFactory;
import cn.xiaoneng.stt.SttProxy;
import cn.xiaoneng.tts.ITTS;
import cn.xiaoneng.tts.TtsProxy;
import cn.xiaoneng.utils.ANRService;
import cn.xiaoneng.utils.HyperJavascript;
import cn.xiaoneng.videochat.VideoChatProxy;
import cn.xiaoneng.xiaonengchatagora.NtChatAgora;
import cn.xiaoneng.xiaonengchatpush.PushManager;
import cn.xiaoneng.xiaonengchatstt.SttPresenterImpl;
import cn.xiaoneng.xiaonengchattts.IFlyTtsHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** Jobs #32 ANR report, #33 hypermedia bridge and #34 plug-ins. */
public class BridgesTest extends SdkTestBase {

    /**
     * The main looper is kept answering for six seconds, then left stalled; the service must
     * report the stall once and only once.
     */
    @Test
    public void stalledMainThreadIsReportedOnce() throws Exception {
        Recorder anr = new Recorder();
        SDKCoreManager.getInstance().setNANRErrorListener(anr.as(NANRErrorListener.class));
        ServiceController<ANRService> service = Robolectric.buildService(ANRService.class).create();
        try {
            // Draining the main looper every 50 ms answers anything the service posts to it, so no
            // report may come in this window.
            long end = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("an answering main thread is no ANR", anr.calls("handleAnrError").isEmpty());
            // From here nothing idles the main looper any more, so it looks stalled to the
            // service.
            anr.await("handleAnrError", null);
            // Another 5.5 s of stall must not bring a second report.
            Thread.sleep(5500);
            assertEquals(1, anr.calls("handleAnrError").size());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void hypermediaPageReachesTheAppListener() {
        SDKCoreManager.getInstance().setNSDKCoreListener(listener);
        HyperJavascript page = new HyperJavascript();
        page.OpenWebUrl("https://shop.example/item");
        page.OpenOtherPage("{\"page\":\"order\"}");
        page.OpenNTalkerPage("leavemsg");
        page.OpenNTalkerPage("apprise");
        page.SendMessage(1, 1, "I want this one");
        assertEquals("https://shop.example/item", app.calls("getHyperMsg").get(0)[0]);
        assertEquals("leavemsg", app.calls("getHyperMsg").get(1)[0]);
        assertEquals("apprise", app.calls("getHyperMsg").get(2)[0]);
        assertEquals("{\"page\":\"order\"}", app.calls("setHyper4OpenOtherPage").get(0)[0]);
        assertEquals("I want this one", app.calls("sendHyperText").get(0)[0]);
    }

    @Test
    public void pluginsTheAppShipsAreLoadedAndCalled() {
        PushManagerFactory.getInstance().stopPush(context);
        assertSame(context, PushManager.CALLS.calls("stopPush").get(0)[0]);

        ITTS tts = TtsProxy.kernal();
        tts.speak("hello");
        assertEquals("hello", ((IFlyTtsHelper) tts).spoken);

        SttProxy.kernal().startListening();
        assertEquals(1, SttPresenterImpl.CALLS.calls("startListening").size());

        VideoChatProxy.getInstance().joinChannel("talk-1");
        assertEquals("talk-1", NtChatAgora.CALLS.calls("joinChannel").get(0)[0]);
    }

    @Test
    public void withoutPluginsEachLoaderGivesNull() throws Exception {
        // Fresh copies of the SDK classes, so their static lookups run again in a loader that
        // cannot see any plug-in.
        ClassLoader sdk = new WithoutPlugins(getClass().getClassLoader());
        // Each entry point is called reflectively on the fresh copy; a missing plug-in class must
        // give null rather than throw.
        assertNull(sdk.loadClass(PushManagerFactory.class.getName()).getMethod("getInstance").invoke(null));
        assertNull(sdk.loadClass(TtsProxy.class.getName()).getMethod("kernal").invoke(null));
        assertNull(sdk.loadClass(SttProxy.class.getName()).getMethod("kernal").invoke(null));
        assertNull(sdk.loadClass(VideoChatProxy.class.getName()).getMethod("kernal").invoke(null));
    }

    /** Loads the SDK's classes anew where none of an app's plug-ins can be found. */
    private static class WithoutPlugins extends ClassLoader {
        WithoutPlugins(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // This check must come before the next one, because plug-in packages also start with
            // "cn.xiaoneng.".
            if (name.startsWith("cn.xiaoneng.xiaonengchat")) {
                throw new ClassNotFoundException(name);
            }
            // Classes outside the SDK come from the parent, so JUnit and Android types stay the
            // same classes as the test's own.
            if (!name.startsWith("cn.xiaoneng.")) {
                return super.loadClass(name, resolve);
            }
            // SDK classes are defined here instead of being delegated. Their own references then
            // resolve through this loader and meet the plug-in rule above.
            synchronized (getClassLoadingLock(name)) {
                // Defining the same name twice in one loader throws LinkageError, so an already
                // defined class is reused.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    // A class file the parent cannot find gives a null stream, which read turns
                    // into ClassNotFoundException.
                    byte[] bytes = read(getParent().getResourceAsStream(name.replace('.', '/') + ".class"));
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                return loaded;
            }
        }

        private static byte[] read(InputStream in) throws ClassNotFoundException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return out.toByteArray();
            } catch (IOException | NullPointerException e) {
                throw new ClassNotFoundException(e.toString());
            }
        }
    }
}
