package com.pelravo.js_view_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.jsview.item.ScreenShotForwarder;
import app.jsview.item.SdkReadyForwarder;

import com.pelravo.chmarket.AppRig;
import com.pelravo.js_view_app.view.JSViewItem;
import com.solvetra.jsview.JsView;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.pluginbase.PluginBaseInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The item classes run the mini app's lifecycle on the started app. */
@RunWith(RobolectricTestRunner.class)
public class AppItemLifecycleTest extends AppRig {
    final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void itemClassesRunTheMiniAppsLifecycle() throws Exception {
        launch();
        until(() -> engine(appUrl) != null);
        JSViewItem item = parent().getRootItem();
        JsViewCore core = engine(appUrl);

        // AppConfigReadyTask: the app info comes from the engine's app config
        assertEquals(item.mAppConfig.getString("AppName"), item.getMiniApp().getAppInfo().appName);

        // RuntimeExceptionForwarder: the engine's faults reach the host; a loaded app keeps its params
        item.mOnJSViewRuntimeException = new JSViewItem.OnJSViewRuntimeException() {
            public void onCoreFatalException(JSViewItem i, Bundle b) { heard.add("fatal " + b.getString("m")); }
            public void onJsException(JSViewItem i, Bundle b) { heard.add("js " + b.getString("m")); }
            public void onJsModuleLoadFailed(JSViewItem i, Bundle b) { heard.add("module " + b.getString("m")); }
        };
        Bundle info = new Bundle();
        info.putString("m", "x");
        core.reportRuntimeException("onJsException", info);
        core.reportRuntimeException("onJsModuleLoadFailed", info);
        assertEquals("[js x, module x]", heard.toString());

        // JSViewAckListener -> ItemActionRunnable(1): a net-state ack makes the bridge tell the page
        core.sendAckEvent(JSViewItem.ACK_TYPE_NET_STATE, 0, "NetState", new Bundle());
        until(() -> core.calls.stream().anyMatch(c -> c.startsWith("emitEvent netStateChange")), 10);
        assertTrue(core.calls.toString(), core.calls.stream().anyMatch(c -> c.startsWith("emitEvent netStateChange")));

        // ScreenShotForwarder and SdkReadyForwarder hand the JsView's data on unchanged
        item.getJsView().screenShot(new ScreenShotForwarder((w, h, px) -> heard.add("shot " + w + "x" + h)));
        JsView.requestSdk(app, "1234", 0, new SdkReadyForwarder(new PluginBaseInterface.SdkReadyCallback() {
            public void onDownloadProgress(String v, int s, int c, int t, int k, String m) { }
            public void onVersionFailed(String v, String m) { heard.add("failed " + v); }
            public void onVersionReady(String v, int type, int suggest) { heard.add("ready " + v); }
        }));
        until(() -> heard.stream().anyMatch(h -> h.startsWith("ready")), 40);
        assertTrue(heard.toString(), heard.contains("shot " + item.getWidth() + "x" + item.getHeight()));
        assertTrue(heard.toString(), heard.contains("ready 1234"));

        // ReloadForwarder: the app asks to reload; the item loads its params again in a new view
        item.getMiniApp().requestReload();
        until(() -> engine(appUrl) != core && engine(appUrl) != null && item.mLoaded);
        assertNotSame(core, engine(appUrl));
        assertTrue(core.calls.contains("closeView"));
    }
}
