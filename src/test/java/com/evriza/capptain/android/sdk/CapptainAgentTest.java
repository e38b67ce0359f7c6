/*
 * Exercises the SDK agent inside app activities. Each test starts CapptainService, wraps its
 * binder in a Recorder and registers that as the result of binding to the service, so every call
 * the agent makes is both logged and carried out. Activities are driven through Robolectric
 * controllers in Android's own order, and the main looper is idled where queued work must run. The
 * tests check the calls a splash-to-menu launch makes, that clicks wait for the looper and keep
 * their order, and when the tracking register URL opens in a browser: once, at the next activity
 * change, unless ids are already stored or metadata turns it off.
 */
package com.evriza.capptain.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evriza.capptain.CapptainBinder;
import com.evriza.capptain.ICapptainService;
import com.evriza.capptain.android.sdk.activity.CapptainActivity;
import com.evriza.capptain.android.sdk.reach.CapptainReachAgent;
import com.evriza.capptain.android.sdk.track.CapptainTrackAgent;
import com.evriza.capptain.android.service.CapptainService;
import com.evriza.capptain.utils.CapptainUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.peldarix.core.actvities.ApplicationViews;
import net.peldarix.core.actvities.MenuActivity;
import net.peldarix.core.actvities.PlayButtonListener;
import net.peldarix.core.actvities.SplashScreenActivity;
import net.peldarix.core.actvities.WeatherButtonListener;
import net.peldarix.core.business.time.TimeManager;
import net.peldarix.core.view.timeline.TimeLineController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CapptainAgentTest {

    /** Stands between the agent and the service's binder: records the calls, passes them on. */
    public static class Recorder extends ICapptainService.Stub {
        public final List<String> calls = new ArrayList<String>();
        private final ICapptainService real;

        public Recorder(ICapptainService real) {
            this.real = real;
        }

        /**
         * Logs the call and reports whether a real service exists; without one, calls are only
         * logged. getDeviceId is never logged and answers "device-1" when there is no service,
         * while getInfo then gives an empty bundle.
         */
        private boolean on(String call) {
            calls.add(call);
            return real != null;
        }

        public void startActivity(String a, Bundle p) throws RemoteException { if (on("startActivity " + a)) real.startActivity(a, p); }
        public void endActivity() throws RemoteException { if (on("endActivity")) real.endActivity(); }
        public void startJob(String n, Bundle p) throws RemoteException { if (on("startJob " + n)) real.startJob(n, p); }
        public void endJob(String n) throws RemoteException { if (on("endJob " + n)) real.endJob(n); }
        public void sendEvent(String n, Bundle p) throws RemoteException { if (on("sendEvent " + n)) real.sendEvent(n, p); }
        public void sendSessionEvent(String n, Bundle p) throws RemoteException { if (on("sendSessionEvent " + n)) real.sendSessionEvent(n, p); }
        public void sendJobEvent(String n, String j, Bundle p) throws RemoteException { if (on("sendJobEvent " + n)) real.sendJobEvent(n, j, p); }
        public void sendError(String n, Bundle p) throws RemoteException { if (on("sendError " + n)) real.sendError(n, p); }
        public void sendSessionError(String n, Bundle p) throws RemoteException { if (on("sendSessionError " + n)) real.sendSessionError(n, p); }
        public void sendJobError(String n, String j, Bundle p) throws RemoteException { if (on("sendJobError " + n)) real.sendJobError(n, j, p); }
        public void sendXMPPMessage(Bundle p) throws RemoteException { if (on("sendXMPPMessage")) real.sendXMPPMessage(p); }
        public void sendMessageToDevice(String a, String t, String m) throws RemoteException { if (on("sendMessageToDevice " + a)) real.sendMessageToDevice(a, t, m); }
        public String getDeviceId() throws RemoteException { return real != null ? real.getDeviceId() : "device-1"; }
        public void sendAppInfo(Bundle p) throws RemoteException { if (on("sendAppInfo")) real.sendAppInfo(p); }
        public Bundle getInfo() throws RemoteException { return on("getInfo") ? real.getInfo() : new Bundle(); }
        public void sendC2DMRegistrationId(String r) throws RemoteException { if (on("sendC2DMRegistrationId " + r)) real.sendC2DMRegistrationId(r); }
        public void sendReachFeedback(String k, String c, String s, Bundle p) throws RemoteException {
            if (on("sendReachFeedback " + k + " " + c + " " + s)) real.sendReachFeedback(k, c, s, p);
        }
    }

    /** Registers the recorder as what binding to the analytics service gives. */
    public static void registerService(Recorder recorder) {
        // Ties the component resolved for the analytics service to the recorder, so binding to
        // that component yields the recorder.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                CapptainUtils.resolveCapptainService(app).getComponent(), recorder);
    }

    public static class ScreenA extends CapptainActivity {
    }

    public static class ScreenB extends CapptainActivity {
    }

    private Application app;
    private ServiceController<CapptainService> serviceController;
    private ICapptainService binder;
    private Recorder recorder;
    /**
     * Activity that handles https links; setUp registers it so the register URL has somewhere to
     * open.
     */
    private final ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");

    @Before
    public void setUp() throws Exception {
        testutil.AppProcess.forgetSdk();
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = appInfo().applicationInfo.metaData;
        // Keeps an application id already present in the metadata and otherwise supplies one,
        // because the register URL includes it.
        if (metaData.getString("capptain:appId") == null)
            metaData.putString("capptain:appId", "app-under-test");
        Intent intent = CapptainUtils.resolveCapptainService(app)
                .setData(Uri.parse("capptain://" + app.getPackageName()));
        serviceController = Robolectric.buildService(CapptainService.class, intent).create();
        binder = (ICapptainService) serviceController.get().onBind(intent);
        // The recorder passes each call on to this binder, so the calls are both logged and
        // processed by the real service.
        recorder = new Recorder(binder);
        registerService(recorder);
        // ACTION_VIEW with the default category and the https scheme matches the intent that opens
        // the register URL.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the static web view set during launch, so the next test starts without it.
        ApplicationViews.setWebView(null);
        serviceController.destroy();
        testutil.AppProcess.end();
    }

    private PackageInfo appInfo() {
        // Robolectric's own package info, so metadata edits made here are what the app reads. A
        // missing metadata bundle is created so tests can add keys.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.applicationInfo.metaData == null)
            info.applicationInfo.metaData = new Bundle();
        return info;
    }

    private static Object field(Object o, String name) throws Exception {
        // The field is looked up on CapptainBinder, so the object passed must be such a binder.
        Field f = CapptainBinder.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Splash screen up to its web view loaded, then the menu, as the app moves between them. */
    private ActivityController<MenuActivity> launchToMenu() {
        // setup runs create, start and resume; the idle lets the work posted during startup run
        // before the web view steps.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        idle();
        splash.get().launchWebView();
        splash.get().webViewLoaded();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // Follows Android's order: the splash is paused, the menu is created and resumed, then the
        // splash is stopped and destroyed. The recorded sequence depends on this order:
        // startActivity for the splash, endActivity, then startActivity for the menu.
        splash.pause();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, next).setup();
        splash.stop().destroy();
        idle();
        return menu;
    }

    private String registerUrl() throws RemoteException {
        // appid comes from the metadata and deviceid from the service; the browser intent's data
        // must equal this string exactly.
        return "https://api.tracking.example/track/1/register?appid="
                + CapptainUtils.getMetaData(app).getString("capptain:appId") + "&deviceid=" + binder.getDeviceId();
    }

    @Test
    public void splashThenMenuMakeOneSessionIdleOncePaused() throws Exception {
        ActivityController<MenuActivity> menu = launchToMenu();
        assertEquals(Arrays.asList("startActivity SplashScreenActivity", "endActivity", "startActivity MenuActivity"),
                recorder.calls.subList(0, 3));
        // The menu continues the splash's session: a session id exists and the current activity is
        // the menu.
        assertNotNull(field(binder, "sessionId"));
        assertEquals("MenuActivity", field(binder, "activityName"));

        // Pausing the only resumed activity ends it and leaves the session marked idle.
        menu.pause();
        idle();
        assertEquals("endActivity", recorder.calls.get(recorder.calls.size() - 1));
        assertEquals(Boolean.TRUE, field(binder, "sessionIdle"));
    }

    @Test
    public void clicksBeforeTheConnectionReachTheBinderInOrder() {
        TimeManager timeManager = new TimeManager();
        SeekBar seekBar = new SeekBar(app);
        TimeLineController timeLine = new TimeLineController(new TextView(app), seekBar);
        timeLine.addChangeListener(timeManager);

        // Three clicks: the play button, the weather button and a touch on the timeline, whose
        // change listener is the TimeManager. None reaches the binder before the looper runs;
        // after one idle they arrive in click order.
        new PlayButtonListener(timeManager).onClick(null);
        new WeatherButtonListener(timeManager).onClick(null);
        timeLine.onStartTrackingTouch(seekBar);
        assertEquals(0, recorder.calls.size());

        idle();
        assertEquals(Arrays.asList("sendEvent playButtonClick", "sendEvent weatherButtonClick",
                "sendEvent timelineCursorClick"), recorder.calls);
    }

    @Test
    public void newIdsOpenTheRegisterUrlAtTheNextActivityChangeOnce() throws Exception {
        launchToMenu();
        // The first activity change opens the register URL in a browser.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(registerUrl(), browser.getDataString());

        // the listener is gone: another change opens nothing
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        a.pause();
    }

    @Test
    public void storedIdsOrMetaDataOpenNothing() throws Exception {
        // ids already stored
        app.getSharedPreferences("capptain.track", 0).edit()
                .putString("deviceId", binder.getDeviceId())
                .putString("appId", CapptainUtils.getMetaData(app).getString("capptain:appId")).commit();
        changeActivities();
        assertNull(shadowOf(app).getNextStartedActivity());
        testutil.AppProcess.forgetSdk();

        // turned off for the application
        app.getSharedPreferences("capptain.track", 0).edit().clear().commit();
        // A false flag in the application metadata turns the browser off for every activity.
        appInfo().applicationInfo.metaData.putBoolean("capptain:track:browser:enabled", false);
        changeActivities();
        assertNull(shadowOf(app).getNextStartedActivity());
        testutil.AppProcess.forgetSdk();

        // turned off for one activity only: the next other activity opens it
        appInfo().applicationInfo.metaData.remove("capptain:track:browser:enabled");
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = ScreenB.class.getName();
        info.metaData = new Bundle();
        info.metaData.putBoolean("capptain:track:browser:enabled", false);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        changeActivities();
        assertNull(shadowOf(app).getNextStartedActivity());
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        assertEquals(registerUrl(), shadowOf(app).getNextStartedActivity().getDataString());
        a.pause();
    }

    @Test
    public void noAppForWebLinksOpensNothing() {
        shadowOf(app.getPackageManager()).removeActivity(browser);
        // With activity checks on, starting an intent that nothing resolves throws; the change
        // must open nothing and must not fail.
        shadowOf(app).checkActivities(true); // as on a device, starting what nothing opens throws
        changeActivities();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A is connected and current, then B follows it. */
    private void changeActivities() {
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        idle();
        a.pause();
        Robolectric.buildActivity(ScreenB.class).setup().pause();
        a.stop();
        idle();
    }
}
