/*
 * Checks the splash screen's loading path. Race data is fetched, the web app URL is loaded with a
 * language and version query, and the progress bar stays at 80% until the page loads and then
 * signals it has finished. The splash then hands off to MenuActivity no sooner than about two
 * seconds after it started. Further tests cover preferences that change the loaded URL between
 * launches, an error status shown as a dialog, and clearing the cache directory when the stored
 * version code differs. Each test builds its own AppRun, and tearDown ends it.
 */
package net.peldarix.core.actvities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import java.io.File;
import net.peldarix.core.AppRun;
import net.peldarix.core.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private AppRun run;

    @After
    public void tearDown() throws Exception {
        run.end();
    }

    @Test
    public void loadsTheRaceThenTheWebAppThenGoesToTheMenuAfterTwoSeconds() throws Exception {
        // Three hundred padding lines make the served data long enough to arrive in several
        // chunks. They start with #, which the race data skips, as RaceServiceTest shows with its
        // "# Atlantic" line.
        StringBuilder data = new StringBuilder(AppRun.RACE);
        for (int i = 0; i < 300; i++) {
            data.append("# padding so that the data comes in several chunks\n");
        }
        run = new AppRun(data.toString());
        // The start time is taken before the splash starts. The 1900 ms bound is a loose lower
        // limit on the two-second wait.
        long created = System.currentTimeMillis();
        SplashScreenActivity splash = run.startSplash();

        assertEquals("http://webapp.peldarix.example:8082/index.html?lang=en&android_version=19",
                shadowOf(run.webView()).getLastLoadedUrl());
        ProgressBar bar = splash.findViewById(R.id.progressBar);
        // Integer arithmetic gives 80% of the maximum while the page is still pending, for example
        // 100 × 8 / 10 = 80.
        assertEquals(bar.getMax() * 8 / 10, bar.getProgress());

        Intent next = startMenu(splash);
        assertTrue(System.currentTimeMillis() - created >= 1900);
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bar.getMax(), ((ProgressBar) splash.findViewById(R.id.progressBar)).getProgress());
    }

    /**
     * Needs both signals in this order. A loaded page alone must not finish the splash, and only
     * the jsLoadFinish link lets it finish and start the next activity, which is returned.
     */
    private Intent startMenu(SplashScreenActivity splash) {
        run.pageLoaded();
        assertFalse(splash.isFinishing());
        run.client().shouldOverrideUrlLoading(run.webView(), "nativelink://jsLoadFinish");
        AppRun.until("menu", splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void aCacheCountdownCutShortByTheProcessEndRunsAgainFromTheNextLaunch() throws Exception {
        run = new AppRun(AppRun.RACE);
        // Seeds the preferences as a previous launch would have left them. The first launch's URL
        // ends in 19 and a second launch's URL ends in 18.
        RuntimeEnvironment.getApplication().getSharedPreferences("routedurhum_preference", Context.MODE_PRIVATE)
                .edit().putBoolean("firstTime", false).putInt("timer", 300).commit();
        run.startSplash();
        assertTrue(shadowOf(run.webView()).getLastLoadedUrl().endsWith("android_version=19"));
        // Clearing the shared web view lets the second startSplash load a fresh one, whose URL is
        // then read.
        ApplicationViews.setWebView(null);
        run.startSplash();
        assertTrue(shadowOf(run.webView()).getLastLoadedUrl().endsWith("android_version=18"));
    }

    @Test
    public void anErrorStatusShowsTheLoadingErrorAndOkClosesTheSplash() throws Exception {
        run = new AppRun(AppRun.RACE);
        // A 503 from the race server must give the loading-error dialog with the status in its
        // message.
        run.race.failWith(503);
        assertLoadingError("The race data could not be loaded (error 503).");
    }

    /**
     * Waits for the dialog and checks its title and text. It then checks that no shared web view
     * was kept, and that the neutral button finishes the splash.
     */
    private void assertLoadingError(String message) {
        SplashScreenActivity splash = run.startSplash();
        AppRun.until("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Loading error", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(null, ApplicationViews.getWebView());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRun.until("splash closed", splash::isFinishing);
    }

    @Test
    public void theCacheIsClearedWhenTheVersionCodeChangesOnly() throws Exception {
        run = new AppRun(AppRun.RACE);
        Context app = RuntimeEnvironment.getApplication();
        // A marker file in the cache directory shows whether the cache was cleared.
        File kept = new File(app.getCacheDir(), "page.html");
        assertTrue(kept.createNewFile());
        app.getSharedPreferences("PeldaRixPreferences", Context.MODE_PRIVATE).edit()
                .putInt("PeldaRixVersionCode", 1).commit();
        // Finishing the first splash makes the next startSplash a new launch.
        run.startSplash().finish();
        assertTrue(kept.exists());

        app.getSharedPreferences("PeldaRixPreferences", Context.MODE_PRIVATE).edit()
                .putInt("PeldaRixVersionCode", 0).commit();
        // A stored code of 0 deletes the marker and writes back 1, the value that left the cache
        // alone.
        run.startSplash();
        assertFalse(kept.exists());
        assertEquals(1, app.getSharedPreferences("PeldaRixPreferences", Context.MODE_PRIVATE)
                .getInt("PeldaRixVersionCode", -1));
    }
}
