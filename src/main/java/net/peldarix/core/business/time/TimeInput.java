/*
 * Time-line source holding a race-time fraction, which TimeManager resets to 0 on replay.
 */
package net.peldarix.core.business.time;

public interface TimeInput {
    public float getCurrentTimeInterval();
    public void setCurrentTimeInterval(final float value);
}
