/*
 * Tracks whether the device has an active network and defers work until it does, through one
 * process-wide instance. Calling start registers for connectivity broadcasts, which keep the
 * cached isConnect flag current; without it, isConnected asks the system on every call. Runnables
 * submitted while offline wait in a locked list that the receiver drains on reconnect, and stop
 * unregisters the receiver and discards that list.
 */
package com.pelravo.js_view_app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 帮助统一管理网络变化。
 */
public class NetworkHelper {

    private static NetworkHelper sInstance;  // 声明一个静态对象

    NetworkListener listener; // 网络监听
    private final LinkedList<Runnable> runnableList = new LinkedList<>();   // 网络未连接状态下的runnable
    /**
     * Null means not yet checked; the receiver overwrites it on each broadcast.
     */
    Boolean isConnect = null;   // app是否已经连接上网络
    private boolean isListening = false;    // 是否有打开监听

    // 网络监听接口
    public interface NetworkListener {
        void onNetworkChange();
    }

    // 获取单例对象
    public static synchronized NetworkHelper getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkHelper();
        }
        return sInstance;
    }

    private NetworkHelper() {
    }

    // 监听网络变化
    private final BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);

    // 检验是否在连接状态
    final boolean isConnectedInternal(Context context) {
        Log.w("net", "isConnectedInternal");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 获取活动的网络连接信息
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network info counts as disconnected.
        return (netInfo != null && netInfo.isConnected());
    }

    // 执行待执行的runnables
    final void drainPendingRunnables() {
        // 加锁
        ArrayList<Runnable> copied;
        // The list is copied and cleared under the lock and then run outside it, so each queued
        // runnable is taken once and anything queued during the run lands in the emptied list.
        synchronized (runnableList) {
            if (runnableList.isEmpty()) {
                return;
            }
            copied = new ArrayList<Runnable>(runnableList);
            runnableList.clear();
        }
        for (Runnable r : copied) {
            try {
                r.run();
            } catch (RuntimeException e) {
                Log.e("net", "runWhenNetConnected runnable failed", e);
            }
        }
    }

    // 清理所有runnable list
    public void clearPendingRunnables() {
        synchronized (runnableList) {
            runnableList.clear();
        }
    }

    // app当前是否连接上网络
    public boolean isConnected(Context context) {
        // 如果isConnect为null或者未打开监听，此次判断网络是否开启
        if (isConnect == null || !isListening) {
            isConnect = isConnectedInternal(context);
        }
        Log.d("net", "isConnected:" + isConnect);
        return isConnect;
    }

    // 网络已连接时直接执行，否则加入待执行列表
    public void runWhenNetConnected(Context context, Runnable runnable) {
        // Connected work runs at once on the calling thread.
        if (isConnected(context)) {
            runnable.run();
        } else {
            synchronized (runnableList) {
                runnableList.add(runnable);
            }
        }
    }

    // 设置网络监听
    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    // 开启网络状态监听广播
    public void start(Context context) {
        // 如果有开启监听直接跳出
        if (isListening) return;
        // 开启
        isListening = true;
        // 创建intent filter
        IntentFilter filter = new IntentFilter();
        // 订阅网络状态变化事件
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 在指定的context上注册广播
        context.registerReceiver(networkReceiver, filter);
    }

    // 停止网络状态监听广播
    public void stop(Context context) {
        // Pending runnables are dropped even when not listening.
        if (!isListening) {
            clearPendingRunnables();
            return;
        }
        isListening = false;
        clearPendingRunnables();
        // Unregistering a receiver not registered on this context throws IllegalArgumentException,
        // which is logged rather than propagated.
        try {
            context.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            Log.w("net", "unregisterReceiver failed", e);
        }
    }

}
