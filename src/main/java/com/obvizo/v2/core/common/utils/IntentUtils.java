/*
 * Adjusts PendingIntent flags to the running API level.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

public class IntentUtils {

    /** Adds FLAG_IMMUTABLE where the SDK has it: from SDK 31 a PendingIntent needs a mutability flag. */
    public static int getPendingIntentFlags(int flags) {
        // FLAG_IMMUTABLE exists from API 23; older devices get the flags unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return flags | PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }
}
