/*
 * Parses local rules off the main thread and returns the result on it. Kind 0 re-posts a kind-1
 * copy to workerHandler. Kind 1 uses the given rules list, or parses data with parseLocalRules
 * when the list is null. It then posts a kind-2 RuleApplyTask with that list to mainHandler.
 */
package app.jsview.rules;


import java.util.ArrayList;

// kind 0：切换到工作线程执行；其他：解析本地规则后把结果投递到主线程
public final class RuleTask implements Runnable {

    public final RuleManager manager;
    /**
     * When non-null, passed on unchanged and data is not parsed.
     */
    public final ArrayList rules;
    public final String data;
    public final int kind;

    public RuleTask(RuleManager manager_new, ArrayList rules_new, String data_new, int kind_new) {
        kind = kind_new;
        manager = manager_new;
        rules = rules_new;
        data = data_new;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String data = this.data;
        ArrayList rules = this.rules;
        RuleManager manager = this.manager;
        switch (kind) {
            case 0:
                RuleTask task = new RuleTask(manager, rules, data, 1);
                manager.workerHandler.post(task);
                break;

            default:
                if (rules == null) {
                    rules = manager.parseLocalRules(data);
                }

                RuleApplyTask cacheTask = new RuleApplyTask(manager, rules, 2);
                manager.mainHandler.post(cacheTask);
                break;
        }

    }
}
