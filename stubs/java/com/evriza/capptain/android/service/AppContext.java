// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain.android.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** The service's application context, its main thread and the handler running on it. */
public final class AppContext {
    private static Context context;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private AppContext() {
    }

    public static void init(Context appContext) {
	context = appContext;
    }

    public static Context get() {
	return context;
    }

    public static Context getContext() {
	return context;
    }

    public static Handler getHandler() {
	return handler;
    }

    public static Thread getThread() {
	return handler.getLooper().getThread();
    }

    /**
     * The app key of an installed package: its application meta-data "capptain:appId" (null
     * when it declares none).
     * @throws PackageManager.NameNotFoundException when the package is not installed
     */
    public static String getAppKey(String packageName) throws PackageManager.NameNotFoundException {
	Bundle metaData = context.getPackageManager().getApplicationInfo(packageName,
		PackageManager.GET_META_DATA).metaData;
	return metaData == null ? null : metaData.getString("capptain:appId");
    }
}
