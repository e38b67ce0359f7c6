/*
 * Checks how the splash's web view picks its cache mode from a reachability check of the web app.
 * A reachable app loads with no cache and raises no alert. An unreachable one uses the default
 * cache and reloads on web errors five times only. It ignores errors for nativelink links and
 * shows a "No network" alert that must be confirmed before the menu starts. A network error after
 * a reachable start also switches to the default cache.
 */
package net.peldarix.core.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import net.peldarix.core.AppRun;
import net.peldarix.core.actvities.SplashScreenActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebviewContentCheckerTest {
    private AppRun run;

    @After
    public void tearDown() throws Exception {
        run.end();
    }

    @Test
    public void aReachableWebAppIsLoadedFromTheNetwork() throws Exception {
        run = new AppRun(AppRun.RACE);
        run.startSplash();
        WebView view = run.webView();
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
        // The reachability check made exactly one request to the web server.
        assertEquals(1, run.web.received().size());

        run.pageLoaded();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUnreachableWebAppIsLoadedFromTheCacheRetriedAndReportedOnSuccess() throws Exception {
        run = new AppRun(AppRun.RACE);
        run.web.failWith(404);
        SplashScreenActivity splash = run.startSplash();
        WebView view = run.webView();
        assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());

        WebViewClient client = run.client();
        String url = shadowOf(view).getLastLoadedUrl();
        int loads = 0;
        // Seven errors must give exactly five reloads. The blank load before each error makes
        // every reload visible.
        for (int i = 0; i < 7; i++) {
            view.loadUrl("about:blank");
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
            loads += url.equals(shadowOf(view).getLastLoadedUrl()) ? 1 : 0;
        }
        assertEquals("five retries", 5, loads);
        view.loadUrl("about:blank");
        // An error for a nativelink link must not reload the page.
        client.onReceivedError(view, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "link", "nativelink://x");
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());

        run.pageLoaded();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No network", shadowOf(alert).getTitle().toString());
        client.shouldOverrideUrlLoading(view, "nativelink://jsLoadFinish");
        AppRun.until("dialog", () -> true);
        assertFalse("held by the alert", splash.isFinishing());

        // Confirming the alert releases the hold, and the splash then finishes and starts the next
        // activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until("menu after the alert", splash::isFinishing);
        assertTrue(shadowOf(splash).getNextStartedActivity() != null);
    }

    @Test
    public void aNetworkErrorAfterAReachableCheckFallsBackToTheCache() throws Exception {
        run = new AppRun(AppRun.RACE);
        run.startSplash();
        WebView view = run.webView();
        // A timeout on the loaded URL must switch the cache mode from no cache to the default.
        run.client().onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "timeout", shadowOf(view).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());
    }
}
