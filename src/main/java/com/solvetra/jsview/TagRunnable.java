package com.solvetra.jsview;

import com.pelravo.chmarket.MainActivity;
import com.pelravo.js_view_app.LoadUrlHolder;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;

import asyncapi.IdleGuard;

import java.util.ArrayList;

/**
 * Runs one of several fixed actions chosen by tag. target must be of the type that tag casts to,
 * or run throws ClassCastException.
 */
public final class TagRunnable implements Runnable {
    public final int tag;
    public final Object target;

    public TagRunnable(final int tag, final Object target) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (tag) {
            case 0:
                JsView.runUpdateNetStatus((JsView)target);
                break;
            case 1:
                CoreSlot.processPendingTasks((CoreSlot)target);
                break;
            case 2:
                MainActivity.runCheckVersion((MainActivity)target);
                break;
            case 3:
                ((LoadUrlHolder)target).miniApp.loadUrl();
                break;
            case 4:
                ((JSLocalizationUtil.LocalizationCallback)target).onJSNothingToUpdate();
                break;
            // Any tag outside 0..4 is treated as an IdleGuard. ready is set and the queued tasks
            // run while tasks is locked, so a task that waits on another thread taking this lock
            // can deadlock. The list is not cleared here.
            default:
                synchronized (((IdleGuard)target).tasks) {
                    ((IdleGuard)target).ready = true;
                    for (Runnable runnable : (ArrayList<Runnable>)((IdleGuard)target).tasks) {
                        runnable.run();
                    }
                }
        }

    }
}
