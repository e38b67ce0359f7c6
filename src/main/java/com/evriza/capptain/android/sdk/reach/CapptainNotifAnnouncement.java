/*
 * Announcement content that reads its action URL from the XML, replaces context keys in it, and
 * supplies no content intent.
 */
package com.evriza.capptain.android.sdk.reach;

import android.content.Intent;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A notification announcement.
 */
public class CapptainNotifAnnouncement extends CapptainReachContent {

	private String actionUrl;

	CapptainNotifAnnouncement(String source, String channel, Element element, Map context) {
		super(source, channel, element);

		this.actionUrl = ReachXml.getText(element, "url", "action");
		for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) context.entrySet())
			if (actionUrl != null)
				actionUrl = actionUrl.replace(entry.getKey(), entry.getValue());
	}

	@Override
	String getType() {
		return "notifAnnouncement";
	}

	@Override
	Intent createIntent() {
		// With a null intent, attach stores no content in an intent.
		return null; // No content intent
	}

	/**
	 * Get the action URL.
	 * @return the URL
	 */
	public String getActionURL() {
		return this.actionUrl;
	}
}
