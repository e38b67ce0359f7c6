package net.peldarix.core.actvities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evriza.capptain.android.sdk.activity.CapptainActivity;

import net.peldarix.core.AndroidUIConstants;
import net.peldarix.core.R;
import net.peldarix.core.view.webview.LSWebView;
import net.peldarix.core.view.webview.LSWebViewListener;

public class MenuActivity extends CapptainActivity {
	
    private TrackerView m_trackerView;
    RelativeLayout m_trackerLayout;
   
    private boolean m_isFirstLaunch; //First launch?
	boolean m_dual = false;
	
    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        
        //Initialize the Android constants
        DisplayMetrics metrics = new DisplayMetrics();
        // The density values are stored in static constants before any view of this screen is
        // built.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);    	
    	AndroidUIConstants.setScaleFontFactor(metrics.scaledDensity);	// Nicknamed "scale-dependant pixels" available on API 1 in order to size text consistently regardless of the screen
     	AndroidUIConstants.setScaleFactor(metrics.density);
    	
        //Get the Webview created by the splash screen
        LSWebView webView = ApplicationViews.getWebView();
        
        //Went to fast throught the splashScreen
 		if(webView == null){
 			// Without a web view nothing can be shown, so the splash screen is started again to
 			// build one and this activity closes before the tracker is created.
 			Intent nextIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
 			startActivity(nextIntent);
 			finish();
 		}
 		else
 		{
 			// Makes the first onResume after creation skip resuming the web view; onResume resets
 			// the flag to false afterwards.
 			m_isFirstLaunch = true;
 			getWindow().setFormat(PixelFormat.RGBX_8888);
 			
 			// Order matters: initWebview sets m_dual, which createTrackerView reads, and the tab
 			// bar height request comes last because its callback pads m_trackerLayout.
 			initWebview();
 			
 			createTrackerView();
 		
 			webView.requestTabBarHeight();
 		}
    }

	private void createTrackerView() {
    	View l_mainLayout = findViewById(R.id.mainLayout);
 	
    	// Full width and content height; weight 1 makes the tracker share space with the web view
    	// when the main layout is a LinearLayout.
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
 		layoutParams.weight = 1;
    	// Create a Layout w/ buttons and init button components
    	
    	m_trackerLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.main_screen, null);
    	// A 20 px top padding holds until onTabBarHeightChanged sets a computed one.
    	m_trackerLayout.setPadding(0, 20, 0, 0);
    	m_trackerView = (TrackerView)m_trackerLayout.findViewById(R.id.trackerView);
    	m_trackerView.setActivity(this);
    	// Starts hidden; hiding also forces the web view to be redrawn.
    	setTrackerVisible(false);
    	
    	//Webview and tracker shown side by side
    	if(m_dual)
    	{
	    	// In dual mode the tracker is made visible right after being hidden, so it sits beside
	    	// the web view from the start.
	    	m_trackerLayout.setVisibility(View.VISIBLE);
	    	m_trackerView.setVisibility(View.VISIBLE);
    	}
    	
    	// The main layout is expected to be a LinearLayout or a FrameLayout; any other type fails
    	// the cast below.
    	if( l_mainLayout instanceof LinearLayout){
    		layoutParams.weight = 1;
        	((LinearLayout) l_mainLayout).addView(m_trackerLayout,layoutParams);
    	}
    	else{
    		((FrameLayout) l_mainLayout).addView(m_trackerLayout,layoutParams);
    	}
	}
	@Override
	protected void onRestart()
	{
		//Called after onStop() when the activity is being re-started from stopped state. 
		super.onRestart();
		// The tracker is told to start only when coming back from the stopped state, not on the
		// first start.
		m_trackerView.onStart();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(getClass().getCanonicalName() , "OnResume is calling");
	    System.gc();
	    if(m_isFirstLaunch != true){
	    	LSWebView webView = ApplicationViews.getWebView();
	    	webView.onResume();	//Resume the embdded Webview.
	    }
    	// The tracker is resumed on every onResume, including the first one.
    	m_trackerView.onResume();
		m_isFirstLaunch = false;
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(getClass().getCanonicalName() , "OnPause is calling");
		m_trackerView.onPause();
	}
	@Override
	protected void onStop()
	{		
		//Called when the activity is no longer visible to the user.
		super.onStop();
		Log.d(getClass().getCanonicalName() , "OnStop is calling");
		m_trackerView.onStop();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The tracker is null when onCreate went back to the splash screen before creating it.
		if(m_trackerView != null)
			m_trackerView.onDestroy();
		LSWebView webView = ApplicationViews.getWebView();
		if(webView != null)
			webView.onDestroy();
		// Cleared so that a recreated menu goes back through the splash screen for a new web view
		// instead of reusing this destroyed one, still attached to this layout.
		ApplicationViews.setWebView(null);
	}
	@Override
	public void onBackPressed()
	{
		//Hands the back button over to the webview.
		LSWebView webView = ApplicationViews.getWebView();
		// super is not called, so back never closes this activity by itself; the web view decides
		// what happens.
		if(webView != null)
			webView.onBackPressed();
	}

	private void initWebview() {
		LSWebView webView = ApplicationViews.getWebView();
		webView.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutWebView = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webView.setVisibility(View.VISIBLE);
    	View l_mainLayout = findViewById(R.id.mainLayout);
    	
    	if( l_mainLayout instanceof LinearLayout){
    		layoutWebView.weight = 1;
    		((LinearLayout) l_mainLayout).addView(webView, layoutWebView);
    		// Dual mode is set only for a LinearLayout, where web view and tracker are laid out
    		// next to each other.
    		m_dual = true;
    	}
    	else{
    		((FrameLayout) l_mainLayout).addView(webView, layoutWebView);
    	}
		webView.setActivity(this);
		webView.addListener(new LSWebViewListener() {
			
			@Override
			public void webViewRequestCustomURL(String url) {
				Log.e(getClass().getCanonicalName(), url);
				// URLs are matched exactly; any other URL is only logged.
				if(url.equals("nativelink://launchtracker")){	
					Log.i(getClass().getCanonicalName(), "Show Tracker");
					setTrackerVisible(true);
				}
				else if(url.equals("nativelink://hidetracker"))
				{
					Log.i(getClass().getCanonicalName(), "hide Tracker");
					setTrackerVisible(false);
					// Hiding the tracker also slides its layout back to x = 0.
					hideMenuAnimation();
				}				
				else if(url.equals("nativelink://resized")){
					webView.requestTabBarHeight();
				}
				else if(url.equals("nativelink://slidemenu:show"))
				{
					Log.i(getClass().getCanonicalName(), "SlideMenu : Show");
					showMenuAnimation();
				}
				else if(url.equals("nativelink://slidemenu:hide"))
				{
					Log.i(getClass().getCanonicalName(), "SlideMenu : Hide");
					hideMenuAnimation();
				}
				else if(url.equals("nativelink://quitrequired"))
				{
					Log.i(getClass().getCanonicalName(), "Quit required");
					finish();
				}            
            }
			
			@Override
			public void webViewLoaded() {
				
			}

			@Override
			public void onTabBarHeightChanged(int TabBarHeight, int WebPageHeight) {
			
				int height = 0;	
				int heightOfScreen = getWindow().getWindowManager().getDefaultDisplay().getHeight();

	            if(WebPageHeight>0)
	            {
	            	// Converts the tab bar height from page units into screen pixels, e.g. tab bar
	            	// 50, page 800, screen 1280 gives 50 * 1280 / 800 = 80 px; a page height of
	            	// zero or less leaves the padding at 0 and avoids dividing by zero.
	            	height = (TabBarHeight * heightOfScreen)/WebPageHeight;	
	            }
	            
				m_trackerLayout.setPadding(0, height, 0, 0);
			}
			
		});		
	}
	
	private void showMenuAnimation()
	{
		// Slides the tracker layout right to 88.5% of the display width over 300 ms, e.g. a 720 px
		// wide display gives x = 637.2.
		ObjectAnimator animation = ObjectAnimator.ofFloat(m_trackerLayout, "x", getWindow().getWindowManager().getDefaultDisplay().getWidth()*0.885f);
		animation.setDuration(300);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.start();
	}
	
	private void hideMenuAnimation()
	{
		// Returns the tracker layout to its original x of 0.
		ObjectAnimator animation = ObjectAnimator.ofFloat(m_trackerLayout, "x", 0);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setDuration(300);
		animation.start();
	}
	
	private void setTrackerVisible(boolean doShowTracker)
	{
		if(doShowTracker)
		{		
			m_trackerLayout.setVisibility(View.VISIBLE);
			m_trackerView.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE rather than INVISIBLE, so the tracker takes no layout space and the web view
			// can use it.
			m_trackerLayout.setVisibility(View.GONE);
			m_trackerView.setVisibility(View.GONE);
			
			LSWebView webView = ApplicationViews.getWebView();
	    	if(webView != null) //Force the views to be redrawn
	    	{
	    		m_trackerLayout.postInvalidate();
	    		m_trackerView.postInvalidate();
	    		webView.forceLayout();
	    		webView.postInvalidate();
	    		webView.setVisibility(View.VISIBLE);
	    	} 
		}
	}
}
