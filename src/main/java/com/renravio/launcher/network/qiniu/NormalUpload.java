/*
 * Upload subclass whose manager hook builds a Qiniu UploadManager with the library's default
 * configuration.
 */
package com.renravio.launcher.network.qiniu;

import com.qiniu.android.storage.UploadManager;

/**
 * 普通上传，创建默认UploadManager
 */
public class NormalUpload extends Upload {
    public NormalUpload() {

    }

    @Override
    protected UploadManager creatUploadManager() {
        return new UploadManager();
    }
}
