/*
 * Reads storage mount state and path, free space at a path and free memory, converting byte counts
 * to whole megabytes.
 */
package com.litesuits.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Storage and memory figures, in megabytes.
 */
public class MenInfo {

    /**
     * 1,048,576 bytes; integer division by it floors, so anything under one megabyte reads as 0.
     */
    private static final long MB = 1024 * 1024;

    public static boolean checkSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Free space at the path in megabytes.
     */
    public static long getAvailableStore(String path) {
        // Block count and block size are both int, and the return widens to long before
        // multiplying, so 2,621,440 blocks of 4096 bytes give 10,737,418,240 bytes, or 10240 MB,
        // without overflow.
        StatFs statFs = new StatFs(path);
        // getAvailableBytes only exists from API 18; the app runs from API 14.
        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / MB;
    }

    /**
     * Free memory in megabytes.
     */
    public static long getMem_UnUsed(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.availMem / MB;
    }
}
