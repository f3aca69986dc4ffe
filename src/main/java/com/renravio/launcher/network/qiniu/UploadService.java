/*
 * Bound Android service that runs file uploads on a shared static thread pool. Clients bind, get
 * UploadBind from onBind, reach the service through getService and call startUpload. Each
 * submitted task builds a BreakPointUpload, registers this service as its IUploadListener and
 * uploads the file with its local path also used as the key.
 */
package com.renravio.launcher.network.qiniu;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UploadService extends Service implements IUploadListener {
    /**
     * Created in onCreate, which Android runs before onBind, so clients never receive null here.
     */
    private UploadBind mBind;

    /** 线程池 */
    private static ThreadPoolExecutor sPoolExecutor = new ThreadPoolExecutor(
            3, 5, 500, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(3),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    @Override
    public IBinder onBind(Intent intent) {
        return mBind;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBind = new UploadBind();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Binder that hands bound clients a direct reference to this service instance.
     */
    class UploadBind extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    /**
     * 在线程池中以断点续传方式上传文件
     *
     * @param filePath 上传文件本地所在文件路径，同时作为云端的文件名(key)
     * @param params 上传参数
     */
    public void startUpload(final String filePath, final Map<String, String> params) {
        // The pool has 3 core threads, at most 5 threads and 3 queue slots. With 5 tasks running
        // and 3 waiting, a ninth submission evicts the oldest waiting task with no callback.
        sPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Upload upload;
                upload = new BreakPointUpload(); //断点续传
                upload.creatUploadManager();
                // Progress and result callbacks for this task are sent to this service's
                // uploadProgress and uploadStat.
                upload.addUploadListener(UploadService.this); // 添加回调函数
                upload.uploadFile(filePath, filePath, "", params);
            }
        });
    }

    @Override
    public void uploadProgress(String filePath, double progress) {

    }

    @Override
    public void uploadStat(String filePath, boolean status, String message,
                           JSONObject response) {

    }
}
