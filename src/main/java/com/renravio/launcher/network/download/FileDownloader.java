/*
 * Downloads one URL into a file on external storage using a shared background pool. download
 * checks connectivity on the calling thread; the pool task then connects, reconnects while the
 * status is not 200, and streams the body to the file, reporting bytes as it goes. A listener must
 * be set before download, because every outcome goes to it without a null check. onComplete
 * follows only a fully written file.
 */
package com.renravio.launcher.network.download;

import com.renravio.launcher.util.FileUtils;
import com.renravio.launcher.util.NetworkUtils;
import com.dordano.accountsdk.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileDownloader {


    private String url;
    /**
     * Shared by all downloaders: 5 core threads, then 3 queued tasks, then extra threads up to 10,
     * which end after 500 ms idle; e.g. the 9th concurrent download starts a 6th thread. With 10
     * running and 3 waiting, a new task evicts the oldest waiting one, whose listener gets no
     * callback.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10, 500, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.DiscardOldestPolicy());
    private DownloadListener listener;
    /**
     * Extra connection attempts after a non-200 status, so a download makes at most 3 connections.
     */
    private int mRetryCount = 2;

    public FileDownloader(String url) {
        this.url = url;
    }

    /**
     * 网络连接
     *
     * @param url 网络地址
     * @throws java.io.IOException
     */
    private HttpURLConnection openConnection(String url) throws IOException {

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Waits 10 s to connect and 60 s between reads; a timeout throws IOException and is
        // reported as a failed download.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);

        return conn;
    }

    /**
     * 写入到文件
     */
    private boolean saveStream(String fileDir, String fileName, InputStream is, long lenth) throws IOException {
        // If storage is not mounted, the listener is told and false is returned, so the caller
        // skips onComplete.
        if (FileUtils.isExternalStorageMounted()) {
            File file = FileUtils.createFile(fileDir, fileName);
            LogUtils.d("FileDownload", file.getAbsolutePath());
            byte b[] = new byte[8192];
            int j = 0;
            long temp = 0;
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Progress is reported after each chunk of at most 8192 bytes, with the running
                // total and the length given, which is -1 when the server sent no Content-Length.
                while (-1 != (j = is.read(b))) {
                    fos.write(b, 0, j);
                    fos.flush();
                    temp = temp + j;
                    listener.onProgress(url, temp, lenth);
                }
                fos.flush();
            } finally {
                // Closed even when a write fails; the IOException reaches run, which reports the
                // failure.
                fos.close();
            }
            return true;
        } else {
            listener.onError(url,"sd卡未挂载 ...");
        }
        return false;

    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void download(final String dir, final String name) {

        if (!NetworkUtils.getInstance().isNetworkAvailable()) {
            listener.onError(url,"网络未连接...");
        } else {

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int retryCount = mRetryCount;
                        HttpURLConnection urlConn = openConnection(url);
                        // Reconnects immediately; for statuses 500, 500, 200, retryCount goes 2,
                        // 1, 0 and the third connection is used, while a third non-200 throws.
                        while (200 != urlConn.getResponseCode()) {
                            if (retryCount <= 0) {
                                throw new IOException("HTTP " + urlConn.getResponseCode());
                            }
                            urlConn = openConnection(url);
                            retryCount--;
                            LogUtils.d("downLoad", "mRetryCount:" + retryCount);
                        }

                        long length = urlConn.getContentLength();
                        LogUtils.d("downLoad", "length:" + length);
                        InputStream is = urlConn.getInputStream();
                        boolean saved;
                        try {
                            saved = saveStream(dir, name, is, length);
                        } finally {
                            is.close();
                            urlConn.disconnect();
                        }
                        if (saved) {
                            listener.onComplete(url);
                        }
                    } catch (IOException e) {
                        // Any IOException, from connecting, the status check, reading or writing,
                        // ends in the same message.
                        e.printStackTrace();
                        listener.onError(url,"下载失败...");
                    }
                }

            });
        }
    }


}
