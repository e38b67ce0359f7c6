package net.peldarix.core.view.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.peldarix.core.R;

/**
 *  Class to handle error
 *  if Wifi or internet is not enable, search for chached file prior to display file or application failure
 */

public class WebviewContentChecker {
    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private static String TAG                    = WebViewClientChecker.class.getName();

    private WebviewContentCheckListener m_contentCheckListener;

    // Constants for cache mode
    private int     m_cacheMode                  = WebSettings.LOAD_CACHE_ELSE_NETWORK;

    // If no correct cached page, it will try to always load cached page
    private int     m_attemptToLoadCache         = 0;
    /**
     * The counter is never reset, so at most 5 cache retries happen over this instance's lifetime.
     */
    private int     m_maxAttemptToLoadCache      = 5;

    // Url to be called by the webpage when the page is correctly loaded
    private String  m_urlCalledOnPageLoaded      = "nativelink://pageLoaded";
    /**
     * Injected after every page finish until the page confirms by navigating to
     * m_urlCalledOnPageLoaded.
     */
    private String  m_jsFuncToCheckContent       = "javascript:isPageLoaded()";

    // Url to be called by the webpage when the page is correctly loaded (Javascript part)
    private String  m_urlCalledOnJsFinish        = "nativelink://jsLoadFinish";

    /**
     * Null until the first loadURLAndCheck, which resets it, as does falling back to cache. It
     * becomes true once the page confirms or an external link opens.
     */
    private Boolean m_pageContentTested;
    private int m_webviewConnectedMode    = WebSettings.LOAD_NO_CACHE;
    private int m_webviewDisconnectedMode;

    private WebView          m_webView;
    private MyWebChromeClient   m_webChromeClient;
    private WebViewClientChecker   m_webViewClient;
    private String           m_url;
    private Activity         m_activity;

    // Android Compatibility
    public WebviewContentChecker() {
        // On API 19+ the fallback is LOAD_DEFAULT, which is still distinct from the connected
        // LOAD_NO_CACHE, so mode comparisons hold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
            m_webviewDisconnectedMode = WebSettings.LOAD_DEFAULT;
        } 
        else {
                m_webviewDisconnectedMode = WebSettings.LOAD_CACHE_ONLY;
        }

    }

    /*
     * @brief   Load url into the webview and notify to contentCheckListener when
     *          the URL is correctly loaded and tested.
     *
     *          If no connect or page not accessible, App try to check if page exist
     *          in cache.
     *
     * @note    Need to be called to ui thread of activity to avoid errors
     */
    public void loadURLAndCheck(WebView webView, String url, Activity activity, WebviewContentCheckListener contentCheckListener) {
        // Each call replaces both clients and clears the confirmation flag. The WebView loads
        // nothing until the background GET completes.
        m_webView = webView;
        m_activity = activity;
        m_url = url;

        m_contentCheckListener = contentCheckListener;

        m_webChromeClient = new MyWebChromeClient();
        m_webView.setWebChromeClient(m_webChromeClient);

        m_webViewClient  = new WebViewClientChecker();
        m_webView.setWebViewClient(m_webViewClient);

        m_pageContentTested = false;

        try {
            Log.v(TAG, "loadURLAndCheck: " + url);
            // AsyncTask.execute must be called on the UI thread. onPostExecute then loads the URL
            // with a mode chosen by the result.
            new TestUrl().execute(new String[]{url});

        } catch (Exception e) {
        }


    }

    /*
     * @brief   Set the new cache mode of web view
     */
    private void setCacheMode(int cacheMode) {
        // Recorded so error and confirmation handling know which mode the current load used.
        m_cacheMode = cacheMode;
        m_webView.getSettings().setCacheMode(m_cacheMode);
    }

    /*
     * @brief   Functions called when a page has not been found. Redirect
     *          to find a cached file
     *
     * @note    Need to be called to ui thread of activity to avoid errors
     */
    private void contentNotFound()
    {
        // Fallback order: an error in connected mode switches to the disconnected mode and
        // reloads. Further errors there retry while the page is unconfirmed, at most 5 times.
        // m_cacheMode starts as LOAD_CACHE_ELSE_NETWORK, matching neither mode, so errors before
        // TestUrl finishes are dropped.
        if(m_cacheMode == m_webviewConnectedMode) {

            m_pageContentTested = false;

            // Navigation Error, no acceptable response, ..., try with cache
            setCacheMode(m_webviewDisconnectedMode);
            m_webView.loadUrl(m_url);

        } else if(m_cacheMode == m_webviewDisconnectedMode &&
                  !m_pageContentTested && m_attemptToLoadCache < m_maxAttemptToLoadCache) {
            // Retry with cached content
            m_webView.loadUrl(m_url);
            m_attemptToLoadCache++;
        }
    }

    /*
     * @brief   Show an alert dialog that the page doesn't have any network to be loaded
     * @param finishActivityOnClose if the activity is finished when the dialog is closed
     *
     * @note    Need to be called to ui thread of activity to avoid errors
     */
    private void showNoNetworkAlert(final boolean finishActivityOnClose, final boolean showCachedPageSuccess) {
        // Makes LSWebView hold loadAndCheckFinish until OK is pressed.
        m_contentCheckListener.waitingOnQuitErrorDialog(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setTitle(R.string.NoNetworkTitle);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setMessage(m_activity.getResources().getText(R.string.NoNetworkPopup));
        builder.setPositiveButton(R.string.OkButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                m_contentCheckListener.waitingOnQuitErrorDialog(false);

                if(finishActivityOnClose) {
                    m_activity.finish();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Client notified by the webview
     * in Order to know if something is happened : (Url override, Received Error, page finished, ...)
     */   

    private class WebViewClientChecker extends WebViewClient {
      
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs on every finish, reloads included, until the page has confirmed.
            if(!m_pageContentTested) {
                m_webView.loadUrl(m_jsFuncToCheckContent);
            }
        }

        /*
         * @brief   Retry with cached content when the page failed to load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Ignore unsupported scheme errors (native links)
            if (errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME)
            {
             Log.e(TAG, description);
            contentNotFound();
            
            super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        // Sorti du Webview
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only the first confirmation counts. It then falls through to return false, leaving
            // the navigation to the WebView.
            if(url.equals(m_urlCalledOnPageLoaded) && m_pageContentTested == false) {
                m_pageContentTested = true;

                // Cache mode means user is disconnected
                if(m_cacheMode == m_webviewDisconnectedMode) {
                    // Cached Success
                    m_activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showNoNetworkAlert(false, true);
                        }
                    });
                }

            } else if(url.equals(m_urlCalledOnJsFinish) && m_pageContentTested) {
                // Javascript has finish to load. Notify the content check listener with that URL
                m_contentCheckListener.loadAndCheckFinish(url);
                return true;
            }
            if(url.startsWith("external:")) {
            	// Handled in any state. Marking tested stops further isPageLoaded() injections.
            	m_pageContentTested = true;
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(9)));
            	m_webView.getContext().startActivity(browserIntent);
            	return true;
            }

            return false;
        }
    }

    /*
     * @brief   Check if launchUrl can load a web page.
     */
    private class TestUrl extends AsyncTask<String, Void, Boolean> {
        /**
         * Shadows the outer m_url. It is set from params[0], the same URL loadURLAndCheck passes
         * in.
         */
        private String m_url;
        // This method is called via doInBackground and runs in a new thread
        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection cnct = null;

            try {
                m_url = params[0];
                URL url = new URL(m_url);
                cnct = (HttpURLConnection) url.openConnection();
                cnct.setRequestMethod("GET");
                // Starts the query
                int httpReturnCode = cnct.getResponseCode();
                cnct.disconnect();

                // Only 2xx, such as 200 or 204, counts as reachable. 4xx, 5xx and any caught
                // exception select the disconnected mode.
                if(httpReturnCode >= 200 && httpReturnCode < 300) {
                    return true;
                } else {
                    return false;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ConnectException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after an exception; the success path disconnects above.
            if(cnct != null) {
                cnct.disconnect();
            }
            return false;
        }
        // This method is invoked on UI thread after return of doInBackground() method
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both branches load the same URL; only the cache mode differs.
            if(result == false) {
                setCacheMode(m_webviewDisconnectedMode);
                m_webView.loadUrl(m_url);
            } else {
                setCacheMode(m_webviewConnectedMode);
                m_webView.loadUrl(m_url);
            }
        }
    }
}
