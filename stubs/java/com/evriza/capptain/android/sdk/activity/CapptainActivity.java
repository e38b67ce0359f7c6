// Small working replacement of the embedded analytics SDK's base activity.
package com.evriza.capptain.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainActivityManager;
import com.evriza.capptain.android.sdk.CapptainAgent;

/**
 * An activity reported to the analytics agent: started on resume with its name and extras, ended
 * on pause, and made the current activity of the activity manager while in the foreground.
 */
public class CapptainActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        String name = getCapptainActivityName();
        CapptainAgent.getInstance(this).startActivity(name, getCapptainActivityExtra());
        CapptainActivityManager.getInstance().setCurrentActivity(this, name);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CapptainAgent.getInstance(this).endActivity();
        CapptainActivityManager.getInstance().removeCurrentActivity(this);
    }

    /** The name the screen is reported with: the activity's class name without its package. */
    protected String getCapptainActivityName() {
        return getClass().getSimpleName();
    }

    /** The extras the screen is reported with: those of its intent. */
    protected Bundle getCapptainActivityExtra() {
        return getIntent().getExtras();
    }
}
