/*
 * Coordinates per-frame work for the race simulation. updateSimulationDisplay is called each frame
 * and, in priority order, starts a pending leg load, keeps updating the display until its native
 * setup is complete, applies a newly chosen leg, or advances time and renders while refreshing is
 * on. Flags set by updateLegInfo, needToLoadLeg, launchRefresh and stopRefresh choose the branch,
 * and the owned TimeManager is paused and resumed with the host lifecycle.
 */
package net.peldarix.core.business.race;

import net.peldarix.core.LegLoader;
import net.peldarix.core.LegLoaderListener;
import net.peldarix.core.business.time.TimeManager;
import net.peldarix.core.view.IInfoInterface;

public class SimulationManager {
    private IInfoInterface m_infoInterface;
    private int m_legId;

    private boolean m_update = false;
    private boolean m_needToLoadLeg = false;
    private LegLoaderListener m_legLoaderListener;
    private boolean m_loadingLeg = false;
    private TimeManager m_timeManager = new TimeManager();

    public void initialize(){
        updateInfoState();
    }

    public void resume(){
        m_timeManager.resume();
    }

    public void pause(){
        m_timeManager.pause();
    }

    public void release(){
    }

    public void updateInfoState() {
        boolean dataEmpty = RaceService.getInstance().isDataEmpty();
        boolean isNotStarted = RaceService.getInstance().raceIsNotStarted();
        if(m_infoInterface != null)
        {
            m_infoInterface.setVisibleDateLabel(!dataEmpty && !isNotStarted);
            m_infoInterface.setVisibleTimeLine(!dataEmpty);
        }
    }
    /**
     * Requires setInfoInterface to have been called with a non-null interface first.
     */
    public void initAfter3DContext(){
        m_infoInterface.initAfter3DContext();
    }

    public void setInfoInterface(IInfoInterface infoInterface){
        m_infoInterface = infoInterface;
    }

    /**
     * Returns true only in the running branch with refreshing enabled; frames that start a load,
     * finish setup or switch legs return false. Example: after needToLoadLeg, the first frame
     * starts LegLoader and returns false, and the next frame takes one of the other branches.
     */
    public boolean updateSimulationDisplay(float frameDeltaSecond) {
        boolean update = false;

        if (m_needToLoadLeg) {
            LegLoader legLoader = new LegLoader();
            legLoader.initRace(m_legLoaderListener);
            m_needToLoadLeg = false;
        } else {
            SimulationDisplayService simulationDisplayService = SimulationDisplayService.getInstance();
            //If we are not initialize, force to initialise.
            if (simulationDisplayService.getRemainingPartToInit() > 0) {
                simulationDisplayService.update(frameDeltaSecond);
            } else if (m_loadingLeg) {
                // If we are loading a leg
                m_loadingLeg = false;
                SimulationDisplayService.getInstance().setLeg(m_legId);
                m_timeManager.newLegLoaded();
            } else {
                // If simulation running, refresh time percent and rendering
                if (m_update) {
                    m_timeManager.updateTimeManager(frameDeltaSecond);
                    simulationDisplayService.update(frameDeltaSecond);
                }
                update = m_update;
            }
        }
        return update;
    }

    /**
     * Launch the game when no leg selected
     */
    public void updateFirstInit(int legId) {
        // Only a different leg id turns refreshing on; m_legId starts at 0, so a first call with 0
        // changes nothing.
        if(m_legId != legId) {
            m_legId = legId;
            m_update = true;
        }
    }

    /**
     * Load another leg
     */
    public void updateLegInfo(int numLeg) {
        // Unlike updateFirstInit, this also marks the leg for switching, which happens on the next
        // frame once display setup is complete.
        if(m_legId != numLeg) {
            m_legId = numLeg;
            m_update = true;
            m_loadingLeg = true;
        }
    }

    public void needToLoadLeg(LegLoaderListener legLoaderListener){
        m_needToLoadLeg = true;
        m_legLoaderListener = legLoaderListener;
    }

    public void stopRefresh() {
        m_update = false;
    }
    public void launchRefresh() {
        m_update = true;
    }

    public TimeManager getTimeManager(){
        return m_timeManager;
    }
}
