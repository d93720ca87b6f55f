/*
 * Methods called from page JavaScript inside a WebView. Only members marked @JavascriptInterface
 * are exposed to script on current Android versions, and WebView invokes them on a background
 * thread rather than the UI thread. Each exposed method logs its input and passes it on to
 * SDKCoreManager. URLs and page names go to setHyperMsg, JSON strings to setHyper4OpenOtherPage,
 * and message text to sendHyperText.
 */
package cn.xiaoneng.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.xiaoneng.manager.SDKCoreManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;

public class HyperJavascript {

    Context context;
    WebView webview;
    public static String rate ="";

    public HyperJavascript(){

    }

    public HyperJavascript(Context context, WebView webview) {
        this.context = context;
        this.webview = webview;
    }

    @JavascriptInterface
    public void OpenWebUrl(String url) {
        NLogger.t("超媒体").i("超媒体交互url=" + url);
        // The url is passed through unchanged, with no parsing or validation.
        SDKCoreManager.getInstance().setHyperMsg(url);
    }
    @JavascriptInterface
    public void OpenOtherPage(String jsonStr) {
        try {
            NLogger.t("超媒体").i("超媒体交互jsonStr=" + jsonStr);
            // Exceptions raised while forwarding are caught here, so they do not travel back
            // across the JavaScript bridge.
            SDKCoreManager.getInstance().setHyper4OpenOtherPage(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void OpenNTalkerPage(String page) {
        NLogger.t("超媒体").i("超媒体交互page=" + page);
        // The page name takes the same path as a URL in OpenWebUrl.
        SDKCoreManager.getInstance().setHyperMsg(page);
        if (page.equals("leavemsg")) {

        } else if (page.equals("apprise")) {

        } else {

        }
    }

    int clicknum = 0;
    @JavascriptInterface
    public void SendMessage(int mode, int clicknums, String content) {
        // mode and clicknums are only logged; content is the only argument that reaches
        // sendHyperText.
        NLogger.t("超媒体").i("超媒体交互mode: %s; content: %s; clicknums: %s",mode,content,clicknums);
        SDKCoreManager.getInstance().sendHyperText(content);
    }
    @JavascriptInterface
    public void Openkeyboard(String tag) {//超媒体-打开键盘
    }
    @JavascriptInterface
    public void OpenDialog(String tag) {
    }
}
