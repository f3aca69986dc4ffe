/*
 * Reports a download's byte progress, completion or failure per URL, on the worker thread except
 * when the network check fails up front.
 */
package com.renravio.launcher.network.download;

public interface DownloadListener {
    public void onComplete(String url);

    public void onProgress(String url, long index, long total);

     public void onError(String url,String error);
}
