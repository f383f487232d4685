package com.calvilio.union.ad.shortcut;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 存储路径与空间
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    /**
     * The external storage root when it is mounted, else the app's own files folder.
     */
    public static String getSdCardPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return context.getFilesDir().getPath();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * True when the folder exists (or can be made) and is writable.
     */
    public static boolean canWriteTo(String path) {
        File dir = new File(path);
        return (dir.exists() || dir.mkdirs()) && dir.canWrite();
    }

    public static long getUsableSpace(String path) {
        return new File(path).getUsableSpace();
    }
}
