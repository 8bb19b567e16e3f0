package app.jsview.item;

import com.pelravo.js_view_app.MiniApp;
import com.pelravo.js_view_app.view.JSViewItem;

/**
 * Reloads the owning JSViewItem when the mini app asks for it.
 */
public final class ReloadForwarder implements MiniApp.ReloadAble {
    public final JSViewItem item;

    public ReloadForwarder(JSViewItem item) {
        this.item = item;
    }

    @Override
    public final void reload(MiniApp miniApp){
        // The MiniApp argument is ignored. It is always the owning item that reloads.
        item.reload();
    }
}
