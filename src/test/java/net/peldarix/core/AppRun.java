/*
 * Drives the whole app inside Robolectric: it starts the race-data and web-page servers, launches
 * the splash and feeds the page's callbacks into the app's WebView client and JavaScript
 * interface. It then moves to the menu and runs the 3D renderer on its own thread with a GL10 that
 * does nothing. Most steps end with until, which idles the main looper so work posted there runs
 * before the test continues. The helpers follow the real start order: startSplash, webView and
 * pageLoaded, toMenu, then surface and frames; toTracker runs the whole chain. end undoes the
 * process-wide state the run touched, so every test must call it.
 */
package net.peldarix.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.khronos.opengles.GL10;
import net.evtanor.BtoLib.connection.HandlerManager;
import net.peldarix.core.actvities.ApplicationViews;
import net.peldarix.core.actvities.MenuActivity;
import net.peldarix.core.actvities.SplashScreenActivity;
import net.peldarix.core.business.race.SimulationDisplayService;
import net.peldarix.core.utils.TypefaceManager;
import net.peldarix.core.view.display3d.Display3DRenderer;
import net.peldarix.core.view.display3d.Display3DView;
import net.peldarix.core.view.webview.JavaScriptInterface;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import stubs.RaceDataServer;
import stubs.WebAppServer;
import testutil.AppProcess;

/** Runs the app from its start on the stand-in servers, playing the page and the GL thread. */
public final class AppRun {
    /**
     * One record per line with fields split by semicolons: two leg lines, two boat lines and a
     * current line.
     */
    public static final String RACE = "leg;1;1000000;1002000;Brest;Lisbon\nleg;2;1100000;1104000;Lisbon;Madeira\n"
            + "boat;7;#FF0000\nboat;8;#00FF00\ncurrent;1\n";
    /**
     * The proxy answers int-returning calls with 0 and every other call with null, so void GL
     * calls do nothing and the renderer runs without a GL context.
     */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (p, m, a) -> m.getReturnType() == int.class ? 0 : null);

    public final RaceDataServer race = new RaceDataServer();
    public final WebAppServer web = new WebAppServer();
    /**
     * These are set by startSplash and toMenu, and later helpers read them, so those methods must
     * run first.
     */
    public ActivityController<SplashScreenActivity> splash;
    public ActivityController<MenuActivity> menu;
    /**
     * One named thread plays the renderer's GL thread, so every renderer callback runs on the same
     * thread in the order it was submitted.
     */
    private final ExecutorService gl = Executors.newSingleThreadExecutor(r -> new Thread(r, "GLThread"));
    /**
     * The zone is captured before the constructor switches to UTC and is restored in end.
     */
    private final TimeZone zone = TimeZone.getDefault();

    public AppRun(String raceData) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        race.serveRace(raceData).start();
        web.servePage("<html><body>race</body></html>").start();
        // Network work such as holdNetwork posts through this handler, so the run waits until it
        // exists.
        until("network thread", () -> HandlerManager.getInstance().getHandler() != null);
    }

    /** Idles the main looper until cond holds, for at most 15 s. */
    public static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled first so the condition sees posted main-thread work; with a
            // condition of () -> true this just drains the looper once.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that turns true at the
            // deadline still passes; fail throws and ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Holds the network thread until the latch is counted down. */
    public static CountDownLatch holdNetwork() {
        CountDownLatch hold = new CountDownLatch(1);
        // The blocking runnable holds the network thread, so anything posted after it waits until
        // countDown.
        HandlerManager.getInstance().getHandler().post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    public SplashScreenActivity startSplash() {
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return splash.get();
    }

    /** The splash loaded the race and the web view loads the web app URL. */
    public WebView webView() {
        // It waits for both the container and its first child's loaded URL, since the WebView
        // exists before any URL is loaded.
        until("web view loading", () -> ApplicationViews.getWebView() != null
                && shadowOf((WebView) ApplicationViews.getWebView().getChildAt(0)).getLastLoadedUrl() != null);
        return (WebView) ApplicationViews.getWebView().getChildAt(0);
    }

    public WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    /** The page finished loading and reports itself loaded, as the page's script does. */
    public void pageLoaded() {
        WebView view = webView();
        // onPageFinished comes first and the nativelink URL second, the page's own order. The URL
        // goes through shouldOverrideUrlLoading rather than being loaded.
        client().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        client().shouldOverrideUrlLoading(view, "nativelink://pageLoaded");
        until("page check", () -> true);
    }

    /** A message the page sends through its JavaScript interface "Android". */
    public void page(String message) {
        ((JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("Android")).messageToNativeFromJS(message);
        until(message, () -> true);
    }

    public void tabBar(int tabBarHeight, int pageHeight) {
        ((JavaScriptInterface) shadowOf(webView()).getJavascriptInterface("Android"))
                .tabBarHeightChanged(tabBarHeight, pageHeight);
        until("tab bar", () -> true);
    }

    /** Page loaded, jsLoadFinish, then the MenuActivity the splash starts. */
    public MenuActivity toMenu() {
        pageLoaded();
        // This reads splash, so startSplash must have run. The splash has to finish and record the
        // next activity, whose intent is used to build the menu.
        client().shouldOverrideUrlLoading(webView(), "nativelink://jsLoadFinish");
        until("menu started", () -> splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        menu = Robolectric.buildActivity(MenuActivity.class, next).setup();
        return menu.get();
    }

    /** The menu with the tracker shown, its surface created and the first leg on screen. */
    public MenuActivity toTracker() {
        startSplash();
        toMenu();
        page("nativelink://launchtracker");
        surface(480, 320);
        firstFrames();
        return menu.get();
    }

    /** Frames until the first leg is loaded, then until it is drawn (init parts, leg switch, draw). */
    public void firstFrames() {
        // The tracker's overlay leaving VISIBLE marks the first leg as loaded, and one frame is
        // drawn per check.
        framesUntil("first leg loaded", () -> overlay().getVisibility() != View.VISIBLE);
        // Five more 16 ms frames let the init, leg-switch and draw steps run.
        frames(5, Duration.ofMillis(16));
    }

    public ViewGroup trackerRoot() {
        return (ViewGroup) ((ViewGroup) menu.get().findViewById(R.id.mainLayout)).getChildAt(1);
    }

    public View overlay() {
        ViewGroup tracker = menu.get().findViewById(R.id.trackerView);
        // The overlay is the tracker view's last child.
        return tracker.getChildAt(tracker.getChildCount() - 1);
    }

    public String dateText() {
        return ((android.widget.TextView) menu.get().findViewById(R.id.dateLabel)).getText().toString();
    }

    public Display3DRenderer renderer() {
        ViewGroup layout = menu.get().findViewById(R.id.trackerLayout);
        // The first child of the tracker layout is the Display3DView holding the renderer.
        return ((Display3DView) layout.getChildAt(0)).getRenderer();
    }

    /** Runs on the stand-in GL thread and waits for it. */
    public void onGl(Runnable r) {
        try {
            // This blocks for up to 15 s, and a failure in the runnable or a timeout becomes an
            // AssertionError.
            gl.submit(r).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // This drains any main-thread work the GL code posted.
        until("GL work shown", () -> true);
    }

    public void surface(int width, int height) {
        Display3DRenderer r = renderer();
        onGl(() -> {
            // The surface is created and then sized, in the order a GL surface reports them.
            r.onSurfaceCreated(GL, null);
            r.onSurfaceChanged(GL, width, height);
        });
    }

    /** Frames, each step of the clock later than the last. */
    public void frames(int n, Duration step) {
        Display3DRenderer r = renderer();
        for (int i = 0; i < n; i++) {
            // The main looper's clock moves by step before each frame, so delayed posts and
            // time-based code see that much time pass.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            onGl(() -> r.onDrawFrame(GL));
        }
    }

    public void framesUntil(String what, BooleanSupplier cond) {
        // Each poll of until draws one frame, so frames keep coming until cond holds or 15 s pass.
        until(what, () -> {
            frames(1, Duration.ofMillis(16));
            return cond.getAsBoolean();
        });
    }

    /** Ends the run as the end of the process would. */
    public void end() throws Exception {
        // The GL thread is stopped first so no frame runs while state is being cleared.
        gl.shutdownNow();
        race.stop();
        web.stop();
        AppProcess.end();
        EngineProcess.end();
        ApplicationViews.setWebView(null);
        // Private static singletons are cleared by reflection, so these names must match the
        // fields.
        field(SimulationDisplayService.class, "s_instance").set(null, null);
        ((Map<?, ?>) field(TypefaceManager.class, "s_typefaces").get(null)).clear();
        TimeZone.setDefault(zone);
    }

    static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only fields declared on c itself, and throws NoSuchFieldException
        // if a name no longer exists.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Records the loader's callbacks as "name legId [value]". */
    public static class Events implements LegLoaderListener {
        /**
         * The list is synchronized because loader callbacks can arrive on threads other than the
         * test's.
         */
        public final List<String> list = Collections.synchronizedList(new ArrayList<>());

        public void onCurrentLegLoaded(int legId) {
            list.add("loaded " + legId);
        }

        public void onLegLoadingProgress(int legId, float p) {
            // The float is concatenated as Float.toString gives it, for example 0.5f gives
            // "progress 2 0.5".
            list.add("progress " + legId + " " + p);
        }

        public void onLegLoadingFailed(int legId, int errorCode) {
            list.add("failed " + legId + " " + errorCode);
        }

        public void onLegLoadingStarted() {
            list.add("started");
        }

        public String last() {
            // Locking the list keeps the emptiness check and the read of the last element
            // together.
            synchronized (list) {
                return list.isEmpty() ? "" : list.get(list.size() - 1);
            }
        }
    }
}
