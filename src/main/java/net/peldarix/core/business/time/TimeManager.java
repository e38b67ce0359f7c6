/*
 * Keeps the race playback position as a fraction from 0 to 1 and pushes it to native code each
 * frame. SimulationManager calls updateTimeManager once per frame. While playing and not held by
 * the time line, the fraction grows by frame time over TIME_RACE_DISPLAY. RaceService.move then
 * applies it, the resulting timestamp is read back, and every registered TimeChangeListener is
 * told the state. Time-line callbacks set the position or hold playback, and weather toggles reach
 * the display on the next frame.
 */
package net.peldarix.core.business.time;

import java.util.ArrayList;

import net.peldarix.core.business.race.RaceService;
import net.peldarix.core.business.race.SimulationDisplayService;
import net.peldarix.core.view.timeline.TimeLineListener;

public class TimeManager implements TimeLineListener {

    /**
     * A full 0-to-1 playback takes this much frame time: a frame delta of 0.02 adds 0.02/200 =
     * 0.0001 to the fraction.
     */
    public static final float TIME_RACE_DISPLAY = 200;

    private boolean m_isPlaying = false;

    // Time percentage of the race
    private float m_percent = 0.f;

    private TimeInput m_timeLine;
    private boolean m_weather = false;
    private float m_increment = 0.01f;
    private ArrayList<TimeChangeListener> m_timeChangeListeners = new ArrayList<TimeChangeListener>();

    // Time for the current time-line position
    private long m_timeStamp = 0;

    // If we are waiting for the time line to play
    private boolean m_waitingForPlay = false;
    private boolean m_updateWeather = false;

    public void pause(){
        stopSimulation();
    }

    public void resume(){
        // Flags the current weather again so the next frame reapplies wind visibility to the
        // display.
        setWeatherActivated(m_weather);
    }

    /**
     * Change InputTime source
     */
    public void setTimeInput(TimeInput time){
        m_timeLine = time;
        RaceService raceService = RaceService.getInstance();
        m_percent = raceService.getCurrentPercent();
        m_timeStamp = raceService.getCurrentTime();
    }

    public void updateTimeManager(float frameDeltaSecond){
        SimulationDisplayService simulationDisplayService = SimulationDisplayService.getInstance();
        // The time line sets m_waitingForPlay through onTimeChanging, and advancement stops while
        // it is set.
        if (m_isPlaying && !m_waitingForPlay) {
            m_increment = frameDeltaSecond/TIME_RACE_DISPLAY;
            incrementTime();
        }
        if (m_updateWeather) {
            m_updateWeather = false;
            simulationDisplayService.setWindVisibility(m_weather);
        }
        // Runs even when paused, so a position set through onTimeChange or setPercentTime reaches
        // native code on the next frame.
        updateTime();
        updateListener();
    }

    private void updateListener(){
        for (TimeChangeListener timeChangeListener : m_timeChangeListeners) {
            timeChangeListener.setUpdateState(m_percent, m_timeStamp, m_isPlaying, m_weather);
        }
    }

    public void addTimeListener(TimeChangeListener timeChangeListener){
        m_timeChangeListeners.add(timeChangeListener);
        // The new listener gets the current state at once instead of waiting for the next frame.
        timeChangeListener.setUpdateState(m_percent, m_timeStamp, m_isPlaying, m_weather);
    }

    public void removeTimeListener(TimeChangeListener timeChangeListener){
        m_timeChangeListeners.remove(timeChangeListener);
    }

    /**
     * Trigger the increment of time during game.
     */
    public synchronized void incrementTime() {
        // The check comes before the add, so the fraction can end slightly above 1: 0.9999 plus
        // 0.0002 gives 1.0001, and the next call stops playback.
        if (m_percent < 1.0) {
            m_percent += m_increment;
        } else {
            m_isPlaying = false;
        }
    }

    /**
     * Trigger the increment of time in play mode
     */
    public synchronized void playSimulation() {
        m_isPlaying = true;
        SimulationDisplayService.getInstance().focusOnSelectedBoat();
        // Replaying from the end restarts at 0 and moves the time line back too; setTimeInput must
        // have set m_timeLine before this branch runs.
        if (m_percent >= 1.f) {
            m_percent = 0.f;
            m_timeLine.setCurrentTimeInterval(m_percent);
        }
    }

    /**
     * Stop the simulation
    */
    public void stopSimulation() {
        m_isPlaying = false;
    }

    /**
     * @return true if we are currently playing, false otherwise
     */
    public boolean isPlaying() {
        return m_isPlaying;
    }

    public void setPercentTime(float percent) {
        m_percent = percent;
    }

    /**
     * Move trace time
     */
    private void updateTime() {
        RaceService raceService = RaceService.getInstance();
        raceService.move(m_percent);
        m_timeStamp = raceService.getCurrentTime();
    }

    @Override
    public void onTimeChange(float percent) {
        setPercentTime(percent);
    }

    @Override
    public void onTimeChanging(boolean waitingForPlay) {
        m_waitingForPlay = waitingForPlay;
    }

    private void setWeatherActivated(boolean isWeatherActivated){
        m_weather = isWeatherActivated;
        m_updateWeather = true;
    }

    public void changeWeather() {
        m_weather = !m_weather;
        m_updateWeather = true;
    }

    @Override
    public boolean isWeatherActive() {
        return m_weather;
    }

    public void newLegLoaded(){
        RaceService raceService = RaceService.getInstance();
        m_percent = raceService.getCurrentPercent();
        m_timeStamp = raceService.getCurrentTime();
    }

}
