/*
 * Robolectric tests of CapptainService as a bound service that sends XML stanzas to a local
 * AnalyticsServer started and stopped around each test. They cover one binder per package, refused
 * callers, session timeouts, job/session/location ids on packets, other packet kinds, info
 * resends, device ids, crash reports, location and shutdown. service() creates a single service
 * per test through controller, which endProcess destroys. Checks read the server's stanzas with
 * got() and attr(). sync() sends a numbered marker event and waits for it, so it relies on the
 * server receiving stanzas in send order. Log-based checks use logged() for calls the service
 * refused.
 */
package com.evriza.capptain.android.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evriza.capptain.CapptainBinder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import stubs.AnalyticsServer;
import testutil.AppProcess;

/** The analytics service as Android starts it, with the stand-in analytics server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CapptainServiceTest {
    static final String PKG = "com.fenvalix.peldarix.routedurhum";

    Application app;
    AnalyticsServer server;
    /**
     * Null until service() or a test builds the service; a test that rebuilds it assigns this
     * field itself so endProcess destroys the last one.
     */
    ServiceController<CapptainService> controller;
    /**
     * Counter for marker names; each sync() call increments it first, so the markers are mark1,
     * mark2 and so on.
     */
    private int marks;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AnalyticsServer();
        server.start();
    }

    @After
    public void endProcess() throws Exception {
        // Tests that never built the service leave controller null.
        if (controller != null)
            controller.destroy();
        server.stop();
        // Undoes calling-uid changes that tests make with ShadowBinder.setCallingUid.
        ShadowBinder.reset();
        AppProcess.end();
    }

    /** Application meta-data of the app's package, as its manifest would declare it. */
    Bundle metaData() {
        // Same live-Bundle approach as in the reach tests, but for PKG rather than the test
        // application's own package.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG);
        if (info.applicationInfo.metaData == null)
            info.applicationInfo.metaData = new Bundle();
        return info.applicationInfo.metaData;
    }

    static Intent intent(String pkg) {
        return new Intent(RuntimeEnvironment.getApplication(), CapptainService.class)
                .setData(Uri.parse("capptain://" + pkg));
    }

    CapptainService service() {
        // Created lazily once, so every service() and bind() call within a test reaches the same
        // service instance.
        if (controller == null)
            controller = Robolectric.buildService(CapptainService.class, intent(PKG)).create();
        return controller.get();
    }

    CapptainBinder bind(Intent intent) {
        return (CapptainBinder) service().onBind(intent);
    }

    static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    /** Elements of that name received by the server, in order. */
    List<String> got(String name) {
        List<String> result = new ArrayList<>();
        // The lazy match ends at the first '/>' or closing tag of that name, and '.' stops at line
        // breaks, so each match stays inside one stanza. The namespace must appear exactly as
        // written, with single quotes.
        Matcher m = Pattern.compile("<" + name + " xmlns='urn:evriza:ermin:0'.*?(/>|</" + name + ">)")
                .matcher(String.join("\n", server.received()));
        while (m.find())
            result.add(m.group());
        return result;
    }

    static String attr(String element, String name) {
        // Only the start tag, up to the first '>', is searched, so attributes of children are
        // ignored. The leading space keeps "id" from matching inside "sid". For example,
        // attr("<event sid='s1' name='x'/>", "sid") gives "s1", and a missing attribute gives
        // null.
        Matcher m = Pattern.compile(" " + name + "='([^']*)'").matcher(element.substring(0, element.indexOf('>')));
        return m.find() ? m.group(1) : null;
    }

    /** Runs the main looper until the server got a stanza containing the text. */
    String await(String text) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms each. Every round idles the main looper because the
        // service's work is posted there, then checks the server.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            String s = server.find(text);
            if (s != null)
                return s;
            Thread.sleep(10);
        }
        // fail throws, so the return below is never reached.
        fail("server never got " + text);
        return null;
    }

    /** Sends a marker event and waits for it: whatever the binder sent before has arrived too. */
    void sync(CapptainBinder binder) throws InterruptedException {
        String name = "mark" + ++marks;
        binder.sendEvent(name, null);
        // Because stanzas arrive in order, seeing the marker means everything the binder sent
        // earlier is already on the server.
        await("name='" + name + "'");
    }

    void idleFor(long ms) {
        // Advances the looper clock by ms and runs delayed tasks that fall due, which is how the
        // session timeout is stepped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An error the service logged (calls it refused). */
    static boolean logged(String text) {
        // Only ERROR-level entries under the CapptainService tag count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CapptainService"))
            if (item.type == Log.ERROR && item.msg.contains(text))
                return true;
        return false;
    }

    // 1. binding
    @Test
    public void bindingGivesOneBinderPerPackageClosingOnceUnboundAndFlushed() throws Exception {
        // Both intents target PKG but differ by action, so the service sees two distinct binds; it
        // still hands back the same binder.
        Intent first = intent(PKG), second = intent(PKG).setAction("second");
        CapptainBinder binder = bind(first);
        assertSame(binder, bind(second));
        // A package that is not installed gets no binder.
        assertNull(bind(intent("not.installed.app")));

        // One bind is still open, so after a flush the service has not stopped itself.
        service().onUnbind(first);
        sync(binder);
        assertFalse(shadowOf(service()).isStoppedBySelf());
        service().onUnbind(second);
        // After the last unbind, polls for up to 500 rounds of 10 ms until the service has flushed
        // and stopped itself.
        for (int i = 0; i < 500 && !shadowOf(service()).isStoppedBySelf(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service()).isStoppedBySelf());
        // A closed binder refuses calls and logs the refusal instead of sending.
        binder.sendEvent("unbound", null);
        assertTrue(logged("IPC call while unbound"));

        // Rebinding returns the same binder object, and the sync shows it sends again.
        assertSame(binder, bind(first));
        sync(binder);
    }

    @Test
    public void refusesCallsFromAnotherUidAndOnceTheChannelIsInvalid() throws Exception {
        CapptainBinder binder = bind(intent(PKG));
        // uid 4242 maps to a different package than the binder's.
        shadowOf(app.getPackageManager()).setPackagesForUid(4242, "other.app");
        ShadowBinder.setCallingUid(4242);
        binder.sendEvent("foreign", null);
        assertTrue(logged("Invalid caller pid="));
        ShadowBinder.reset();
        // The marker arrives while 'foreign' never did, which proves the foreign call was dropped
        // rather than delayed.
        sync(binder);
        assertNull(server.find("name='foreign'"));
        // Marks the channel as dead, so the binder refuses later calls with "Backend is closed".
        binder.onChannelInvalid(); // as its sender does when killed
        binder.sendEvent("late", null);
        assertTrue(logged("Backend is closed"));
        // getInfo runs on its own thread while the main looper keeps idling; the loop waits up to
        // about 5 s for it to return.
        Thread caller = new Thread(binder::getInfo); // a refused getInfo returns, on any thread
        caller.start();
        for (int i = 0; i < 500 && caller.isAlive(); i++) {
            shadowOf(getMainLooper()).idle();
            caller.join(10);
        }
        assertFalse(caller.isAlive());
        // A refused getInfo yields an empty Bundle.
        assertTrue(binder.getInfo().isEmpty());
    }

    // 2. sessions and activities
    @Test
    public void sessionGoesIdleAndEndsAfterTheTimeoutNeverUnderOneSecondUnlessResumed() throws Exception {
        // 300 ms is asked for, but the traced steps show the session ends only one second after
        // the last endActivity.
        metaData().putInt("capptain:sessionTimeout", 300);
        CapptainBinder binder = bind(intent(PKG));
        // A second startActivity with the same name and params adds no new activity element, so
        // one session and one activity element are expected.
        binder.startActivity("Menu", bundle("k", "v"));
        binder.startActivity("Menu", bundle("k", "v"));
        sync(binder);
        String sid = attr(got("startSession").get(0), "sid");
        assertEquals(1, got("startSession").size());
        assertEquals(1, got("activity").size());
        String activity = got("activity").get(0);
        assertEquals(sid, attr(activity, "sid"));
        assertEquals("Menu", attr(activity, "name"));
        assertTrue(activity.contains("<params>{&quot;k&quot;:&quot;v&quot;}</params>"));

        // The session goes idle here, and 900 ms later resuming 'Menu' cancels the pending end
        // without sending a new activity element.
        binder.endActivity();
        idleFor(900);
        binder.startActivity("Menu", bundle("k", "v"));
        binder.endActivity();
        // 999 ms after the second endActivity there is still no endSession.
        idleFor(999);
        sync(binder);
        assertEquals(0, got("endSession").size());
        assertEquals(1, got("activity").size());
        // The final millisecond reaches the one-second floor, so endSession is sent with the
        // original sid, and no second startSession appears.
        idleFor(1);
        await("<endSession");
        assertEquals(sid, attr(got("endSession").get(0), "sid"));
        assertEquals(1, got("startSession").size());
    }

    @Test
    public void activitiesRefusedWithoutANameOrAnActivityToEnd() throws Exception {
        CapptainBinder binder = bind(intent(PKG));
        // Each of these calls is refused with a logged error: ending with nothing started, an
        // empty name, and a second end.
        binder.endActivity();
        assertTrue(logged("no activity started"));
        binder.startActivity("", null);
        assertTrue(logged("Activity name cannot be empty"));
        binder.startActivity("Splash", null);
        binder.endActivity();
        binder.endActivity();
        assertTrue(logged("Activity already ended"));
    }

    // 3. jobs, events and errors
    @Test
    public void jobsEventsAndErrorsCarryTheirIds() throws Exception {
        CapptainBinder binder = bind(intent(PKG));
        // The info packet is sent on bind, and its infoid later appears on jobs and events.
        await("<info");
        String infoId = attr(got("info").get(0), "infoid");
        // Session and job calls fail without a session or a known job name.
        binder.sendSessionEvent("noSession", null);
        assertTrue(logged("session not started"));
        binder.sendJobEvent("noJob", "missing", null);
        assertTrue(logged("no such job: 'missing'"));
        // Null names send nothing: the counts below leave no room for a null event, error or job.
        binder.sendEvent(null, null);
        binder.startJob(null, null);
        binder.sendError(null, null);
        binder.endJob("missing");
        assertTrue(logged("Cannot end job 'missing' : not started"));

        // startActivity opens the session whose sid later marks the session event and session
        // error.
        binder.startJob("download", bundle("size", "3"));
        binder.startActivity("Menu", null);
        // A plain event carries no sid even while a session is open; only the session variants do.
        binder.sendEvent("click", bundle("b", "play"));
        binder.sendSessionEvent("inSession", null);
        binder.sendJobEvent("inJob", "download", null);
        binder.sendError("oops", null);
        binder.sendSessionError("sessionOops", null);
        binder.sendJobError("jobOops", "download", null);
        binder.endJob("download");
        // The first endJob sends the single endJob element; the second is refused as not started.
        binder.endJob("download");
        sync(binder);

        String job = got("startJob").get(0);
        String jobId = attr(job, "jobid"), sid = attr(got("startSession").get(0), "sid");
        assertEquals(infoId, attr(job, "infoid"));
        assertEquals("download", attr(job, "name"));
        List<String> events = got("event");
        assertEquals(4, events.size()); // click, inSession, inJob, mark
        assertNull(attr(events.get(0), "sid"));
        assertEquals(sid, attr(events.get(1), "sid"));
        assertEquals(jobId, attr(events.get(2), "jobid"));
        List<String> errors = got("error");
        assertEquals(3, errors.size());
        assertEquals(sid, attr(errors.get(1), "sid"));
        assertEquals(jobId, attr(errors.get(2), "jobid"));
        for (String e : events)
            assertEquals(infoId, attr(e, "infoid"));
        assertEquals(1, got("endJob").size());
        assertEquals(jobId, attr(got("endJob").get(0), "jobid"));
        assertTrue(logged("Cannot end job 'download' : not started"));
    }

    @Test
    public void otherPacketsGoOutAndQueriesAnswer() throws Exception {
        CapptainBinder binder = bind(intent(PKG));
        // Each of these calls produces its own packet kind: appInfo, reach, an XMPP message and
        // c2dm.
        binder.sendAppInfo(bundle("plan", "gold"));
        binder.sendReachFeedback("announcement", "42", "actioned", null);
        Bundle message = bundle("to", "friend@analytics.example");
        message.putString("body", "hello");
        // Extension values are raw XML inserted into the message, so the urn:x element shows up in
        // the sent stanza.
        message.putBundle("extensions", bundle("x", "<note xmlns='urn:x'>hi</note>"));
        binder.sendXMPPMessage(message);
        Bundle bad = bundle("to", "friend@analytics.example");
        bad.putString("body", "broken");
        // An unparsable extension drops the whole message, so "broken" never reaches the server.
        bad.putBundle("extensions", bundle("x", "<note"));
        binder.sendXMPPMessage(bad);
        binder.sendC2DMRegistrationId("reg-1");
        sync(binder);

        assertTrue(got("appInfo").get(0).contains("gold"));
        String reach = got("reach").get(0);
        assertEquals("announcement", attr(reach, "kind"));
        assertEquals("42", attr(reach, "contentid"));
        assertEquals("actioned", attr(reach, "status"));
        String xmpp = await("<body>hello</body>");
        assertTrue(xmpp.contains("to='friend@analytics.example'") && xmpp.contains("urn:x") && xmpp.contains(">hi</note>"));
        assertNull(server.find("broken"));
        assertTrue(await("reg-1").contains("<c2dm"));

        // getInfo answers locally with the version code and a networkType key.
        Bundle info = binder.getInfo();
        assertEquals(1, info.getInt("applicationVersionCode"));
        assertTrue(info.containsKey("networkType"));
        assertNotNull(binder.getDeviceId());
    }

    // 4. info
    @Test
    public void infoSentOnCreationOnNetworkChangeAndAfterFlushOnNewVersion() throws Exception {
        // PKG starts on a mobile network and sends its first info on bind.
        metaData().putBoolean("capptain:reportPackages", true);
        AppProcess.setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        CapptainBinder binder = bind(intent(PKG));
        await("<info");
        binder.startActivity("Menu", null);
        binder.startJob("sync", null);

        // The connectivity broadcast after switching to wifi makes the service send info again and
        // open a second server connection.
        AppProcess.setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        sync(binder);
        assertEquals(2, got("info").size());
        assertEquals(2, server.connectionCount());

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG);
        // The package is reported as version 2, then replaced.
        info.versionCode = 2;
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + PKG)));
        await("applicationVersionCode&quot;:2");
        List<String> all = server.received();
        int endSession = indexOf(all, "<endSession"), endJob = indexOf(all, "<endJob"), newInfo = indexOf(all, "VersionCode&quot;:2");
        // The open session and job are ended before the info that carries version code 2 is sent.
        assertTrue(endSession > 0 && endJob > 0 && endSession < newInfo && endJob < newInfo);
    }

    /**
     * Returns the index of the first stanza that contains text, or -1 if none does.
     */
    static int indexOf(List<String> stanzas, String text) {
        for (int i = 0; i < stanzas.size(); i++)
            if (stanzas.get(i).contains(text))
                return i;
        return -1;
    }

    // 5. device id
    @Test
    public void deviceIdHashesAndroidIdWithBrandAndModelWhenThePlayStoreIsInstalled() throws Exception {
        // With com.android.vending installed, the id is StringHasher.hash of BRAND + MODEL + the
        // ANDROID_ID set here.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd5678ef90");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        assertEquals(StringHasher.hash(Build.BRAND + Build.MODEL + "1234abcd5678ef90"), bind(intent(PKG)).getDeviceId());
    }

    @Test
    public void deviceIdElseGeneratedAndKeptInExternalStorageAndPreferences() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd5678ef90");
        // The generated id is written to this file, so its parent directory has to exist first.
        File file = new File(Environment.getExternalStorageDirectory(), ".genemoid");
        file.getParentFile().mkdirs();
        String id = bind(intent(PKG)).getDeviceId();
        // Without that package the id is a new UUID-shaped value, stored both in the file and in
        // preferences.
        assertTrue(id.matches("[a-f0-9]{8}-([a-f0-9]{4}-){3}[a-f0-9]{12}"));
        assertEquals(id, new String(Files.readAllBytes(file.toPath())).trim());
        assertEquals(id, app.getSharedPreferences("capptain.deviceid", 0).getString("deviceID", null));
        controller.destroy();

        // After the file is deleted, the next service reads the id back from preferences and
        // writes the file again.
        file.delete(); // the preferences keep the id
        controller = Robolectric.buildService(CapptainService.class, intent(PKG)).create();
        assertEquals(id, bind(intent(PKG)).getDeviceId());
        assertEquals(id, new String(Files.readAllBytes(file.toPath())).trim());
        controller.destroy();

        // When the file holds a different id, the file's value wins and is copied into
        // preferences.
        String stored = "0badc0de-0000-4000-8000-00000000beef";
        Files.write(file.toPath(), stored.getBytes());
        controller = Robolectric.buildService(CapptainService.class, intent(PKG)).create();
        assertEquals(stored, bind(intent(PKG)).getDeviceId());
        assertEquals(stored, app.getSharedPreferences("capptain.deviceid", 0).getString("deviceID", null));
    }

    // 6. crash reports
    @Test
    public void startIntentWithCrashExtrasSendsACrashPacket() throws Exception {
        // The crash arrives as start-command extras with type, location and stack trace.
        Intent start = intent(PKG)
                .putExtra("com.evriza.capptain.intent.extra.CRASH_TYPE", "java.lang.NullPointerException")
                .putExtra("com.evriza.capptain.intent.extra.CRASH_LOCATION", "MenuActivity")
                .putExtra("com.evriza.capptain.intent.extra.CRASH_STACK_TRACE", "at Menu.onCreate(Menu.java:12)");
        controller = Robolectric.buildService(CapptainService.class, start).create().startCommand(0, 1);
        await("<crash");
        String crash = got("crash").get(0);
        // crashid hashes the type followed by the location; the stack trace becomes the content.
        assertEquals(StringHasher.hash("java.lang.NullPointerExceptionMenuActivity"), attr(crash, "crashid"));
        assertTrue(crash.contains("<content>at Menu.onCreate(Menu.java:12)</content>"));
    }

    // 7. location
    @Test
    public void locationUpdatesBecomeLocationPacketsWhileABinderReportsLocation() throws Exception {
        // Coarse permission plus the reportLocation flag leads to one network-provider request
        // once a binder is bound.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        metaData().putBoolean("capptain:reportLocation", true);
        Intent bound = intent(PKG);
        CapptainBinder binder = bind(bound);
        LocationManager manager = app.getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setTime(1000);
        // Updates come back as a start command with action PKG + ".ON_LOCATION_CHANGED" and the
        // location in the standard extra.
        Intent update = new Intent(PKG + ".ON_LOCATION_CHANGED").putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
        controller.withIntent(update).startCommand(0, 2);
        await("<location");
        String packet = got("location").get(0);
        assertTrue(packet.contains("48.85") && packet.contains("2.35"));
        binder.sendEvent("here", null);
        await("name='here'");
        String locId = attr(packet, "locid");
        assertNotNull(locId);
        // Events sent after the location packet carry its locid.
        assertEquals(locId, attr(got("event").get(0), "locid"));

        // The last unbind removes the location request; the loop waits up to about 5 s for that to
        // happen.
        service().onUnbind(bound);
        for (int i = 0; i < 500 && !shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // Binding again registers one request again.
        bind(bound);
        assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    // 8. network changes and shutdown
    @Test
    public void shutdownFlushesEveryBinder() throws Exception {
        // A second installed package whose uid 4321 is mapped back to it, so calls made under that
        // uid pass the caller check for its own binder.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 4321;
        shadowOf(app.getPackageManager()).installPackage(other);
        shadowOf(app.getPackageManager()).setPackagesForUid(4321, other.packageName);
        CapptainBinder mine = bind(intent(PKG)), theirs = bind(intent(other.packageName));
        mine.startActivity("Menu", null);
        // 'theirs' is called under uid 4321 so its calls count as its own package's.
        ShadowBinder.setCallingUid(4321);
        theirs.startActivity("Main", null);
        theirs.startJob("upload", null);
        ShadowBinder.reset();

        // On shutdown every binder is flushed: the endJob for 'upload' arrives, along with one
        // endSession per package.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(getMainLooper()).idle();
        sync(mine);
        await("<endJob");
        List<String> ends = got("endSession");
        assertEquals(2, ends.size());
    }
}
