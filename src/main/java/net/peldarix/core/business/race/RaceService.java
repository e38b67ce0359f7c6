/*
 * Controls race playback held in native code through a lazily created singleton. move sets the
 * race position as a fraction of race time, getCurrentPercent and getCurrentTime read it back, and
 * boats can be enabled or disabled by id. TimeManager drives it each frame by calling move with
 * its fraction and then reading back the resulting timestamp.
 */
package net.peldarix.core.business.race;

public class RaceService {

    private static RaceService s_instance = null;

    private RaceService() {
    }

    public static RaceService getInstance() {
        if (s_instance == null) {
            s_instance = new RaceService();
        }

        return s_instance;
    }

    private native void nativeMove(float percent);
    public void move(float percent)
    {
        nativeMove(percent);
    }

    private native float nativeGetTimePercentage();
    public float getCurrentPercent()
    {
        return nativeGetTimePercentage();
    }


    private native int nativeGetTimeInActiveLeg();
    public int getTimeInActiveLeg() { return nativeGetTimeInActiveLeg(); }

    private native long nativeGetCurrentTime();
    public long getCurrentTime()
    {
        return nativeGetCurrentTime();
    }

    private native boolean nativeIsBoatEnabled(int boatId);
    public boolean isBoatEnabled(int boatId) {
        return nativeIsBoatEnabled(boatId);
    }

    private native void nativeEnableBoat(int boatId);
    public void enableBoat(int boatId) {
        nativeEnableBoat(boatId);
    }

    private native void nativeDisableBoat(int boatId);
    public void disableBoat(int boatId) {
        nativeDisableBoat(boatId);
    }

    private native boolean nativeIsDataEmpty();
    public boolean isDataEmpty() {
        return nativeIsDataEmpty();
    }

    /**
     * SimulationManager.updateInfoState reads this together with isDataEmpty to decide which info
     * labels are shown.
     */
    private native boolean nativeRaceIsNotStarted();
    public boolean raceIsNotStarted() {
        return nativeRaceIsNotStarted();
    }

}
