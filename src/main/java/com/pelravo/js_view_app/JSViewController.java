package com.pelravo.js_view_app;

import com.pelravo.js_view_app.bean.MiniAppParams;

/**
 * Opens mini apps for the bridge. True means the open started.
 */
public interface JSViewController {
    boolean openMiniApp(MiniAppParams params);

    boolean openMiniAppInNewTab(MiniAppParams params);
}
