/*
 * Exposes race configuration held by native code through a lazily created singleton: boat and leg
 * counts, legs by index, the current leg id, per-boat colours, social URLs and the next-leg
 * countdown. Each public method calls exactly one native method and keeps no Java-side state.
 */
package net.peldarix.core.business.race;

import net.peldarix.core.business.dao.LegDescription;

public class RaceConfigService {

    private static RaceConfigService s_instance = null;

    private RaceConfigService() {
    }

    /**
     * Creates the instance on the first call; since the object holds no fields, every answer comes
     * from native code.
     */
    public static RaceConfigService getInstance() {
        if (s_instance == null) {
            s_instance = new RaceConfigService();
        }
        return s_instance;
    }

    private native int nativeGetBoatCount();
    public int getBoatCount() { return nativeGetBoatCount(); }

    private native int nativeGetLegCount();
    public int getLegCount() { return nativeGetLegCount(); }

    private native LegDescription nativeGetLegAtIndex(int index);
    public LegDescription getLegAtIndex(int index) {
        return nativeGetLegAtIndex(index);
    }

    private native int nativeGetCurrentLegId();
    public int getCurrentLegId() {
        return nativeGetCurrentLegId();
    }

    /**
     * Reports native state only; nothing in this class starts loading.
     */
    private native boolean nativeIsLoaded();
    public boolean isLoaded() {
        return nativeIsLoaded();
    }

    private native int nativeGetBoatColor(int boatId);
    public int getBoatColor(int boatId) { return nativeGetBoatColor(boatId); }

    private native String nativeGetFbLogoURL();
    public String getFbLogoURL() { return nativeGetFbLogoURL(); }

    private native String nativeGetFbCommentsURL();
    public String getFbCommentsURL() { return nativeGetFbCommentsURL(); }

    private native boolean nativeIsCountdownToNextLegEnabled();
    public boolean isCountdownToNextLegEnabled() { return nativeIsCountdownToNextLegEnabled(); }

    private native long nativeGetCountdownSecondsToNextLegStart();
    public long getCountdownSecondsToNextLegStart() { return nativeGetCountdownSecondsToNextLegStart(); }
}
