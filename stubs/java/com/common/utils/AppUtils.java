// Stand-in for AppUtils of the maker's utility library: reads the app's manifest meta-data.
package com.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppUtils {

    /**
     * The string under key in the app's manifest meta-data, null when there is none.
     */
    public static String getMetaDataInApp(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            DLog.e(e);
            return null;
        }
    }
}
