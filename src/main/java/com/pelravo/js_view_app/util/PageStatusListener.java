/*
 * Page status callbacks that default to no-ops, so subclasses override only the events they need.
 */
package com.pelravo.js_view_app.util;

/**
 * 页面状态监听，方法默认为空实现
 */
public abstract class PageStatusListener {
        public void tryNextBackupIntent() {
        }

        public void notifyVisibleReady() {
        }

        public void notifyPageLoaded() {
        }
}
