package net.peldarix.core.view.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Collection;
import java.util.HashSet;

import net.peldarix.core.AndroidUIConstants;
import net.peldarix.core.R;

/**
 * Hosts a WebView whose URL carries an android_version chosen from stored cache state. Page
 * messages are relayed to LSWebViewListener on the handler's thread.
 */
public class LSWebView extends LinearLayout implements WebviewContentCheckListener, JavaScriptInterfaceListener  {
	// ***** CACHE ***** //
	private String 	PREFERENCE_STRING 	 = "routedurhum_preference";
	/**
	 * Countdown length in seconds (420 = 7 minutes). It is also the timer default before anything
	 * is stored.
	 */
	private int 	countdownSeconds 				  = 420;
	/**
	 * These fields are read once by refreshPreference. The setters below write only the
	 * preferences, so these keep their launch values for the life of this view.
	 */
	private int		timer;
	private boolean	firstTime;
    private boolean correctCache;
	//
    private WebView  						m_webView;
    private String           				m_url;
    private Activity 						m_activity;
    private Handler 						m_handler;
    private JavaScriptInterface 			m_javascriptInterface;
    private WebviewContentChecker			m_webviewContentChecker;
    private Boolean	 						m_waitingOnQuitErrorDialog;
    private String 							m_urlOnLoadAndCheckFinish;
    private Collection<LSWebViewListener> 	m_listener;
    private static String TAG = LSWebView.class.getName();     

    // Notify listener when webview is loaded
    public void notifWebViewLoaded(){
    	for(LSWebViewListener listener : m_listener) {
            listener.webViewLoaded();
        }
    }
    
    /**
     * Keys must match those read in refreshPreference. commit writes synchronously.
     */
    private void setFirstTime(){
    	SharedPreferences settings = m_activity.getSharedPreferences(PREFERENCE_STRING, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("firstTime", false);
    	editor.commit();
    }
    
    private void setCorrectCache(){
    	SharedPreferences settings = m_activity.getSharedPreferences(PREFERENCE_STRING, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("correctCache", true);
    	editor.commit();
    }
    
    private void setTimer(int time){
    	SharedPreferences settings = m_activity.getSharedPreferences(PREFERENCE_STRING, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt("timer", time);
    	editor.commit();
    }
    // Reload the cache state from the preferences
    private void refreshPreference(){
    	SharedPreferences settings = m_activity.getSharedPreferences(PREFERENCE_STRING, Context.MODE_PRIVATE);
    	timer = settings.getInt("timer", countdownSeconds);
    	firstTime = settings.getBoolean("firstTime", true);
    	correctCache = settings.getBoolean("correctCache", false);
    }
    
    /**
     * True on KITKAT (API 19) and later. Only these devices go through the cache-state choice in
     * startLoading.
     */
    private boolean hadCacheIssue() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
} 

    /**
     * Only http and https pass. A URL with no scheme gives null and is rejected.
     */
    private static boolean isWebUrl(String url) {
    	String scheme = Uri.parse(url).getScheme();
    	return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
    
    // Timer
    private boolean timerNotFinish(){
    	Log.w(TAG, "Timer = "+timer);
    	// 0 and 1 count as finished, so a countdown whose last stored tick was 1 or 0 is treated
    	// as complete.
    	return timer >= 2;
    }
    private void startTimer(){
    		// Ticks every second for 420 s and stores the remaining seconds; 419,998 ms stores
    		// 419. Only a full run reaches onFinish and marks the cache correct.
    		new CountDownTimer(countdownSeconds*1000, 1000) {

        	     public void onTick(long millisUntilFinished) {
        	    	 setTimer((int) millisUntilFinished/1000);
        	     }

        	     public void onFinish() {
        	    	 Log.d(TAG,"TIMER DONE!");
        	    	 setCorrectCache();
        	     }
        	}.start();
    }	

    /*
     * @brief   constructor to create a webview
     * @param   activity The activity hosting the webview
     */
    public LSWebView(Activity activity) {
        super(activity);

        m_webView = new WebView(activity);
        // Must be set before initWebview, whose refreshPreference reads preferences through it.
        m_activity = activity;       
        initWebview();
    }
    
    
    private void initWebview() {
       // Must come first, because startLoading and the JS message handler rely on these fields.
       refreshPreference();	      

        	 
        	m_webviewContentChecker = new WebviewContentChecker();
            m_listener = new HashSet<LSWebViewListener>();
            m_waitingOnQuitErrorDialog = false;
            m_urlOnLoadAndCheckFinish = null;
    
            String appPackage = getContext().getString(R.string.AppPackage);
    
            m_webView.getSettings().setDomStorageEnabled(true);
            m_webView.getSettings().setAppCacheEnabled(true);
            m_webView.getSettings().setDatabaseEnabled(true);
            // 8 * 1024 * 1024 = 8,388,608 bytes.
            m_webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
            
            // Paths are built from the AppPackage string resource, not from the running package
            // name.
            m_webView.getSettings().setAppCachePath("/data/data/" + appPackage + "/cache/");
            m_webView.getSettings().setDatabasePath("/data/data/" + appPackage + "/databases/");
            m_webView.getSettings().setAllowFileAccess(true);
            m_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    
            // <=> Browser default behavior
            m_webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT);
            
            m_webView.setHorizontalScrollBarEnabled(false);
            m_webView.setVerticalScrollBarEnabled(false);
    
    
            m_webView.getSettings().setJavaScriptEnabled(true);
    
            // Bound to the constructing thread's looper. Bridge callbacks are posted here before
            // touching the view or listeners.
            m_handler = new Handler();
            m_javascriptInterface = new JavaScriptInterface(m_activity);
            m_javascriptInterface.addListener(this);
            m_webView.addJavascriptInterface(m_javascriptInterface, "Android");
    
            m_webView.setBackgroundColor(Color.BLACK);
            addView(m_webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    /*
     * @brief   Start to load the webview content
     */
    public void startLoading() {
        String languageCode = getContext().getString(R.string.LanguageCode);
        String webappUrl = getContext().getString(R.string.WebappUrl);
        AndroidUIConstants.getUrlHost();
        
        // Stays the device SDK level unless the cache state below overrides it.
        int version = Build.VERSION.SDK_INT;
        if(hadCacheIssue()){
        	Log.w(TAG, "probleme de cache");
            // if it's the first time opening the app >> version 19
        	if(firstTime){
            	Log.w(TAG, "1er fois !");
        		version = 19;
        		setFirstTime();
        		setTimer(0);
            	
        	}
        	else{ // from here, this is not the first time the user opens the App
        		// the application have a good cache ? >> version 18
                if(correctCache){
                	Log.w(TAG, "Cache Correct");
                	version = 18;
                }
        		else{ // cache is not correct, cache usable ?
            		Log.w(TAG, "Cache NON Correct");   			
            		if(timerNotFinish()){
                    	// timer not fini >> version 19; reset, so that a countdown cut short by the end of
                    	// the process runs again from the next launch
            			Log.w(TAG, "Timer non fini");
            			version = 19;
            			setTimer(0);
            		}
            		else{ // cache is usable, on test avec un cache
            				Log.w(TAG, "On test avec un cache");
            				version = 18;
            		}	
        		}
        	 }
        }        
        Log.d(TAG, "OS version="+version);
        // The version is appended with '&', so WebappUrl plus LanguageCode must already end inside
        // a query string.
        m_url = webappUrl + languageCode + "&android_version=" + version;
        Log.w(TAG, m_url);
        // we first need to test if the page is loaded correctly
        m_webviewContentChecker.loadURLAndCheck(m_webView, m_url, m_activity, this);
    }


    /*
     * @brief   Callback when the page and its Javascript have finished to load
     */
    public void loadAndCheckFinish(String url) {
        // Kept so waitingOnQuitErrorDialog can deliver it if the no-network dialog is open now.
        m_urlOnLoadAndCheckFinish = url;

        if(!m_waitingOnQuitErrorDialog) {
            notifListener(url);
        }
    }

    /*
     * @brief   Tell the Webview Page to get its tabbar height.
     *
     *          This method is used when the screen orientation change to adapt the
     *          MapView height.
     */
    public void requestTabBarHeight() {
        // The page must define getHeaderHeight(); nothing is returned here.
        m_webView.loadUrl("javascript:getHeaderHeight()");
    }

    /*
     * @brief   Notify the LSWebViewListener listeners that
     *          a URL request has been made by the WebView
     */
    public void notifListener(String url) {
        for(LSWebViewListener listener : m_listener) {
            listener.webViewRequestCustomURL(url);
        }
    }

    /*
     * @brief   Add a LSWebViewListener to this class to be notified when a
     *          URL request has succeeded
     */
    public void addListener(LSWebViewListener listener) {
        m_listener.add(listener);
    }

    /*
     * @brief   Remove a LSWebViewListener to this class to cancel notification
     */
    public void removeListener(LSWebViewListener listener) {
        m_listener.remove(listener);
    }

    /*
     * @brief   Set the webview activity. Need to be called each time the activity
     *          is changed.
     */
    public void setActivity(Activity activity) {
        // Only preference access uses the new activity. WebviewContentChecker keeps the one passed
        // at the last startLoading.
        m_activity = activity;
    }
    
    /*
     * @brief   Activity of the webview has being resumed. Take appropriate action.
     */
    public void onResume() {
        m_webView.loadUrl("javascript:onResume()");
    }

    /*
     * @brief   The activity is being destroyed
     */
    public void onDestroy() {
        m_webView.destroy();
    }
    
    /*
     * @brief   The back button has been pressed
     */
    public void onBackPressed() {
    	Log.d(getClass().getSimpleName(), "onBackPressed event send to JS");
        m_webView.loadUrl("javascript:onBackPressed()");
    }
    


    /*
     * @brief   All quit alert dialog from the WebviewContentChecker has been closed
     * @param   waitingOnQuit if someone is waiting on error dialog shown to user
     */
    public void waitingOnQuitErrorDialog(boolean waitingOnQuit) {
        // Delivers the held URL only on the change from waiting to not waiting, and only if
        // loading already finished.
        if(m_urlOnLoadAndCheckFinish != null && !waitingOnQuit && m_waitingOnQuitErrorDialog) {
            notifListener(m_urlOnLoadAndCheckFinish);
        }

        m_waitingOnQuitErrorDialog = waitingOnQuit;
    }

    /*
     * @brief   JSInterface received a message from javascript
     * @param   messageFromJS message sent from JS
     */
    public void onReceiveMessageFromJS(final String messageFromJS) {
        // Bridge calls arrive off the UI thread. Posting moves the work to the handler's looper,
        // where the WebView may be used.
        m_handler.post(new Runnable() {
            public void run() {
                Log.d("onReceiveMessageFromJS:", messageFromJS);

                if(messageFromJS.startsWith("nativelink:")) {

                        // Every nativelink: message, jsLoadFinish included, goes to the listeners.
                        for(LSWebViewListener listener : m_listener) {
                            listener.webViewRequestCustomURL(messageFromJS);
                        }
                        // The App is loaded. Start the timer.
                        if (messageFromJS.equals("nativelink://jsLoadFinish")){
                        	// Uses launch-time values: the timer starts only if the cache is not
                        	// yet correct and the stored timer was 0 or 1.
                        	if (hadCacheIssue()){
                        		if(!correctCache && !timerNotFinish()){
                        			Log.w(TAG,"START TIMER");
                        			startTimer();
                        		}
                        	}
                        }
                }
                // Open the link in an external browser
                if(messageFromJS.startsWith("external:")) {
                	// 9 is the length of "external:".
                	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageFromJS.substring(9)));
    				getContext().startActivity(browserIntent);
                }
                // Retrieve the good language automatically
                if(messageFromJS.startsWith("source:")) {
                	
                	// Every "_lang_" is replaced before the 7-character "source:" prefix is
                	// stripped.
                	String message = messageFromJS.replace("_lang_", getContext().getString(R.string.LanguageCode));
                	String sourceUrl = message.substring(7);
                	if(isWebUrl(sourceUrl)) {
                		m_webView.loadUrl(sourceUrl);
                	} else {
                		Log.w(TAG, "Ignored source URL: " + sourceUrl);
                	}
                }
                // Log custom messages to see what's appening 
                if(messageFromJS.startsWith("log:")) {
                	Log.e(TAG, messageFromJS.substring(4));
                }
            }
        });
    }

    /*
     * @brief   JSInterface received a message from javascript to report tabBar height change
     * @param   tabBarHeight  tab bar height in pixel
     */
    public void onTabBarHeightChanged(final int tabBarHeight, final int webpageHeight) {
        m_handler.post(new Runnable() {
            public void run() {
                for(LSWebViewListener listener : m_listener) {
                    listener.onTabBarHeightChanged(tabBarHeight, webpageHeight);
                }
            }
        });
    }

}
