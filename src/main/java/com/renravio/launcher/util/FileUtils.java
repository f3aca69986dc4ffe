package com.renravio.launcher.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Makes dir if needed and returns a new, empty file name in it.
     */
    public static File createFile(String dir, String name) throws IOException {
        File folder = new File(dir);
        if (!folder.exists()) {
            // The result of mkdirs is not checked. If it fails, createNewFile throws an
            // IOException.
            folder.mkdirs();
        }
        File file = new File(folder, name);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }
}
