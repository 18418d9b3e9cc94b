package ru.miletor.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as a device does (LumiApplication, then MainActivity) and talks to it as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MainActivity activity;
    protected WebView webView;
    private int callbacks;

    @Before
    public void startApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Calls a plugin method through the bridge's androidBridge interface and returns the reply. */
    protected JSONObject call(String pluginId, String method, String options) throws Exception {
        String callbackId = "cb" + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        assertNotNull("androidBridge", bridge);
        bridge.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", method)
                .put("options", new JSONObject(options))
                .toString());
        return reply(callbackId);
    }

    /** Waits for the next message the bridge sends to the web layer for callbackId. */
    protected JSONObject reply(String callbackId) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                webView.evaluateJavascript("", null);
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reply for " + callbackId);
    }

    /** Subscribes like the web layer's addListener and returns the callback id its events carry. */
    protected String listen(String pluginId, String event) throws Exception {
        String callbackId = "cb" + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", "addListener")
                .put("options", new JSONObject().put("eventName", event))
                .toString());
        return callbackId;
    }
}
