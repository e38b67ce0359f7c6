// Small working replacement of the embedded analytics SDK's utility class.
package com.evriza.capptain.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

public final class CapptainUtils {

    private static final String SERVICE_CLASS = "com.evriza.capptain.android.service.CapptainService";

    private CapptainUtils() {
    }

    /**
     * The application's meta-data, empty when there is none.
     */
    public static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * The activity's meta-data, empty when there is none.
     */
    public static Bundle getActivityMetaData(Activity activity) {
        try {
            Bundle metaData = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * The intent of the analytics service declared in this application's manifest, or null when
     * none is declared.
     */
    public static Intent resolveCapptainService(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null)
                for (ServiceInfo service : services)
                    if (SERVICE_CLASS.equals(service.name))
                        return new Intent().setComponent(new ComponentName(service.packageName, service.name));
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }
}
