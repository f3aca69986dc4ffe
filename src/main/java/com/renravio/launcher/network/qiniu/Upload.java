/*
 * Wraps a Qiniu UploadManager that a subclass supplies on first use, and passes each upload's
 * progress and completion to every registered listener. The listener list is read each time a
 * callback fires, so a listener added after a callback has fired misses that one.
 */
package com.renravio.launcher.network.qiniu;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 七牛上传基类：子类决定用哪个UploadManager，结果交给每个IUploadListener
 */
public abstract class Upload {
    /**
     * Made lazily by creatUploadManager and reused for every later upload.
     */
    private UploadManager mUploadManager;
    private final List<IUploadListener> mListeners = new ArrayList<IUploadListener>();

    protected abstract UploadManager creatUploadManager();

    public void addUploadListener(IUploadListener listener) {
        mListeners.add(listener);
    }

    /**
     * Uploads the file under key with the upload token; params go along as Qiniu's "x:" variables.
     * Listeners hear the progress, then the key, success, the error message and Qiniu's reply.
     */
    public void uploadFile(String filePath, String key, String token, Map<String, String> params) {
        if (mUploadManager == null) {
            mUploadManager = creatUploadManager();
        }
        Map<String, String> variables = new HashMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Qiniu only passes custom variables whose names start with "x:". For example,
                // params {uid=7} become {x:uid=7}.
                variables.put("x:" + entry.getKey(), entry.getValue());
            }
        }
        // The arguments are the variables, no MIME type, no CRC check, the progress relay and no
        // cancellation signal.
        UploadOptions options = new UploadOptions(variables, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                for (IUploadListener listener : mListeners) {
                    listener.uploadProgress(key, percent);
                }
            }
        }, null);
        mUploadManager.put(filePath, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                for (IUploadListener listener : mListeners) {
                    // info.isOK() supplies the success flag, and the key is the one Qiniu reports
                    // back.
                    listener.uploadStat(key, info.isOK(), info.error, response);
                }
            }
        }, options);
    }
}
