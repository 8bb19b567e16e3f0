package com.solvetra.jsview;

import com.pelravo.chmarket.MainActivity;
import com.pelravo.js_view_app.LoadUrlHolder;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;

import app.dispatch.DispatchTask;
import guard.IdleGuard;
import io.sentry.IOptionsObserver;
import io.sentry.SentryOptions;
import io.sentry.cache.PersistingOptionsObserver;
import io.sentry.g2;
import io.sentry.protocol.SdkVersion;

import java.util.ArrayList;
import java.util.Map;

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
                ((LoadUrlHolder)target).loader.loadUrl();
                break;
            case 4:
                ((JSLocalizationUtil.LocalizationCallback)target).onJSNothingToUpdate();
                break;
            // Every registered options observer must be a PersistingOptionsObserver, or the cast
            // throws. Six option values, read fresh on each pass, are handed to b, each with its
            // own index.
            case 5: {
                SentryOptions options = (SentryOptions)target;
                ThreadLocal threadLocal = g2.a_5;
                for (IOptionsObserver observer : options.getOptionsObservers()) {
                    String release = options.getRelease();
                    PersistingOptionsObserver persistingObserver = (PersistingOptionsObserver)observer;
                    persistingObserver.b(new io.sentry.cache.d(persistingObserver, release, 2));
                    String proguardUuid = options.getProguardUuid();
                    persistingObserver.b(new io.sentry.cache.d(persistingObserver, proguardUuid, 0));
                    SdkVersion sdkVersion = options.getSdkVersion();
                    persistingObserver.b(new DispatchTask(persistingObserver, sdkVersion, 22));
                    String dist = options.getDist();
                    persistingObserver.b(new io.sentry.cache.d(persistingObserver, dist, 1));
                    String environment = options.getEnvironment();
                    persistingObserver.b(new io.sentry.cache.d(persistingObserver, environment, 3));
                    Map<String, String> tags = options.getTags();
                    persistingObserver.b(new DispatchTask(persistingObserver, tags, 23));
                }
                break;
            }
            // Any tag outside 0..5 is treated as an IdleGuard. ready is set and the queued tasks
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
