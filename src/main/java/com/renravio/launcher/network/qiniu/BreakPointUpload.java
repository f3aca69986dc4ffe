/*
 * Subclass of Upload that UploadService creates for each queued file.
 */
package com.renravio.launcher.network.qiniu;

import com.qiniu.android.storage.UploadManager;

/**
 * 七牛断点续传
 */
public class BreakPointUpload extends Upload {

    @Override
    protected UploadManager creatUploadManager() {
        return null;
    }
}
