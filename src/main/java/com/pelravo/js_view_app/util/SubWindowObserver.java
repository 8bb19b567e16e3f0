package com.pelravo.js_view_app.util;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import com.solvetra.jsview.JsPromise;

import app.jsview.internal.JsViewHelpers;

import okio.Buffer;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SubWindowObserver extends FileObserver {
    private static final String TAG = "SubWindowObserver";
    private boolean mStop;
    private String mPath;
    private JsPromise mJsPromise;
    public SubWindowObserver(String path, JsPromise promise) {
        super(path);
        Log.d(TAG, "path:"+path);
        mPath = path;
        mJsPromise = promise;
    }

    @Override
    public void onEvent(int event, String path) {
        Log.d(TAG, "onEvent！"+event+" "+path);

        // An empty read leaves watching on, so a later write can still deliver the content.
        if(event == FileObserver.MODIFY && !mStop){
            File file = new File(mPath);


            // 读取文件内容，读到非空结果后回调并停止监听
            Source source = null;
            try {
                source = Okio.source(
                        JsViewHelpers.wrapReadStreamWithFile(new FileInputStream(file), file));

                Buffer buffer = new Buffer();
                buffer.writeAll(source);
                String result = buffer.readUtf8();
                if (!TextUtils.isEmpty(result)) {
                    mJsPromise.resolve(result.replaceFirst("JSViewSDK://", ""));
                    stopWatching();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The source is closed whether reading succeeded or failed; read errors are only
                // printed and leave the promise unresolved.
                try {
                    if(source != null)
                        source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void release(){
        File file = new File(mPath);
        file.delete();
    }

    @Override
    public void startWatching() {
        super.startWatching();
        mStop = false;
        Log.d(TAG, "startWatching！");
    }

    @Override
    public void stopWatching() {
        super.stopWatching();
        mStop = true;
        Log.d(TAG, "stopWatching！");


    }
}
