/*
 * Wraps the static DeviceInfo helper of com.renravio.launcher.util as instance methods, so callers
 * read the channel, device identifier and app version name through one object instead of calling
 * that helper directly.
 */
package com.zenbevio.data;

import android.content.pm.PackageManager;

public class DeviceInfo {

    /**
     * 渠道信息
     */
    public String getLc( ){
        return com.renravio.launcher.util.DeviceInfo.getChannel();
    }

    /**
     * 设备标识
     */
    public String getDt(){
        return com.renravio.launcher.util.DeviceInfo.getDeviceId();
    }

    /**
     * appVersion，获取失败时返回空字符串
     */
    public String getVersion(){
        String version = "";
        try {
            version = com.renravio.launcher.util.DeviceInfo.getAppVersionName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
