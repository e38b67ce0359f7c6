package com.evriza.capptain.android.sdk.reach;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.android.sdk.reach.util.Base64;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is the base class that holds a {@link CapptainReachAgent} content.
 */
public abstract class CapptainReachContent {

	private static enum DisplayMode {
		ANYTIME, SESSION, ACTIVITY
	}

	private final String source;
	private final String channel;
	private final String reachId;
	private final String category;
	private DisplayMode displayMode;
	private final String title;
	protected String mBody;
	private final String actionLabel;
	private final String exitLabel;

	// Only set if a notification element is present
	private boolean systemNotification;
	private boolean notificationCloseable;
	private boolean tickerIcon;
	private boolean notificationIcon;
	private boolean notificationSound;
	private boolean notificationVibrate;
	private String notificationTitle;
	private String notificationMessage;
	private String notificationImageData;

	// Null if no activity behavior
	private Set activityNames;

	private long contentId;
	private Intent intent;
	private boolean feedbackSent;

	private Bitmap notificationBitmap;
	
	CapptainReachContent(String source, String channel, Element root) {
		this.source = source;
		this.channel = channel;
		this.reachId = ReachXml.getAttribute(root, "id");

		this.category = ReachXml.getAttribute(root, "category");

		this.displayMode = DisplayMode.ANYTIME;

		this.title = ReachXml.getText(root, "title", root.getLocalName());
		this.mBody = ReachXml.getText(root, "body", null);

		this.actionLabel = ReachXml.getText(root, "label", "action");
		this.exitLabel = ReachXml.getText(root, "label", "exit");

		// Without a notification element all notification flags stay false, including closeable
		// and icon, whose element defaults are true.
		Element notifBar = ReachXml.getElement(root, "notification", null);
		if (notifBar != null) {
			String type = notifBar.getAttribute("type");
			// Any type other than "activity" is a system notification
			if ("activity".equals(type))
				this.systemNotification = false;
			else
				this.systemNotification = true;
			this.notificationCloseable = ReachXml.getBoolean(notifBar, "closeable", true);
			this.tickerIcon = ReachXml.getBoolean(notifBar, "tickerIcon", true);
			this.notificationIcon = ReachXml.getBoolean(notifBar, "icon", true);
			this.notificationSound = ReachXml.getBoolean(notifBar, "sound", false);
			this.notificationVibrate = ReachXml.getBoolean(notifBar, "vibrate", false);

			this.notificationTitle = ReachXml.getText(notifBar, "title", null);
			this.notificationMessage = ReachXml.getText(notifBar, "message", null);

			this.notificationImageData = ReachXml.getText(notifBar, "image", null);
		}

		Element behavior = ReachXml.getElement(root, "behavior", null);
		if (behavior != null) {
			// A session element takes precedence over activity tags. A behavior element with
			// neither leaves displayMode ANYTIME but activityNames non-null and empty.
			if (ReachXml.getElement(behavior, "session", null) != null) {
				this.displayMode = DisplayMode.SESSION;
			} else {
				// Initialize set
				this.activityNames = new HashSet();

				// Get inner activity tags
				NodeList allActivities = behavior.getElementsByTagNameNS("urn:evriza:ermin:reach:0", "activity");
				if (allActivities.getLength() > 0) {
					this.displayMode = DisplayMode.ACTIVITY;
					// Get names from activity tags
					for (int i = 0; i < allActivities.getLength(); i++) {
						this.activityNames.add(ReachXml.getName(allActivities.item(i)));
					}
				}
			}
		}
	}

	/**
	 * Get the content ID
	 * @return the content ID
	 */
	final long getContentId() {
		return this.contentId;
	}

	/**
	 * Set the internal content ID and create the content intent
	 * @param contentId internal ID
	 */
	final void attach(long contentId) {
		this.contentId = contentId;
		// The intent is created after contentId is set, so createIntent and putContent can read
		// the new ID.
		this.intent = createIntent();
		if (this.intent != null) {
			CapptainReachAgent.putContent(intent, this);
		}
	}

	final String getSource() {
		return source;
	}

	final String getChannel() {
		return channel;
	}

	abstract String getType();

	/**
	 * Get the category
	 * @return the category
	 */
	public String getCategory() {
		return this.category;
	}

	/**
	 * Get the title.
	 * @return the title.
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Get the body.
	 * @return the body.
	 */
	public String getBody() {
		return this.mBody;
	}

	/**
	 * Get the action label.
	 * @return the action label.
	 */
	public String getActionLabel() {
		return this.actionLabel;
	}

	/**
	 * Get the exit label.
	 * @return the exit label.
	 */
	public String getExitLabel() {
		return this.exitLabel;
	}

	/**
	 * Is the notification of type systemNotification?
	 * @return true for a system notification, false for an in-activity notification
	 */
	public boolean isSystemNotification() {
		return this.systemNotification;
	}

	/**
	 * Is the notification closeable?
	 * @return true if the notification is closeable
	 */
	public boolean isNotificationCloseable() {
		return this.notificationCloseable;
	}

	/**
	 * Should the ticker icon be displayed in status bar?
	 * @return true if ticker icon should be displayed
	 */
	public boolean hasTickerIcon() {
		return this.tickerIcon;
	}

	/**
	 * Should an icon be displayed in the system notification?
	 * @return true if icon should be displayed
	 */
	public boolean hasNotificationIcon() {
		return this.notificationIcon;
	}

	/**
	 * Should a sound be played?
	 * @return true if sound should be played
	 */
	public boolean isNotificationSound() {
		return this.notificationSound;
	}

	/**
	 * Should the phone vibrate?
	 * @return true if the phone should vibrate
	 */
	public boolean isNotificationVibrate() {
		return this.notificationVibrate;
	}

	/**
	 * Get the notification title.
	 * @return the notification title, or <code>null</code> if this is not defined.
	 */
	public String getNotificationTitle() {
		return this.notificationTitle;
	}

	/**
	 * Get the notification message.
	 * @return the notification message
	 */
	public String getNotificationMessage() {
		return this.notificationMessage;
	}

	/**
	 * Get the notification image, or <code>null</code> if there is no image attached to this content.
	 * @return the notification image as a bitmap or null if no image can be decoded
	 */
	public Bitmap getNotificationImage() {
		if (this.notificationImageData != null && this.notificationBitmap == null) {
			byte[] data = Base64.decode(this.notificationImageData);
			if (data != null) {
				notificationBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

				// Only system notifications are scaled. Example: a 200x128 image gives scaling 2.0
				// and becomes 100x64. Images 64 pixels high or less are kept as decoded.
				if (systemNotification && notificationBitmap != null && notificationBitmap.getHeight() > 64) {
					// Scale down to a height of 64 pixels, keeping the aspect ratio
					double scaling = ((double) notificationBitmap.getHeight()) / 64;
					int width = (int) Math.round(notificationBitmap.getWidth() / scaling);
					notificationBitmap = Bitmap.createScaledBitmap(notificationBitmap, width, 64, true);
				}
			}

			// A failed Base64 or bitmap decode clears the data, so later calls return null at once
			// instead of decoding again. A successful result is cached in notificationBitmap.
			if (notificationBitmap == null)
				this.notificationImageData = null; // don't try decoding again
		}
		return this.notificationBitmap;
	}

	final boolean shouldShow(String topActivityLocalName) {
		switch (displayMode) {
		case ANYTIME:
		case ACTIVITY:
			// The inner switch covers both outer cases and each returns, so control never falls
			// through to SESSION.
			switch (displayMode) {
			case ANYTIME:
				// Always show system notif (independent of activity)
				// Otherwise show only if an activity is running
				return systemNotification || (topActivityLocalName != null);
			case ACTIVITY:
				// activityNames is non-null here because ACTIVITY is only set after the set is
				// created. A null name is never in the set unless a tag yields a null name.
				return activityNames.contains(topActivityLocalName);
			}
		case SESSION:
			// Show if at least an activity is on top
			return (topActivityLocalName != null);
		default:
			return false;
		}
	}

	abstract Intent createIntent();

	final Intent getIntent() {
		return this.intent;
	}

	/**
	 * Execute the default action of the notification with a {@link Context}.
	 * @param c the context
	 */
	public void actionNotification(Context c) {
		CapptainReachAgent.getInstance(c).onNotificationActioned(this);
	}

	/**
	 * Execute the default exit action of the notification with a {@link Context}.
	 * @param c the context
	 */
	public void exitNotification(Context c) {
		// Exiting the notification exits the whole content and counts as its single feedback.
		exitContent(c);
	}

	/**
	 * Execute the default action of the reach (type specific) with a {@link Context}
	 * @param c the context
	 */
	public void actionContent(Context c) {
		sendFeedback(c, "content-actioned", null);
	}

	/**
	 * Exit the reach with a {@link Context}
	 * @param c the context
	 */
	public void exitContent(Context c) {
		sendFeedback(c, "content-exited", null);
	}

	final void sendFeedback(Context c, String feedbackName, Bundle args) {
		// Feedback is sent at most once per content. Later actions or exits are ignored, so
		// onContentProcessed also runs only once.
		if (!this.feedbackSent) {
			// Without a source the feedback is not reported, but the content is still marked
			// processed.
			if (this.source != null) {
				CapptainAgent.getInstance(c).sendReachFeedback(getType(), this.reachId, feedbackName, args);
			}
			
			// The flag is set before onContentProcessed, so a call back into sendFeedback from
			// there does nothing.
			this.feedbackSent = true;
			CapptainReachAgent.getInstance(c).onContentProcessed(this);
		}
	}
}
