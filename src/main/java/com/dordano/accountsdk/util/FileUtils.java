/*
 * Turns a Uri into a filesystem path. A file Uri gives its path directly; for a content Uri, the
 * content resolver is asked for the media row's data column.
 */
package com.dordano.accountsdk.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {
    /**
     * The file behind a file Uri (crop screen, camera) or a media content Uri (album); null when
     * there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Only the first row is read, and getColumnIndexOrThrow throws if the
                        // provider has no such column.
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Any other scheme, a null cursor or an empty result falls through to null.
        return null;
    }
}
