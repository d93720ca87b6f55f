/*
 * Runs one visitor session against local stubs and waits on each listener step before taking the
 * next. Every listener is a printing proxy that pushes each call, as text, into one shared queue;
 * waitFor drains that queue until a matching call arrives, so the steps must be awaited in the
 * order the SDK raises them. The conversation id is read from the conversation information
 * callback and then used for the send, the stubbed agent's reply and the leave. The stubs are
 * stopped whether the run passes or throws.
 */
package cn.xiaoneng.example;

import android.content.Context;

import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.manager.inf.outer.NtalkerCoreCallback;
import cn.xiaoneng.manager.io.NConverCoreListener;
import cn.xiaoneng.stubs.Stubs;
import cn.xiaoneng.utils.base.GlobalConfig;
import cn.xiaoneng.utils.base.GlobalUtilFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a visitor's app does, against the stubs: init, login, ask for an agent, send a message,
 * hear the agent's answer, leave. Every listener callback is printed. Robolectric is the host.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorChatExample {

    /** Each listener call, printed and queued as "method: first argument". */
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();

    /**
     * Builds a dynamic proxy for a listener interface. Methods that return int get 0 and all
     * others get null, so the SDK sees a listener that only records.
     */
    private <T> T printing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String call = method.getName() + ": " + (args == null ? "" : Arrays.toString(args));
                System.out.println("[" + type.getSimpleName() + "] " + call);
                // Queued after printing. waitFor consumes entries, so a call taken by one wait is
                // gone for the next.
                callbacks.add(call);
                return method.getReturnType() == int.class ? 0 : null;
            }
        }));
    }

    private String waitFor(String method, String part) throws InterruptedException {
        // One 20 s deadline covers the whole wait. Each poll gets only what remains, and once it
        // is used up poll returns null and the loop ends in the exception.
        long end = System.currentTimeMillis() + 20000;
        String call;
        while ((call = callbacks.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // An empty part matches any call of that method, and calls that do not match are
            // dropped.
            if (call.startsWith(method) && call.contains(part)) {
                return call;
            }
        }
        throw new IllegalStateException("no " + method + " in time");
    }

    @Test
    public void visitorChats() throws Exception {
        Stubs stubs = Stubs.start(0, 0);
        try {
            Context context = RuntimeEnvironment.getApplication();
            GlobalConfig config = new GlobalConfig();
            config.serverHeader = stubs.http.baseUrl();
            config.siteId = "kf_9001";

            SDKCoreManager sdk = SDKCoreManager.getInstance();
            sdk.setNSDKCoreListener(printing(NConverCoreListener.class));
            sdk.init(context, config, printing(NtalkerCoreCallback.class));
            waitFor("successed", "");
            sdk.login("visitor-42", "Ada", printing(NtalkerCoreCallback.class));
            waitFor("successed", "");
            // The IM connection counts as up once onIMStatus carries 10, the value NIMClient uses
            // for connected.
            sdk.autoLoginIM(1);
            waitFor("onIMStatus", "10");

            GlobalUtilFactory.getGlobalUtil().templateId = "kf_9001_template_1";
            sdk.startChat();
            String info = waitFor("onConversationInformation", "converid");
            // The queued text is "name: [args]". The slice between the first '[' and the last ']'
            // is the argument list, read here as a JSON object holding body.converid.
            String converid = new JSONObject(info.substring(info.indexOf('[') + 1, info.lastIndexOf(']')))
                    .getJSONObject("body").getString("converid");
            Thread.sleep(500);

            sdk.sendMsg(11, "{\"message\":\"Hi, where is my order?\",\"createTime\":" + System.currentTimeMillis() + "}",
                    1, "example-1", converid, sdk.getNtid());
            // example-1 is the message id passed to sendMsg, so this waits for the status of that
            // very message.
            waitFor("onSendStatus", "example-1");
            stubs.im.agent.say(converid, "Hello Ada, it ships today.");
            System.out.println("Agent's answer arrived: " + waitFor("onReceiveMsg", "ships today"));

            sdk.leaveConversation(converid);
            waitFor("onConversationTerminated", converid);
            sdk.destroyNSDK();
        } finally {
            stubs.stop();
        }
    }
}
