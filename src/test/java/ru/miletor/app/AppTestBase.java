package ru.miletor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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
        return reply(post(pluginId, method, new JSONObject(options)));
    }

    /** Posts a call as the web layer does and returns its callback id. */
    private String post(String pluginId, String method, JSONObject options) throws Exception {
        String callbackId = "cb" + (++callbacks);
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        assertNotNull("androidBridge", bridge);
        bridge.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", method)
                .put("options", options)
                .toString());
        return callbackId;
    }

    /** Waits for the next message the bridge sends to the web layer for callbackId. */
    protected JSONObject reply(String callbackId) throws Exception {
        String mark = "\"callbackId\":\"" + callbackId + "\"";
        boolean replied = waitFor(10_000, () -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            return js != null && js.contains(mark);
        });
        if (!replied) throw new AssertionError("no reply for " + callbackId);
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        webView.evaluateJavascript("", null);
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /**
     * Runs the main looper (where Android delivers results) until done holds or timeoutMs passes,
     * while the app's other threads work; returns whether done held.
     */
    protected static boolean waitFor(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            Thread.sleep(5);
        }
    }

    /**
     * Calls a plugin method that asks the system for a permission, answers the system request as
     * the user would and returns the reply's "granted". Android allows one request per activity.
     */
    protected boolean systemRequest(String pluginId, String method, String permission, boolean grant)
            throws Exception {
        String callbackId = post(pluginId, method, new JSONObject());
        waitFor(10_000, () -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("system permission request", asked);
        assertArrayEquals(new String[] {permission}, asked.requestedPermissions);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return reply(callbackId).getJSONObject("data").getBoolean("granted");
    }

    /** Subscribes like the web layer's addListener and returns the callback id its events carry. */
    protected String listen(String pluginId, String event) throws Exception {
        String callbackId = post(pluginId, "addListener", new JSONObject().put("eventName", event));
        // Plugin calls run in order on one thread: once this answers, the listener is registered.
        call(pluginId, "isSupported", "{}");
        return callbackId;
    }
}
