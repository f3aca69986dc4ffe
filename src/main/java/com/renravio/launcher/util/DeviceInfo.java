/*
 * Collects device and app identifiers from the platform, using StarApp's application context for
 * every lookup. Most getters turn a missing value into an empty string rather than null.
 * getAppVersionName instead throws when the package cannot be found.
 */
package com.renravio.launcher.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dordano.StarApp;

/**
 * What the launcher API is told of this device. The values that are URL-encoded are never null.
 */
public class DeviceInfo {
    private static Context context() {
        return StarApp.getAppContext();
    }

    public static String getAppVersionName() throws PackageManager.NameNotFoundException {
        return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
    }

    /**
     * The channel named by the manifest's "channel" meta-data.
     */
    public static String getChannel() {
        try {
            ApplicationInfo info = context().getPackageManager()
                    .getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA);
            // This needs GET_META_DATA, or metaData is null. An absent key, a missing package or a
            // null bundle all end in the empty string.
            if (info.metaData != null && info.metaData.getString("channel") != null) {
                return info.metaData.getString("channel");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The phone's device id, or the Android id when the phone gives none.
     */
    public static String getDeviceId() {
        String id = null;
        try {
            // Reading the telephony id needs the phone-state permission; without it,
            // SecurityException is caught and the Android id is tried.
            id = telephony().getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // An empty id counts as missing too, so a blank telephony id also falls back.
        if (id == null || id.length() == 0) {
            id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getMacAddress() {
        // Asks through the application context. Either the wifi service or its connection info may
        // be absent, and both cases give an empty string.
        WifiManager wifi = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String mac = wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }

    public static String getSubscriberId() {
        String id = null;
        try {
            // There is no fallback here: a refused permission or a null id gives the empty string.
            id = telephony().getSubscriberId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return id == null ? "" : id;
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
