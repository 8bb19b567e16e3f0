/*
 * Pairs a JsView with its renderer proxy and manages a full-size FrameLayout overlay placed on
 * that view. Showing creates and adds the overlay only when none exists. Hiding removes the
 * overlay and drops it, so repeated calls with the same value change nothing.
 */
package app.jsview.rules;

import android.widget.FrameLayout;

import com.solvetra.jsview.JsView;
import com.solvetra.jsview.JsViewCoreProxy;

// 与特定View绑定的Rules层
public final class OverlayHolder {
    public final JsView jsView;
    public final JsViewCoreProxy renderer;
    /**
     * Non-null exactly while the overlay is attached to jsView through this holder.
     */
    public FrameLayout overlay = null;

    public OverlayHolder(JsView jsView_new, JsViewCoreProxy render_new) {
        this.jsView = jsView_new;
        this.renderer = render_new;
    }

    public final void setOverlayVisible(boolean visible) {
        JsView v = this.jsView;
        if (visible) {
            if (this.overlay == null) {
                this.overlay = new FrameLayout(v.getContext());
                v.addView(this.overlay, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
        } else {
            if (this.overlay != null) {
                v.removeView(this.overlay);
                this.overlay = null;
            }
        }

    }
}
