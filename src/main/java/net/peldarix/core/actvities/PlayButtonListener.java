/*
 * Click listener that sends a "playButtonClick" event on every click, then toggles the given time
 * manager between playing and stopped.
 */
package net.peldarix.core.actvities;

import android.view.View;

import net.peldarix.core.business.time.TimeManager;
import net.peldarix.core.utils.CapptainEventSender;

public class PlayButtonListener implements View.OnClickListener {
	
	/** Time manager */
	private TimeManager m_timeManager;
	
	/**
	 * Constructor
	 * @param p_timeManager Time manager
	 */
	public PlayButtonListener(TimeManager p_timeManager)
	{
		m_timeManager = p_timeManager;
	}
	 
	@Override
	public void onClick(View v) 
	{
        CapptainEventSender.send("playButtonClick");
        
        // Reverse the current button state
		if (m_timeManager.isPlaying())
		{
			m_timeManager.stopSimulation();				
		}
		else
		{
			m_timeManager.playSimulation();
		}
	}
}
