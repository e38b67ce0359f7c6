package net.peldarix.core.actvities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evriza.capptain.android.sdk.activity.CapptainActivity;

import java.sql.Timestamp;

import net.peldarix.core.LegLoader;
import net.peldarix.core.LegLoaderListener;
import net.peldarix.core.R;
import net.peldarix.core.utils.CacheCleaner;
import net.peldarix.core.view.webview.LSWebView;
import net.peldarix.core.view.webview.LSWebViewListener;

public class SplashScreenActivity extends CapptainActivity implements LegLoaderListener, LSWebViewListener{
	
	/**
	 * Minimum splash duration in milliseconds, counted from m_startTime.
	 */
	private final long m_timeSplashScreen = 2000;
	private ProgressBar m_progressBar;
	private long m_startTime;
	private Timestamp m_timestamp;
	private LegLoader m_legLoader;
	private WakeLock m_wakeLock;
	/**
	 * Share of the progress bar filled by leg loading; the rest jumps to full in webViewLoaded.
	 */
	private static final float LEG_LOADING_INIT_PART = 0.8f;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFormat(PixelFormat.RGBX_8888);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView on the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_splash);
        m_progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Captured once at creation; onStart copies it into m_startTime, so the minimum duration
        // counts from onCreate, not from each onStart.
        m_timestamp = new Timestamp(System.currentTimeMillis());
        
        //Clear cache if the version code changed
        CacheCleaner cacheCleaner = new CacheCleaner(getApplicationContext());
        cacheCleaner.clearCacheIfVersionCodeChanged();
    }
    
    @Override
	protected void onStart() {
    	super.onStart();
    	
    	// Loads once: onStart runs again each time the user comes back to the splash screen.
    	if(m_legLoader == null) {
    		m_legLoader = new LegLoader();
    		// This activity receives the loading callbacks.
    		m_legLoader.initRace(this);
    	}
    	m_startTime = m_timestamp.getTime();
	}
    
    @Override
	protected void onResume() {
    	super.onResume();
    	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new wake lock is created on each resume and released in onPause if still held.
        m_wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
        m_wakeLock.acquire();
	}
    @Override
	protected void onPause() {
		super.onPause();	
    	if(m_wakeLock.isHeld())
    		m_wakeLock.release();
	}
    
	@Override
	public void onLegLoadingStarted() {
	}

	@Override
	public void onCurrentLegLoaded(int p_legID) {
		// launchWebView posts its work to the UI thread, because the views it creates must be
		// built there.
		launchWebView();	
	}
	public void launchWebView()
	{
		final Activity activity = this;		
		runOnUiThread(new Runnable(){
			@Override
		    public void run(){
				//Launch webView loading
				LSWebView webView = new LSWebView(activity);
				ApplicationViews.setWebView(webView);
				webView.addListener((LSWebViewListener)activity);
				
				webView.setOrientation(LinearLayout.VERTICAL);
				// Kept invisible so the splash layout stays on screen while the page loads
				// underneath.
				webView.setVisibility(View.INVISIBLE);
				
				addContentView(webView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				webView.startLoading();
			}
		});						
	}	

	@Override
	public void onLegLoadingProgress(int p_legID, float p_progress) {
		// Scales the loader's progress to 80% of the bar, e.g. max 100 and progress 0.5 give 100 *
		// 0.5 * 0.8 = 40.
		int progress = (int)(m_progressBar.getMax() * p_progress * LEG_LOADING_INIT_PART); 
		m_progressBar.setProgress(progress);
	}

	@Override
	public void onLegLoadingFailed(int p_legID, int p_errorCode) {
		// First wait on splash screen
		waitOnSplashScreen();
		
		// Popup about the loading error
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setTitle(R.string.LoadingErrorTitle);
		dialogBuilder.setMessage(getString(R.string.LoadingErrorPopup, p_errorCode));
		dialogBuilder.setNeutralButton(R.string.OkButton, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Closing the dialog ends the activity, since no leg was loaded.
				finish();
			}
		});

		dialogBuilder.show();
	}

	private void waitOnSplashScreen() {
		// Test the duration of the first leg loading, if this duration is less
		// than the time dedicated to splash screen we wait .... 
		
    	long sleepTime = m_timeSplashScreen - (System.currentTimeMillis() - m_startTime);
    	// Sleeps the calling thread for what remains of the 2000 ms, e.g. called 1500 ms after the
    	// start it sleeps 500 ms; at 2000 ms or later it does not wait.
    	if(sleepTime > 0)
    	{
    		try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
	}
	
	@Override
	public void webViewLoaded() {
		// Replacing the content view detaches the web view added with addContentView, so the menu
		// activity can add it to its own layout.
		setContentView(R.layout.loading_splash);
        m_progressBar = (ProgressBar)findViewById(R.id.progressBar);
        m_progressBar.setProgress(m_progressBar.getMax());
        waitOnSplashScreen();
		Intent nextIntent = new Intent(getApplicationContext(), MenuActivity.class);
 		startActivity(nextIntent);
 		// Finishing keeps the back button from returning to the splash screen.
 		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onTabBarHeightChanged(int tabBarHeight, int webPageHeight)
	{
		//Not used on splash screen
	}

	@Override
	public void webViewRequestCustomURL(String url)
	{
		Log.d(this.getClass().getSimpleName(), "SplashScreenActivity received message: "+url);
		if(url.equals("nativelink://jsLoadFinish"))
		{
			ApplicationViews.getWebView().notifWebViewLoaded();
			// Stops this activity receiving web view messages once the load has finished.
			ApplicationViews.getWebView().removeListener(this);
		}
	}
}
