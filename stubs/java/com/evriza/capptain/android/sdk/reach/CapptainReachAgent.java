// Small working replacement of the embedded analytics SDK's reach agent.
package com.evriza.capptain.android.sdk.reach;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evriza.capptain.android.sdk.CapptainActivityManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the reach contents of the process: notifies the first one that should show for the current
 * activity when idle, keeps the content being notified or shown and its state, and finds contents
 * back from their intents.
 */
public class CapptainReachAgent {

    enum AgentState {
        /** Nothing notified or shown. */
        IDLE,
        /** notifiedContent is being notified. */
        NOTIFYING,
        /** notifiedContent is shown in its content activity. */
        SHOWING
    }

    static final String INTENT_EXTRA_CONTENT_ID = "com.evriza.capptain.reach.intent.extra.CONTENT_ID";

    private static CapptainReachAgent instance;

    private final Context context;
    /** Notifiers by content category; the null key is the notifier of every other category. */
    final Map notifiers = new HashMap();
    /** Contents not processed yet, by content id, in the order they came. */
    private final Map<Long, CapptainReachContent> contents = new LinkedHashMap<Long, CapptainReachContent>();
    private long lastContentId;

    AgentState state = AgentState.IDLE;
    CapptainReachContent notifiedContent;
    WeakReference currentActivity;

    private CapptainReachAgent(Context context) {
        this.context = context;
        notifiers.put(null, new CapptainNotifier(context));
        CapptainActivityManager activityManager = CapptainActivityManager.getInstance();
        // An activity already in the foreground is the current one.
        if (activityManager.getCurrentActivity().get() != null)
            currentActivity = activityManager.getCurrentActivity();
        activityManager.addCurrentActivityListener(new ActivityChangeListener(this));
    }

    public static synchronized CapptainReachAgent getInstance(Context context) {
        if (instance == null)
            instance = new CapptainReachAgent(context.getApplicationContext());
        return instance;
    }

    /**
     * Takes a new content: attaches it to its intent and notifies it when nothing else is.
     */
    void addContent(CapptainReachContent content) {
        content.attach(++lastContentId);
        contents.put(content.getContentId(), content);
        if (state == AgentState.IDLE)
            scanContent();
    }

    /**
     * The content an intent was attached to, null when there is none (or it was processed).
     */
    public CapptainReachContent getContent(Intent intent) {
        return contents.get(intent.getLongExtra(INTENT_EXTRA_CONTENT_ID, 0));
    }

    static void putContent(Intent intent, CapptainReachContent content) {
        intent.putExtra(INTENT_EXTRA_CONTENT_ID, content.getContentId());
    }

    CapptainNotifier getNotifier(CapptainReachContent content) {
        Object notifier = notifiers.get(content.getCategory());
        return (CapptainNotifier) (notifier != null ? notifier : notifiers.get(null));
    }

    /**
     * Notifies the first content that should show for the current activity.
     */
    void scanContent() {
        android.app.Activity activity = currentActivity == null ? null : (android.app.Activity) currentActivity.get();
        String name = activity == null ? null : CapptainActivityManager.getInstance().getCurrentActivityName();
        for (CapptainReachContent content : contents.values()) {
            if (content.shouldShow(name) && Boolean.TRUE.equals(getNotifier(content).handleNotification(content))) {
                notifiedContent = content;
                state = AgentState.NOTIFYING;
                return;
            }
        }
    }

    /**
     * Stops notifying the notified content; it stays to be notified again.
     */
    void cancelNotifiedContent() {
        getNotifier(notifiedContent).hideNotification(notifiedContent);
        notifiedContent = null;
        state = AgentState.IDLE;
    }

    /**
     * The notification of a content was actioned: its activity shows it, or, for a content
     * without one, its action runs at once.
     */
    void onNotificationActioned(CapptainReachContent content) {
        getNotifier(content).hideNotification(content);
        Intent intent = content.getIntent();
        if (intent != null) {
            notifiedContent = content;
            state = AgentState.SHOWING;
            intent.setPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            content.actionContent(context);
            if (content instanceof CapptainNotifAnnouncement) {
                String url = ((CapptainNotifAnnouncement) content).getActionURL();
                if (url != null) {
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (view.resolveActivity(context.getPackageManager()) != null)
                        context.startActivity(view);
                }
            }
        }
    }

    /**
     * The content's feedback was sent: it is done with, and the next content may be notified.
     */
    void onContentProcessed(CapptainReachContent content) {
        contents.remove(content.getContentId());
        if (content == notifiedContent) {
            getNotifier(content).hideNotification(content);
            notifiedContent = null;
            state = AgentState.IDLE;
            scanContent();
        }
    }
}
