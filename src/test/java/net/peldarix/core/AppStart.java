/*
 * Runs the app once, from launch to the tracker, on race data read from a file. It prints each
 * screen's state to standard output and writes PNG snapshots of the splash and menu windows into
 * target. The analytics server and the bound analytics service are set up before the AppRun so the
 * app's analytics traffic can be listed at the end. If the splash shows an error dialog instead of
 * its web view, the run presses the dialog's button and stops early. The finally block ends the
 * run, destroys the service and stops the server in every case, including that early return.
 */
package net.peldarix.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.evriza.capptain.android.service.CapptainService;
import com.evriza.capptain.utils.CapptainUtils;
import net.peldarix.core.actvities.ApplicationViews;
import net.peldarix.core.actvities.MenuActivity;
import net.peldarix.core.actvities.SplashScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.AnalyticsServer;
import testutil.AppProcess;

/**
 * The start (mvn verify -Pstart [-Drace=file]): launches the app as Android does, with the stand-in
 * servers on this machine, plays the web page and the GL thread, and prints what the screens show
 * and what the stand-in analytics server received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An empty property selects the sample file; readAllBytes throws if the path does not
        // exist.
        String file = System.getProperty("race", "");
        String race = new String(Files.readAllBytes(Paths.get(file.isEmpty() ? "stubs/race-sample.txt" : file)),
                StandardCharsets.UTF_8);
        AnalyticsServer analytics = new AnalyticsServer();
        analytics.start();
        // The binder is registered before the AppRun starts, so binds made from the app's first
        // screen reach it.
        ServiceController<CapptainService> service = analyticsService();
        AppRun run = new AppRun(race);
        try {
            System.out.println("start: race data from " + (file.isEmpty() ? "stubs/race-sample.txt" : file));
            SplashScreenActivity splash = run.startSplash();
            ProgressBar bar = splash.findViewById(R.id.progressBar);
            // Printed right after setup, before the race has loaded.
            System.out.println("splash: progress " + bar.getProgress() + "/" + bar.getMax());
            // Either outcome ends the wait; without the dialog check a failed load would only show
            // up as a timeout.
            AppRun.until("web view loading or loading error",
                    () -> ApplicationViews.getWebView() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            if (error != null) {
                System.out.println("splash: dialog \"" + shadowOf(error).getTitle() + "\": " + shadowOf(error).getMessage());
                // The neutral button is pressed, after which the splash is expected to finish.
                error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                AppRun.until("splash closed", splash::isFinishing);
                System.out.println("splash: OK pressed, the splash closes");
                return;
            }
            run.webView();
            System.out.println("splash: race loaded, progress " + bar.getProgress() + "/" + bar.getMax()
                    + ", web view loads " + shadowOf(run.webView()).getLastLoadedUrl());
            png(splash, "target/splash.png");

            MenuActivity menu = run.toMenu();
            System.out.println("menu: reached, tracker " + shown(run.trackerRoot()));
            run.page("nativelink://launchtracker");
            System.out.println("page: launchtracker, tracker " + shown(run.trackerRoot()));
            // 800 by 480 is the same size the PNG snapshots use.
            run.surface(800, 480);
            run.firstFrames();
            print(run, menu, "first frames");

            ImageButton play = menu.findViewById(R.id.playButton);
            Button weather = menu.findViewById(R.id.weatherButton);
            play.performClick();
            for (int i = 0; i < 5; i++) {
                // 30 frames of 100 ms move the looper clock 3 s per round, 15 s over the five
                // rounds.
                run.frames(30, Duration.ofMillis(100));
                print(run, menu, "playing");
            }
            weather.performClick();
            run.frames(1, Duration.ofMillis(16));
            print(run, menu, "weather clicked");
            play.performClick();
            run.frames(1, Duration.ofMillis(16));
            print(run, menu, "play clicked again");
            png(menu, "target/menu.png");
            System.out.println("start: wrote target/splash.png and target/menu.png");
            printAnalytics(analytics);
        } finally {
            run.end();
            service.destroy();
            analytics.stop();
        }
    }

    /**
     * The analytics service as Android gives it to a bind: created from the manifest's declaration,
     * its onBind binder handed to whoever binds its component, on a network with a type name as a
     * device's has.
     */
    private static ServiceController<CapptainService> analyticsService() {
        Application app = RuntimeEnvironment.getApplication();
        AppProcess.setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        Intent intent = CapptainUtils.resolveCapptainService(app).setData(Uri.parse("capptain://" + app.getPackageName()));
        ServiceController<CapptainService> service = Robolectric.buildService(CapptainService.class, intent).create();
        // Any bindService to this component receives the binder from onBind directly.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        return service;
    }

    /** Prints the session, activities and events the stand-in analytics server received, as they arrived. */
    private static void printAnalytics(AnalyticsServer analytics) {
        // Three buttons were clicked, so it waits until at least three received stanzas contain an
        // event element.
        AppRun.until("analytics of the clicks",
                () -> analytics.received().stream().filter(s -> s.contains("<event ")).count() >= 3);
        // Only startSession, activity and event tags in that namespace match. [^>]* stops at the
        // end of the opening tag, so the name search sees only that tag's attributes.
        Pattern element = Pattern.compile("<(startSession|activity|event) xmlns='urn:evriza:ermin:0'[^>]*");
        Pattern name = Pattern.compile(" name='([^']*)'");
        for (String stanza : analytics.received()) {
            Matcher m = element.matcher(stanza);
            if (m.find()) {
                Matcher n = name.matcher(m.group());
                // This prints the element kind and, if present, its name attribute; stanzas with
                // none of these elements are skipped.
                System.out.println("analytics server received: " + m.group(1) + (n.find() ? " " + n.group(1) : ""));
            }
        }
    }

    private static String shown(View view) {
        // isShown is false when any ancestor is hidden, not only the view itself.
        return view.isShown() ? "visible" : "hidden";
    }

    private static void print(AppRun run, MenuActivity menu, String step) {
        System.out.println("tracker (" + step + "): date " + run.dateText()
                + ", play " + (menu.findViewById(R.id.playButton).isSelected() ? "selected (pause shown)" : "not selected (play shown)")
                + ", weather " + (menu.findViewById(R.id.weatherButton).isSelected() ? "selected (wind on)" : "not selected (wind off)"));
    }

    /** Draws the activity's window to a PNG. */
    private static void png(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at a fixed 800 by 480 before drawing into an
        // ARGB_8888 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 480);
        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The stream is closed even if compress throws; PNG is lossless, so the quality value of
        // 100 has no effect.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
