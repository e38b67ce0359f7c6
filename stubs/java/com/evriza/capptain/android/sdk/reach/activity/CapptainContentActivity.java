// Small working replacement of the embedded analytics SDK's reach content activity.
package com.evriza.capptain.android.sdk.reach.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evriza.capptain.android.sdk.reach.CapptainReachAgent;
import com.evriza.capptain.android.sdk.reach.CapptainReachContent;

import net.peldarix.core.R;

/**
 * Shows the reach content its intent was attached to: title, body, and action and exit buttons
 * with the content's labels. Without a content it finishes at once.
 */
public abstract class CapptainContentActivity extends Activity {

    protected CapptainReachContent mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent = CapptainReachAgent.getInstance(this).getContent(getIntent());
        if (mContent == null) {
            finish();
            return;
        }
        setContentView(R.layout.capptain_text_announcement);
        setTitle(mContent.getTitle());
        ((TextView) findViewById(R.id.title)).setText(mContent.getTitle());
        ((TextView) findViewById(R.id.body)).setText(mContent.getBody());
        TextView action = (TextView) findViewById(R.id.action);
        action.setText(mContent.getActionLabel());
        action.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAction();
                finish();
            }
        });
        TextView exit = (TextView) findViewById(R.id.exit);
        exit.setText(mContent.getExitLabel());
        exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onExit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        onExit();
    }

    /** The content's action; the activity finishes after it. */
    protected abstract void onAction();

    /** Leaves the content. */
    protected void onExit() {
        mContent.exitContent(getApplicationContext());
        finish();
    }
}
