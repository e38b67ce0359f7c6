// Small working replacement of the embedded analytics SDK's reach notifier.
package com.evriza.capptain.android.sdk.reach;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.peldarix.core.R;

/**
 * Notifies reach contents: in the status bar for system notifications, else in the current
 * activity (in its in-app area when its layout has one, else in an overlay added over it).
 */
public class CapptainNotifier {

    private static final String CHANNEL_ID = "capptain";

    private final Context context;

    public CapptainNotifier(Context context) {
        this.context = context;
    }

    /** The id of the overlay view added over activities. */
    public Integer getOverlayViewId(String category) {
        return R.id.capptain_notification_overlay;
    }

    /** The id of the area that shows in-activity notifications. */
    public Integer getInAppAreaId(String category) {
        return R.id.capptain_notification_area;
    }

    /**
     * Notifies the content.
     * @return true when it is notified, false when it cannot be now (no activity for an
     *         in-activity content)
     */
    public Boolean handleNotification(final CapptainReachContent content) {
        if (content.isSystemNotification()) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reach", NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(content.getNotificationTitle())
                    .setContentText(content.getNotificationMessage())
                    .setLargeIcon(content.getNotificationImage())
                    .setOngoing(!content.isNotificationCloseable());
            int defaults = 0;
            if (content.isNotificationSound())
                defaults |= Notification.DEFAULT_SOUND;
            if (content.isNotificationVibrate())
                defaults |= Notification.DEFAULT_VIBRATE;
            builder.setDefaults(defaults);
            manager.notify((int) content.getContentId(), builder.build());
            return true;
        }

        CapptainReachAgent agent = CapptainReachAgent.getInstance(context);
        final Activity activity = agent.currentActivity == null ? null : (Activity) agent.currentActivity.get();
        if (activity == null)
            return false;
        View area = activity.findViewById(getInAppAreaId(content.getCategory()));
        View overlay = activity.findViewById(getOverlayViewId(content.getCategory()));
        if (area == null) {
            if (overlay == null) {
                overlay = LayoutInflater.from(activity).inflate(R.layout.capptain_notification_overlay, null);
                activity.addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            area = overlay.findViewById(getInAppAreaId(content.getCategory()));
        }
        // the overlay may have been hidden by an earlier activity switch
        if (overlay != null)
            overlay.setVisibility(View.VISIBLE);
        ((TextView) area.findViewById(R.id.capptain_notification_title)).setText(content.getNotificationTitle());
        ((TextView) area.findViewById(R.id.capptain_notification_message)).setText(content.getNotificationMessage());
        area.findViewById(R.id.capptain_notification_icon)
                .setVisibility(content.hasNotificationIcon() ? View.VISIBLE : View.GONE);
        Bitmap image = content.getNotificationImage();
        ImageView imageView = (ImageView) area.findViewById(R.id.capptain_notification_image);
        imageView.setImageBitmap(image);
        imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
        View close = area.findViewById(R.id.capptain_notification_close);
        close.setVisibility(content.isNotificationCloseable() ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                content.exitNotification(activity);
            }
        });
        area.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                content.actionNotification(activity);
            }
        });
        area.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Removes the content's notification: from the status bar, or hides the in-activity views.
     */
    void hideNotification(CapptainReachContent content) {
        if (content.isSystemNotification()) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel((int) content.getContentId());
            return;
        }
        CapptainReachAgent agent = CapptainReachAgent.getInstance(context);
        Activity activity = agent.currentActivity == null ? null : (Activity) agent.currentActivity.get();
        if (activity != null) {
            View v = activity.findViewById(getOverlayViewId(content.getCategory()));
            if (v != null)
                v.setVisibility(View.GONE);
            v = activity.findViewById(getInAppAreaId(content.getCategory()));
            if (v != null)
                v.setVisibility(View.GONE);
        }
    }
}
