/*
 * Stores one int per device lid in a private preferences file named "quality"; a lid never saved
 * reads as 2, and apply writes it in the background.
 */
package com.view.ppcs.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The video quality chosen for each device, by its lid.
 */
public class PrefUtil {

    private static SharedPreferences getQualityPrefs(Context context) {
        return context.getSharedPreferences("quality", Context.MODE_PRIVATE);
    }

    public static int getQuality(Context context, String lid) {
        return getQualityPrefs(context).getInt(lid, 2);
    }

    public static void saveQuality(Context context, String lid, int quality) {
        getQualityPrefs(context).edit().putInt(lid, quality).apply();
    }
}
