/*
 * Runs when the user takes an announcement's action: it reports the action through the content
 * object, then opens the action URL, if set, in an activity that can view it.
 */
package com.evriza.capptain.android.sdk.reach.activity;

import android.content.Intent;
import android.net.Uri;

import com.evriza.capptain.android.sdk.reach.CapptainAnnouncement;

/**
 * An Activity that handles announcement's {@link android.content.Intent}.
 */
public abstract class CapptainAnnouncementActivity extends CapptainContentActivity {

    @Override
    protected void onAction() {
        ((CapptainAnnouncement)mContent).actionContent(getApplicationContext());

        ////////////////////////////////////////
        // Follow action's URL if set

        String actionURL = ((CapptainAnnouncement)mContent).getActionURL();
        if (actionURL != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionURL));
            // Without a matching activity, startActivity would throw, so the URL is skipped.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }
}
