/*
 * Drives a MenuActivity that was reached through the splash screen with a race loaded, and checks
 * how it answers links from its page. These links show, slide and hide the tracker, set the
 * tracker's top padding from the tab bar, open external links, load page sources and write log
 * lines. Back presses and resumes are passed to the page's scripts, and a quit link finishes the
 * activity. Each test starts from the state toMenu builds, and tearDown ends that AppRun.
 */
package net.peldarix.core.actvities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.time.Duration;
import net.peldarix.core.AppRun;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private AppRun run;
    private MenuActivity menu;
    private WebView view;

    @Before
    public void toMenu() throws Exception {
        // The menu is reached only through the splash. The last test shows that a MenuActivity
        // created on its own sends the app back to SplashScreenActivity, so startSplash has to run
        // before toMenu.
        run = new AppRun(AppRun.RACE);
        run.startSplash();
        menu = run.toMenu();
        view = run.webView();
    }

    @After
    public void tearDown() throws Exception {
        run.end();
    }

    /**
     * Returns the last URL the shadow WebView recorded. Tests load about:blank before an action so
     * that a matching URL cannot be a leftover from an earlier step.
     */
    private String lastUrl() {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void thePageShowsHidesAndSlidesTheTracker() {
        ViewGroup tracker = run.trackerRoot();
        assertEquals(View.GONE, tracker.getVisibility());
        run.page("nativelink://launchtracker");
        assertEquals(View.VISIBLE, tracker.getVisibility());

        run.page("nativelink://slidemenu:show");
        // Lets 400 ms of main-looper work run, so the tracker's slide has settled before its X is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        int width = menu.getWindowManager().getDefaultDisplay().getWidth();
        // When shown, the slide menu puts the tracker at 88.5% of the display width, with a 0.5 px
        // tolerance. For example, a 480 px display gives 424.8.
        assertEquals(width * 0.885f, tracker.getX(), 0.5f);
        run.page("nativelink://slidemenu:hide");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0f, tracker.getX(), 0f);

        run.page("nativelink://slidemenu:show");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Hiding the tracker while the menu is slid out must also bring its X back to 0 and leave
        // the shared web view visible.
        run.page("nativelink://hidetracker");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, tracker.getVisibility());
        assertEquals(0f, tracker.getX(), 0f);
        assertEquals(View.VISIBLE, ApplicationViews.getWebView().getVisibility());
    }

    @Test
    public void theTabBarHeightScalesTheTrackersTopPadding() {
        int screen = menu.getWindowManager().getDefaultDisplay().getHeight();
        // The padding is 20 before any tab bar is set. After that it is height × screen / 1000 in
        // integer arithmetic, so an 800 px screen gives 50 × 800 / 1000 = 40. A second value of 0
        // must give a padding of 0.
        assertEquals(20, run.trackerRoot().getPaddingTop());
        run.tabBar(50, 1000);
        assertEquals(50 * screen / 1000, run.trackerRoot().getPaddingTop());
        run.tabBar(50, 0);
        assertEquals(0, run.trackerRoot().getPaddingTop());

        // Blanking first proves that the resized link itself asks the page for its header height.
        view.loadUrl("about:blank");
        run.page("nativelink://resized");
        assertEquals("javascript:getHeaderHeight()", lastUrl());
    }

    @Test
    public void linksAndSourcesFromThePage() {
        // The external: prefix must open an ACTION_VIEW intent on the rest of the link.
        run.page("external:http://example.org/news");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://example.org/news"), browser.getData());

        // The source: prefix loads the URL with _lang_ replaced by the current language, which is
        // "en" here.
        run.page("source:https://webapp.peldarix.example:8082/ranking_lang_.html");
        assertEquals("https://webapp.peldarix.example:8082/rankingen.html", lastUrl());
        // After the blank load, the javascript: and file: sources must both be ignored, so the
        // last URL stays about:blank.
        view.loadUrl("about:blank");
        run.page("source:javascript:alert(1)");
        run.page("source:file:///data/secret.html");
        assertEquals("about:blank", lastUrl());

        // The text after log: must reach the Android log unchanged, which ShadowLog captures.
        run.page("log:leg menu opened");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "leg menu opened".equals(l.msg)));
    }

    @Test
    public void backAndResumeGoToThePageAndQuitFinishes() {
        // Back presses go to the page's onBackPressed script.
        menu.onBackPressed();
        assertEquals("javascript:onBackPressed()", lastUrl());

        // The blank load between stop and restart proves that the onResume call comes from the
        // resume path.
        run.menu.pause().stop();
        view.loadUrl("about:blank");
        run.menu.restart().start().resume();
        assertEquals("javascript:onResume()", lastUrl());

        run.page("nativelink://quitrequired");
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aRecreatedMenuGoesBackThroughTheSplashForANewWebView() {
        // After the old menu is destroyed, a fresh MenuActivity must start SplashScreenActivity
        // instead of reusing what the old one held.
        run.menu.pause().stop().destroy();
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).create().get();
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
