// Small working replacement of the embedded analytics SDK's announcement content.
package com.evriza.capptain.android.sdk.reach;

import android.content.Intent;

import org.w3c.dom.Element;

/**
 * An announcement: shown in an announcement activity, whose action may open a URL.
 */
public class CapptainAnnouncement extends CapptainReachContent {

    /** The action of the intent that opens an announcement activity. */
    public static final String INTENT_ACTION = "com.evriza.capptain.intent.action.ANNOUNCEMENT";

    private final String actionUrl;

    CapptainAnnouncement(String source, String channel, Element element) {
        super(source, channel, element);
        this.actionUrl = ReachXml.getText(element, "url", "action");
    }

    @Override
    String getType() {
        return "announcement";
    }

    @Override
    Intent createIntent() {
        return new Intent(INTENT_ACTION);
    }

    /**
     * Get the action URL.
     * @return the URL, or null when the announcement has none
     */
    public String getActionURL() {
        return actionUrl;
    }
}
