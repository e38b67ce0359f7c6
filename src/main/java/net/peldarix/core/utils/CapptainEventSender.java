/*
 * Sends named analytics events through the Capptain agent, using the context held by
 * ContextManager. The constants are the event names callers pass to send.
 */
package net.peldarix.core.utils;

import android.content.Context;

import com.evriza.capptain.android.sdk.CapptainAgent;

public class CapptainEventSender
{
	public static final String RANKING_CLICK = "rankingItemClick";
	public static final String TIMELINE_CURSOR_CLICK = "timelineCursorClick";
	public static final String PLAY_BUTTON_CLICK = "playButtonClick";
	public static final String WEATHER_BUTTON_CLICK = "weatherButtonClick";
	public static final String LEG_BUTTON_CLICK = "legButtonClick";
	
	public static void send(String eventName)
	{
		Context context = ContextManager.getInstance().getContext();
		// Events are sent without extra data.
		CapptainAgent.getInstance(context).sendEvent(eventName, null);
	}
}
