/*
 * Receives the time state that TimeManager pushes each frame and on registration.
 */
package net.peldarix.core.business.time;

public interface TimeChangeListener {
    public void setUpdateState(float percent, long time, boolean isPlaying, boolean weather);
}
