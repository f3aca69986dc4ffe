/*
 * Downloads an APK, shows its progress in an ongoing notification, then opens the package
 * installer. start2 checks the static downloading flag and starts the service with a URL and
 * action. onStartCommand chooses the target path and calls beginDownload, which removes any old
 * file and starts a FileDownloader. The downloader callbacks become Handler messages, so the
 * notification, toast and install launch run on the thread that created the service. On finish or
 * failure the handler clears downloading and stops the service.
 */
package com.renravio.launcher.network.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renravio.launcher.localization.LocalPath;
import com.renravio.launcher.network.download.DownloadListener;
import com.renravio.launcher.network.download.FileDownloader;
import com.dordano.accountsdk.R;
import com.dordano.accountsdk.util.LogUtils;

import java.io.File;

public class UpdateService extends Service {
    private final String tag = UpdateService.class.getSimpleName();

    /**
     * Values for msg.what. A progress message carries a percent from 0 to 100 in arg1.
     */
    private final int msgProgress = 1;
    private final int msgFinish = 2;
    private final int msgFailed = 3;

    private NotificationManager notificationManager;

    private int loadingProgress;
    /**
     * The notification is repainted only when the percent rises. For example, reports of 3, 3 and
     * 4 repaint at 3 and 4, and a first report of 0 shows nothing.
     */
    private int lastProgress = 0;
    /**
     * onStartCommand may replace this path. The finish and failure handlers act on whatever value
     * it holds at that time.
     */
    private String apkPath = LocalPath.ROOT + "/ncy.apk";

    private String apkUrl;

    // 是否正在升级或下载中
    public static boolean downloading = false;

    /**
     * Created on the service's creating thread, so message handling runs there and not on the
     * downloader's callback thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {

                switch (msg.what) {

                    case msgProgress:
                        loadingProgress = msg.arg1;
                        LogUtils.d(tag, "mLoadingProcess:" + loadingProgress);
                        if (loadingProgress > lastProgress) {
                            showProgressNotification(loadingProgress);
                            lastProgress = loadingProgress;
                        }
                        break;
                    case msgFinish:
                        // Clearing the flag lets the next start2 call begin a new download.
                        downloading = false;
                        // Removes the progress notification, which showProgressNotification always
                        // posts with id 0.
                        notificationManager.cancel(0);
                        // 下载完毕后开始安装文件
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        LogUtils.d(tag, apkPath);

                        File file = new File(apkPath);
                        // Test builds download to vr_test.apk.tmp and are renamed to vr_test.apk
                        // here. apkPath is reassigned so that the install intent points at the
                        // renamed file.
                        if (apkPath.contains("vr_test")) {
                            apkPath = LocalPath.VR_TEST + "/vr_test.apk";
                            LogUtils.d(tag, "mApkFileLocalPath:" + apkPath);
                            file.renameTo(new File(apkPath));
                        }

                        intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                                "application/vnd.android.package-archive");
                        // A service is not an activity, so starting an activity from it needs a
                        // new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        stopSelf();
                        break;
                    case msgFailed:
                        notificationManager.cancel(0);
                        Toast.makeText(UpdateService.this, "下载失败",
                                Toast.LENGTH_SHORT).show();

                        // The partial file is removed on a separate thread. It is first renamed to
                        // the path plus a timestamp and then deleted; if the rename fails, it is
                        // deleted in place.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 删除下载出错的apk文件
                                File file = new File(apkPath);
                                if (file.exists()) {
                                    File renamed = new File(apkPath + System.currentTimeMillis());
                                    if (file.renameTo(renamed)) {
                                        renamed.delete();
                                    } else {
                                        file.delete();
                                    }
                                }
                            }
                        }).start();

                        downloading = false;
                        stopSelf();
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }

    };

    private void beginDownload() {
        // The handler uses this manager, so beginDownload must run before any message arrives.
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        LogUtils.d(tag, "download start...");
        FileDownloader downloader = new FileDownloader(apkUrl);
        downloader.setListener(new DownloadListener() {
            @Override
            public void onProgress(String url, long current, long total) {
                LogUtils.d(tag, "current" + current);
                // The multiplication is done in long before the cast. For example, current 512 and
                // total 2048 give 25. A total of 0 throws ArithmeticException here.
                int percent = (int) ((100 * current) / total);
                sendProgressMessage(msgProgress, percent);
            }

            @Override
            public void onError(String url, String error) {
                handler.sendEmptyMessage(msgFailed);
            }

            @Override
            public void onComplete(String localFilePath) {
                // The finish message uses arg1 0, which its handler ignores.
                sendProgressMessage(msgFinish, 0);
            }
        });
        // apk 下载文件
        File file = new File(apkPath);
        // Any earlier file at the target path is removed before the download writes a new one,
        // using the same rename-then-delete steps as the failure handler.
        if (file.exists()) {
            File renamed = new File(apkPath + System.currentTimeMillis());
            if (file.renameTo(renamed)) {
                renamed.delete();
            } else {
                file.delete();
            }
        }
        LogUtils.d(tag, file.getParent() + "/" + file.getName());
        // The downloader takes the directory and the file name as separate arguments.
        downloader.download(file.getParent(), file.getName());
    }

    /**
     * 显示下载进度的Notification
     */
    @SuppressWarnings("deprecation")
    private void showProgressNotification(int progress) {
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, 0);
        Notification notification = new Notification();
        notification.icon = R.drawable.push;
        notification.tickerText = "正在下载";
        notification.when = System.currentTimeMillis();
        notification.flags |= Notification.FLAG_ONGOING_EVENT; // 将此通知放到通知栏的"Ongoing"即"正在运行"组中
        notification.flags |= Notification.FLAG_NO_CLEAR; // 表明在点击了通知栏中的"清除通知"后，此通知不清除

        RemoteViews contentView = new RemoteViews(getPackageName(),
                R.layout.layout_update_notification);
        contentView.setTextViewText(R.id.n_title, "下载提示"); // title
        contentView.setTextViewText(R.id.n_text, "当前进度：" + progress
                + "% "); // progress content
        // The bar's maximum of 100 matches the percent computed in onProgress.
        contentView.setProgressBar(R.id.n_progress, 100, progress, false);
        notification.contentView = contentView;
        notification.contentIntent = pendingIntent;
        // Because id 0 is reused, each update replaces the same notification instead of adding a
        // new one.
        notificationManager.notify(0, notification);
    }

    private void sendProgressMessage(int what, int arg1) {
        // Lets downloader callbacks on any thread hand a code and an integer to the handler.
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        handler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Any exception here, such as a missing intent or extra, is printed and the service stops.
        try {
            apkUrl = intent.getStringExtra("apk_url");
            // "update" targets ROOT/ncy.apk and "test" targets VR_TEST/vr_test.apk.tmp. Any other
            // action keeps the current apkPath.
            if ("update".equalsIgnoreCase(intent.getStringExtra("action"))) {
                apkPath = LocalPath.ROOT + "/ncy.apk";
            } else if ("test".equalsIgnoreCase(
                    intent.getStringExtra("action"))) {
                apkPath = LocalPath.VR_TEST + "/vr_test.apk.tmp";
            }
            beginDownload();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing for an empty URL or while a download is marked in progress. The flag is set
     * here by the caller and cleared only in the handler.
     */
    public static void start2(Context context, String url, String action) {
        if (!TextUtils.isEmpty(url) && !downloading) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.setAction("com.renravio.vrlauncher.file_download");
            intent.putExtra("apk_url", url);
            intent.putExtra("action", action);
            context.startService(intent);
            downloading = true;
        }
    }
}
