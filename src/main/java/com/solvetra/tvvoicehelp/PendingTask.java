/*
 * Defers one of several jobs as a Runnable. Six untyped slots hold the job's objects, and taskType
 * picks the job run performs and how it casts each slot: 0 hands strings to VoiceConnectClient, 1
 * opens a window through the runtime bridge, 2 and 3 open a mini app from parsed params, 4 applies
 * localization, and any other value sends an async command reply over a Messenger. Each
 * constructor fills the slots in its own order, and run must read them in that same order.
 */
package com.solvetra.tvvoicehelp;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import util.StringUtils;

import app.bridge.callback.OpenMiniAppCallback;
import app.bridge.callback.OpenWindowCallback;

import com.solvetra.jsview.JsPromise;
import com.pelravo.js_view_app.JSViewController;
import com.pelravo.js_view_app.bean.MiniAppInfo;
import com.pelravo.js_view_app.bean.MiniAppParams;
import com.pelravo.js_view_app.bridge.JsViewRuntimeBridge;
import com.pelravo.js_view_app.localization.JSLocalizationUtil;
import com.pelravo.js_view_app.parser.ParserCallback;

import asyncapi.AsyncApiManager;
import asyncapi.AsyncCommand;

import app.jsview.internal.ObjectPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runnable that performs one of several deferred jobs, selected by {@code taskType}.
 */
public final class PendingTask implements Runnable {

	/**
	 * What each slot holds depends on taskType; reading one with the wrong type throws
	 * ClassCastException inside run.
	 */
	public final Object target;
	public final Object context;
	public final Object data;
	public final Object callback;
	public final Object name;
	public final int taskType;
	
	/**
	 * The caller must place objects where the case casts them; for type 0, name, data, context and
	 * callback must all be Strings.
	 */
	public PendingTask(Object target, Object name, Object data, Object context, Object callback, int taskType)
	{
		this.taskType = taskType;
		this.target = target;
		this.name = name;
		this.data = data;
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Fills the layout cases 2 and 3 read: baseUrl in name, extraParams in context, promise in
	 * callback.
	 */
	public PendingTask(ParserCallback owner, MiniAppParams params, String baseUrl, MiniAppParams extraParams, JsPromise promise, int taskType)
	{
		this.taskType = taskType;
		this.target = owner;
		this.data = params;
		this.name = baseUrl;
		this.context = extraParams;
		this.callback = promise;
	}

	/**
	 * Type is fixed at 1; the promise goes into context and appInfo into callback, which is the
	 * order case 1 casts them in.
	 */
	public PendingTask(JsViewRuntimeBridge bridge, HashMap args, JsPromise promise, String url, MiniAppInfo appInfo) {
		this.taskType = 1;

		this.target = bridge;
		this.data = args;
		this.context = promise;
		this.name = url;
		this.callback = appInfo;
	}

	/**
	 * Type is fixed at 4; context holds the Android Context here.
	 */
	public PendingTask(JSLocalizationUtil util, Context context, MiniAppParams params, String value, JSLocalizationUtil.LocalizationCallback localizationCallback) {
		this.taskType = 4;

		this.target = util;
		this.data = params;
		this.context = context;
		this.callback = localizationCallback;
		this.name = value;
	}

	@Override
	public void run()
	{
		switch (this.taskType) {
			case 0:{
				VoiceConnectClient.dispatch((VoiceConnectClient) this.target, (String) this.name, (String) this.data, (String) this.context, (String) this.callback);
				break;
			}
			case 1:{
				JsViewRuntimeBridge.openWindowInternal((JsViewRuntimeBridge) this.target, (HashMap) this.data, (JsPromise) this.context, (String) this.name, (MiniAppInfo) this.callback);
				break;
			}
			case 2:{
				ObjectPair owner = (ObjectPair) this.target;
				MiniAppParams params = (MiniAppParams) this.data;
				String baseUrl = (String) this.name;
				MiniAppParams extraParams = (MiniAppParams) this.context;
				JsPromise promise = (JsPromise) this.callback;
				params.setBaseUrl(baseUrl);
				// The start params' url is the raw one the parser read: the parsed url stays.
				extraParams.setUrl(null);
				params.replace(extraParams);
				OpenWindowCallback windowCallback = (OpenWindowCallback) owner.first;
				// The key returned for the new window's observer is stored in the params; if the
				// open fails, that observer is stopped, released and cleared below.
				params.setKey(windowCallback.bridge.initSubWindowObserver(promise));
				JsViewRuntimeBridge bridge = windowCallback.bridge;
				// Fill in missing engine settings from the current mini app
				if (TextUtils.isEmpty(params.getEngineUrl())) {
					params.setEngineUrl(bridge.mJsViewItem.getMiniApp().getParams().getEngineUrl());
				}
				if (TextUtils.isEmpty(params.getCoreVersionRange())) {
					params.setCoreVersionRange(bridge.mJsViewItem.getMiniApp().getParams().getCoreVersionRangeWithDefault());
				}
				// Trace: with no controller the message is "Inability openMiniApp, controller is
				// null"; if openMiniApp returns false it stays "openMiniApp reject"; on true it
				// becomes null and the promise is not settled here.
				boolean openRet = false;

				String errMsg = "openMiniApp reject";
				if (bridge.mJsViewItem.getJsViewController() != null) {
					openRet = bridge.mJsViewItem.getJsViewController().openMiniApp(params);
					if (openRet) {
						errMsg = null;
					}
				} else {
					errMsg = "Inability openMiniApp, controller is null";
				}
				// Failure rejects the promise with code 3 after the sub-window observer is
				// dropped, so no stale observer stays on the bridge.
				if (!openRet) {
					if (bridge.mSubWindowDataObserver != null) {
						bridge.mSubWindowDataObserver.stopWatching();
						bridge.mSubWindowDataObserver.release();
						bridge.mSubWindowDataObserver = null;
					}
					bridge.promiseCallback(true, promise, 3, errMsg);
				}

				Log.d("JsViewRuntimeBridge", "openWindow:" + openRet);
				break;
			}
			case 3:{
				ObjectPair owner = (ObjectPair) this.target;
				MiniAppParams params = (MiniAppParams) this.data;
				String baseUrl = (String) this.name;
				MiniAppParams extraParams = (MiniAppParams) this.context;
				JsPromise promise = (JsPromise) this.callback;
				params.setBaseUrl(baseUrl);
				// The start params' url is the raw one the parser read: the parsed url stays.
				extraParams.setUrl(null);
				params.replace(extraParams);
				OpenMiniAppCallback holder = (OpenMiniAppCallback) owner.first;
				// Fill in missing engine settings from the current mini app
				if (TextUtils.isEmpty(params.getEngineUrl())) {
					params.setEngineUrl(holder.bridge.mJsViewItem.getMiniApp().getParams().getEngineUrl());
				}
				if (TextUtils.isEmpty(params.getCoreVersionRange())) {
					params.setCoreVersionRange(holder.bridge.mJsViewItem.getMiniApp().getParams().getCoreVersionRangeWithDefault());
				}
				JSViewController jsViewController = holder.bridge.mJsViewItem.getJsViewController();
				JsViewRuntimeBridge bridge = holder.bridge;
				// Unlike case 2, this case settles the promise in every branch (code 1 with an
				// empty message on success, code 3 otherwise) and sets up no sub-window observer.
				boolean result = false;
				if (jsViewController != null) {
					result = bridge.mJsViewItem.getJsViewController().openMiniApp(params);
					if (!result) {
						bridge.promiseCallback(true, promise, 3, "openMiniApp reject");
					} else {
						bridge.promiseCallback(false, promise, 1, "");
					}
				} else {
					bridge.promiseCallback(true, promise, 3, "Inability openMiniApp");
				}
				Log.d("JsViewRuntimeBridge", "openMiniApp:" + result);
				break;
			}
			case 4:
				JSLocalizationUtil.applyLocalization(((JSLocalizationUtil)this.target), (Context)this.context, (MiniAppParams)this.data, (String)this.name, (JSLocalizationUtil.LocalizationCallback)this.callback);
				break;
			// Any taskType outside 0 to 4 lands here and is treated as a finished async command.
			default:{
				AsyncApiManager manager = (AsyncApiManager) this.target;
				String cmdId = (String) this.name;
				AsyncCommand command = (AsyncCommand) this.data;
				Bundle resultData = (Bundle) this.context;
				ObjectPair finishCallback = (ObjectPair) this.callback;
				Log.d("AsyncApiManager", "Finished cmd id=" + cmdId);
				// The reply goes to the messenger registered under the command's client name; if
				// none is found, only a log line is written, and the finish callback is still
				// released.
				Messenger messenger = manager.messengerManager.messengers.get(command.clientName);
				StringBuilder builder = new StringBuilder("sendAsyncCallAck: reply ack client_name=");
				String clientName = command.clientName;
				StringUtils.appendAndLog(builder, clientName, "MessengerManager");
				if (messenger == null) {
					StringUtils.logValue("Lost messenger for name=", clientName, "MessengerManager");
				} else {
					// The reply echoes the command's id and seq, so the client can match it to its
					// request, and carries the result under "data".
					Bundle ack = new Bundle();
					ack.putString("id", command.id);
					ack.putInt("seq", command.seq);
					ack.putBundle("data", resultData);
					Message message = new Message();
					message.what = 2;
					message.setData(ack);
					// A RemoteException is logged and not rethrown, so the release below still
					// runs.
					try {
						messenger.send(message);
					} catch (RemoteException e) {
						Log.e("MessengerManager", "Lost connection warning:", e);
					}
				}
				// The finish callback is optional and is released only when present.
				if (finishCallback != null) {
					finishCallback.release();
				}
				break;
			}
		}

	}
}
