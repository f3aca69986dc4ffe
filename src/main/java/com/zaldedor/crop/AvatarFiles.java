/*
 * Returns a JPEG file named avatar_yyyyMMdd_HHmmss.jpg in the LocalPath.VR_AVATAR directory,
 * creating the directory first if it is missing. Only the path is built, not the file, and two
 * calls in the same second get the same name.
 */
package com.zaldedor.crop;

import com.renravio.launcher.localization.LocalPath;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AvatarFiles {
    public static File createAvatarFile() {
        File fileDir = new File( LocalPath.VR_AVATAR );
        if(!fileDir.exists()) {
            fileDir.mkdirs();
        }
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = new File( LocalPath.VR_AVATAR + File.separator + "avatar_" + timeStamp + ".jpg");
        return file;
    }


}
