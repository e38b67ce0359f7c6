package net.peldarix.core.actvities;

import android.view.View;

import net.peldarix.core.business.time.TimeManager;
import net.peldarix.core.utils.CapptainEventSender;

/**
 * Gère l'événements de changement de météo
 *
 */
public class WeatherButtonListener implements View.OnClickListener {
	
	/**
	 * Time manager s'occupe de mettre a jour la météo
	 */
	private TimeManager m_timeManager;
	
	/**
	 * Construit le listener
	 * @param timeManager
	 * 		le manager
	 */
	public WeatherButtonListener(TimeManager timeManager){
		m_timeManager = timeManager;
	}

	@Override
	public void onClick(View v) {
		CapptainEventSender.send("weatherButtonClick");
		m_timeManager.changeWeather();
	}
}
