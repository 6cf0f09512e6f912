package com.view.ppcs.utils;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Folders for captured pictures, recordings and pause snapshots, under the app's external files.
 */
public class PathUtil {

    public static File getCaptureDir(Context context) {
        return getDir(context, "capture");
    }

    public static File getRecordDir(Context context) {
        return getDir(context, "record");
    }

    public static File getSnapshotDir(Context context) {
        return getDir(context, "snapshot");
    }

    private static File getDir(Context context, String name) {
        File dir = new File(context.getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir;
    }

    private static String getStampedName(String lid) {
        return lid + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public static String getCaptureFileName(String lid) {
        return getStampedName(lid) + ".jpg";
    }

    /**
     * A recording is the camera's JPEG frames one after another.
     */
    public static String getRecordFileName(String lid) {
        return getStampedName(lid) + ".mjpeg";
    }
}
