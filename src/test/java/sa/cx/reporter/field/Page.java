package sa.cx.reporter.field;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the shell under Robolectric: starts MainActivity as the launcher does, sends
 * CxShell calls through Capacitor's bridge as the page does, and reads what the shell answers.
 */
class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    final WebView webView;
    private int nextId = 0;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    /** The launcher's intent for the app. */
    static Intent launcher() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Creates the app's activity with the given intent; its window is not drawn yet. */
    static Page created(Intent intent) {
        // Robolectric has no WebView provider: Capacitor is told of one recent enough.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Page page = new Page(Robolectric.buildActivity(MainActivity.class, intent).create());
        idle();
        return page;
    }

    /** Starts the app with the given intent, up to resumed and visible. */
    static Page start(Intent intent) {
        return created(intent).show();
    }

    /** Takes the created activity on to resumed and visible. */
    Page show() {
        controller.start().postCreate(null).resume().visible();
        idle();
        return this;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a CxShell call as the page does and returns its callback id, once the bridge ran it. */
    String send(String method, String options) {
        String id = String.valueOf(++nextId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"CxShell\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        CountDownLatch ran = new CountDownLatch(1);
        bridge.execute(ran::countDown);
        try {
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
        return id;
    }

    /** Adds the page's listener for an event; its events come back under the returned id. */
    String listen(String event) {
        return send("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The last script the shell ran in the web view. */
    String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The last message the shell sent the page, once it is for that callback id, or null. */
    JSONObject answer(String id) {
        for (int i = 0; i < 200; i++) {
            idle();
            String js = lastJs();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                try {
                    JSONObject o = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                    if (id.equals(o.getString("callbackId"))) return o;
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** A call and its answer. */
    JSONObject call(String method, String options) {
        return answer(send(method, options));
    }
}
