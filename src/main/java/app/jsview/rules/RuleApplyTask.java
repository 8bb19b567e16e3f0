/*
 * Applies a RuleManager update on the thread that runs it. Kind 2 takes a list of three items
 * (notice, rule array, server URL) and sets them; any other kind reloads the rules with null. Both
 * branches then refresh the overlays.
 */
package app.jsview.rules;

import org.json.JSONArray;

import java.util.ArrayList;

/** RuleManager follow-ups on the main thread. kind 2: apply local authority data; 3: no request in the gap. */
public final class RuleApplyTask implements Runnable {
    private final Object target;
    private final Object payload;
    private final int kind;

    public RuleApplyTask(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        RuleManager m = (RuleManager) target;
        switch (kind) {
            case 2: {
                ArrayList l = (ArrayList) payload;
                m.notice = (String) l.get(0);
                m.loadRules((JSONArray) l.get(1));
                m.serverUrl = (String) l.get(2);
                // refreshOverlays runs last in both branches, so it sees every field set above it.
                m.clearOnRefresh = true;
                m.refreshOverlays();
                break;
            }
            default:
                m.loadRules(null);
                m.refreshOverlays();
                break;
        }
    }
}
