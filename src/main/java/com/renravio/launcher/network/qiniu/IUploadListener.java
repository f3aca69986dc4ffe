package com.renravio.launcher.network.qiniu;

import org.json.JSONObject;

/**
 * 文件上传回调接口类
 */
public interface IUploadListener {

    /**
     * 文件上传进度
     * @param filePath 本地上传文件路径 如：/mnt/sdcard/book/2.mp3
     * @param progress 进度
     */
    void uploadProgress(String filePath, double progress);

    /**
     * 上传结果
     * @param filePath 本地上传文件路径 如：/mnt/sdcard/book/2.mp3
     * @param status 上传状态，true:成功，false:失败
     * @param message 信息
     * @param response 七牛返回json数据
     */
    void uploadStat(String filePath, boolean status, String message,
                    JSONObject response);
}
