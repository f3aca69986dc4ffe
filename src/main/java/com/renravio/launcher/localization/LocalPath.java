/*
 * Holds the app's storage paths, each a folder under one root on external storage; the values are
 * built once, when the class loads.
 */
package com.renravio.launcher.localization;

import android.os.Environment;

public class LocalPath {
    public static String ROOT =  Environment.getExternalStorageDirectory() + "/vrstar";
    public static String VR_TEST = ROOT + "/vr_test";
    public static String VR_AVATAR = ROOT + "/avatar";

    public static String ACCOUNT = ROOT + "/account";
    public static String AVATAR_PHOTO =  ROOT + "/avatar/\u966a\u4f34\u661f\u7403VR";

}
