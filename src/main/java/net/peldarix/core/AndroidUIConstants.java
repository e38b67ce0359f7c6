/*
 * Provides static UI settings and lookups. The scale factors are mutable statics, and the URL host
 * comes from native code. Every other method reads the application context that
 * PeldaRixApplication stores in ContextManager at startup.
 */
package net.peldarix.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import net.peldarix.core.utils.ContextManager;

/**
 * Constants for Android customization and behavior
 *
 */

public class AndroidUIConstants {

    // features
    public static final int LIMIT_LOW_HEAP_SIZE = 32;
    /**
     * Converts the integer resource into the returned altitude: a resource value of 5000 gives
     * 50.0.
     */
    private static final float MAX_ALTITUDE_FACTOR = 0.01f;
    /**
     * Both scale factors start at 1.0 and change only through their setters, which store any value
     * unchecked.
     */
    private static float SCALE_FONT_FACTOR = 1.0f;
    private static float SCALE_FACTOR = 1.0f;


    /**
     * Low graphics mode is needed on API level 8 or lower, or when the
     * allowed heap size is at most LIMIT_LOW_HEAP_SIZE.
     * @return true if low graphics mode is needed
     */
    public static boolean needsLowGraph() {

    	// Stays true on API 8 and below, where the memory class is never consulted.
    	boolean response = true;
    	
    	int currentApiVersion = Build.VERSION.SDK_INT;
    	
    	ActivityManager actMgr =(ActivityManager) ContextManager.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        
        
    	if(currentApiVersion>Build.VERSION_CODES.FROYO){
    		
    		final int allowedHeapSize = actMgr.getMemoryClass();
    		// A memory class of 32 MB gives true, while 48 MB gives false.
    		response = allowedHeapSize <= LIMIT_LOW_HEAP_SIZE;
    		
    	}    	

        return response;
    }

    public static float getCameraMaximumAltitude() {

        Context context = ContextManager.getInstance().getContext();

        return context.getResources().getInteger(R.integer.maxCameraAltitude)
                * MAX_ALTITUDE_FACTOR;

    }

    public static float getScaleFontFactor() {
        return SCALE_FONT_FACTOR;
    }

    public static float getScaleFactor() {
        return SCALE_FACTOR;
    }

    public static void setScaleFontFactor(float scaleFontFactor) {
        SCALE_FONT_FACTOR = scaleFontFactor;
    }
    public static void setScaleFactor(float scaleFactor) {
        SCALE_FACTOR = scaleFactor;
    }

    public static String getUrlHost() {
        return nativeGetUrlHost();
    }

    /**
     * Implemented in a native library loaded by PeldaRixApplication.
     */
    private static native String nativeGetUrlHost();

    public static String getRaceDataUrl() {
        Context context = ContextManager.getInstance().getContext();
        return context.getString(R.string.RaceDataUrl);
    }

    public static String getLocaleString(String name) {
        // getIdentifier returns 0 when no string resource has this name, and getString then throws
        // Resources.NotFoundException.
        int resourceId = ContextManager.getInstance().getContext().getResources().getIdentifier(
                name, "string", ContextManager.getInstance().getContext().getPackageName());
        return ContextManager.getInstance().getContext().getString(resourceId);
    }

}
