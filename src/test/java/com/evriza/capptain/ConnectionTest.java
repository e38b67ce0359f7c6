package com.evriza.capptain;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.evriza.capptain.android.service.CapptainService;
import com.evriza.capptain.android.service.DeviceJidResolver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.AnalyticsServer;
import testutil.AppProcess;

/** The client and its senders, with the service started as Android starts it and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Namespace the client's own packets carry; the expected XML fragments below are built from
     * it.
     */
    private static final String NS = "urn:evriza:ermin:0";
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server, which
     * tearDown stops.
     */
    private final AnalyticsServer server = new AnalyticsServer();
    private Application app;
    private String pkg;
    /**
     * Stays null when a test never starts the service, which is why tearDown checks it before
     * destroying.
     */
    private ServiceController<CapptainService> controller;
    private CapptainBinder binder;
    /**
     * Private field of the service, read in startService; tests compare its state with its own
     * state objects by identity.
     */
    private CapptainClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null)
            controller.destroy();
        server.stop();
        AppProcess.end();
    }

    private void startService() throws Exception {
        Intent intent = new Intent(app, CapptainService.class).setData(Uri.parse("capptain://" + pkg));
        controller = Robolectric.buildService(CapptainService.class, intent).create();
        binder = (CapptainBinder) controller.get().onBind(intent);
        Field f = CapptainService.class.getDeclaredField("capptainClient");
        f.setAccessible(true);
        client = (CapptainClient) f.get(controller.get());
    }

    /** Runs the main looper until the condition holds (bounded). */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times with a 10 ms sleep, so it gives up after roughly ten seconds of
        // wall time. Each round drains the main looper first so posted callbacks run, and the
        // sleep gives work off the main looper time to arrive.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("never: " + what);
    }

    private String await(String text) throws InterruptedException {
        // Waits until some received packet contains the text, then returns that whole packet so
        // callers can inspect its XML.
        until("server got " + text, () -> server.find(text) != null);
        return server.find(text);
    }

    private void connected(int connections) throws InterruptedException {
        // Needs both the connected state and the exact connection count, so connected(2) waits for
        // the second login instead of passing on the first connection.
        until("connected #" + connections,
                () -> client.state == client.connectedState && server.connectionCount() == connections);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs whatever falls due; this is
        // how retry delays and ping timers are reached.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int index(String text) {
        // Position of the first received packet that contains the text, or -1; comparing positions
        // checks the order packets were sent in.
        List<String> all = server.received();
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).contains(text))
                return i;
        return -1;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<>();
        // Robolectric keeps every broadcast sent during the test, so counts taken here are
        // cumulative. For example, a reconnect makes the CONNECTED count 2.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                result.add(i);
        return result;
    }

    @Test
    public void connectsAndSendsQueuedPacketsInOrder() throws Exception {
        server.start();
        startService();
        Bundle extras = new Bundle();
        extras.putString("race", "r1");
        // Both calls come right after startService, before any connection exists; the test expects
        // them to be queued and sent after login.
        binder.startActivity("Splash", extras);
        binder.sendEvent("playButtonClick", null);

        await("name='playButtonClick'");
        assertSame(client.connectedState, client.state);
        // PLAIN authentication is packet 0, which is why epoch must have an index above 0.
        assertTrue(server.received().get(0).startsWith("<auth mechanism=\"PLAIN\""));
        int epoch = index("id='epoch'");
        int info = index("<info xmlns='" + NS + "'");
        int session = index("<startSession");
        int activity = index("<activity");
        int event = index("name='playButtonClick'");
        // Expected order after auth is epoch, info, startSession, activity, then the event. Any
        // packet that is missing gives -1 and breaks the chain.
        assertTrue(0 < epoch && epoch < info && info < session && session < activity && activity < event);
        String act = server.received().get(activity);
        // The extras bundle travels as JSON inside params, with its quotes escaped as &quot;.
        assertTrue(act, act.contains("name='Splash'") && act.contains("<params>{&quot;race&quot;:&quot;r1&quot;}</params>"));
        assertTrue(act, act.contains("<packageName xmlns='" + NS + "' packageName='" + pkg + "'/>"));
        // Message ids begin with the package name and a colon.
        assertTrue(act, act.startsWith("<message id='" + pkg + ":"));
        assertEquals(1, broadcasts("com.evriza.capptain.intent.action.CONNECTED").size());
    }

    @Test
    public void discoveryGoneKillsEverySender() throws Exception {
        // Discovery answers 410, after which every sender is expected to stop for good.
        server.failDiscovery(410);
        server.start();
        startService();
        until("killed", () -> client.state == client.killedState);
        binder.sendEvent("afterKill", null);
        // Neither a new event nor a network-up signal, even with two hours (7,200,000 ms) of
        // looper time, may bring the client back: the test expects one discovery and no
        // connection.
        client.setNetworkState(true, new Bundle());
        idleFor(2 * 60 * 60 * 1000L);
        assertSame(client.killedState, client.state);
        assertEquals(1, server.discoveryCount());
        assertEquals(0, server.connectionCount());
    }

    @Test
    public void failedDiscoveryIsReportedAndRetriedLater() throws Exception {
        // The server is not started, so the first discovery gets no answer and the client falls
        // back to disconnected with a 60,000 ms retry delay.
        startService(); // nothing answers discovery
        until("first failure", () -> client.state == client.disconnectedState);
        assertEquals(60 * 1000L, (long) client.retryDelay);
        server.failDiscovery(503);
        server.start();
        // At 59 s into the 60 s delay nothing has been tried. One more second reaches the delay,
        // and the second attempt meets the 503.
        idleFor(59 * 1000L);
        assertEquals(0, server.discoveryCount());
        idleFor(1000L);
        until("second failure", () -> server.discoveryCount() == 1 && client.state == client.disconnectedState);
        // After the second failure the delay doubles to 120,000 ms, so 119 s pass without a third
        // attempt and the 120th second triggers it.
        assertEquals(2 * 60 * 1000L, (long) client.retryDelay);
        // From here on the test expects discovery to get through; both earlier failures are then
        // reported and the retry delay is cleared to null.
        server.failDiscovery(0);
        idleFor(119 * 1000L);
        assertEquals(1, server.discoveryCount());
        idleFor(1000L);
        await("group='xmpp-disco/503'");
        // The first failure had no status code, so its report uses the plain group and carries a
        // stack trace. The closing quote in the search text keeps it from matching the 503 group.
        String first = await("group='xmpp-disco'");
        assertTrue(first, first.contains("<errorReport") && first.contains("stackTrace"));
        // The earlier failure is reported before the later one.
        assertTrue(index("group='xmpp-disco'") < index("group='xmpp-disco/503'"));
        assertNull(client.retryDelay);
    }

    @Test
    public void networkLossLostConnectionAndServerTimeoutReconnect() throws Exception {
        server.start();
        startService();
        connected(1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network and broadcasting the change should drop the client to
        // disconnected and produce one DISCONNECTED broadcast.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until("no network", () -> client.state == client.disconnectedState);
        assertEquals(1, broadcasts("com.evriza.capptain.intent.action.DISCONNECTED").size());
        // Sent while offline; the test expects it to be delivered after the reconnect.
        binder.sendEvent("offline", null);

        // Restoring a Wi-Fi network and broadcasting the change should bring up the second
        // connection.
        AppProcess.setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        connected(2);
        await("name='offline'");
        assertEquals(2, broadcasts("com.evriza.capptain.intent.action.CONNECTED").size());

        // Dropping the connection gives the third connection. With IQ answers off, the ping sent
        // after PING_INTERVAL goes unanswered, so once PING_TIMEOUT passes the client connects a
        // fourth time. That makes three DISCONNECTED broadcasts: network loss, dropped connection
        // and ping timeout.
        server.answerIq(false); // nothing comes from the server on the next connection
        server.dropConnection();
        connected(3);
        idleFor(CapptainClient.PING_INTERVAL);
        await("id='ping'");
        idleFor(CapptainClient.PING_TIMEOUT);
        connected(4);
        assertEquals(3, broadcasts("com.evriza.capptain.intent.action.DISCONNECTED").size());
    }

    @Test
    public void serverMessagesBecomeIntents() throws Exception {
        // A receiver declared for the three actions shows how each intent is addressed: MESSAGE
        // goes to this component, while XMPP_MESSAGE has no component and is limited to the
        // package.
        ComponentName receiver = new ComponentName(pkg, "test.Receiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        for (String a : new String[] { "MESSAGE", "DEVICE_MESSAGE", "XMPP_MESSAGE" })
            shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
                    new IntentFilter("com.evriza.capptain.intent.action." + a));
        server.start();
        startService();
        connected(1);
        String to = "<packageName xmlns='" + NS + "' packageName='" + pkg + "'/>";
        // The &amp; in the push text is expected to arrive unescaped in the payload.
        server.send("<message id='m1'><push xmlns='" + NS + "' id='42' signature='sig' replyto='r@x'>hello &amp; bye</push>" + to + "</message>");
        server.send("<message id='m2' from='dev2@analytics.example/p'><deviceMessage xmlns='" + NS + "'>hi</deviceMessage>" + to + "</message>");
        // A plain chat message with an unknown extension. The extension is expected back under its
        // element name in the extensions bundle, rewritten with a double-quoted attribute and an
        // explicit closing tag.
        server.send("<message id='m3' from='a@b' type='chat'><body>yo</body><custom xmlns='urn:other' k='v'/></message>");
        until("xmpp message", () -> !broadcasts("com.evriza.capptain.intent.action.XMPP_MESSAGE").isEmpty());

        Intent push = broadcasts("com.evriza.capptain.intent.action.MESSAGE").get(0);
        Bundle m = push.getBundleExtra("com.evriza.capptain.intent.extra.MESSAGE");
        assertEquals(receiver, push.getComponent());
        assertEquals("42 hello & bye sig r@x", m.getString("id") + " " + m.getString("payload") + " "
                + m.getString("signature") + " " + m.getString("replyto"));
        Intent device = broadcasts("com.evriza.capptain.intent.action.DEVICE_MESSAGE").get(0);
        assertEquals("hi dev2@analytics.example/p m2", device.getStringExtra("payload") + " "
                + device.getStringExtra("from") + " " + device.getStringExtra("id"));
        Intent xmpp = broadcasts("com.evriza.capptain.intent.action.XMPP_MESSAGE").get(0);
        assertNull(xmpp.getComponent());
        assertEquals(pkg, xmpp.getPackage());
        assertEquals("yo chat a@b", xmpp.getStringExtra("body") + " " + xmpp.getStringExtra("type") + " "
                + xmpp.getStringExtra("from"));
        assertEquals("<custom xmlns='urn:other' k=\"v\"></custom>",
                xmpp.getBundleExtra("extensions").getString("custom"));

        // The registration id goes to the server; its appID answer reaches the sender, others are ignored.
        for (String other : new String[] { "other.app:1", pkg, pkg + ":x" })
            server.send("<message id='" + other + "'><appID xmlns='" + NS + "' appid='" + pkg + "'/></message>");
        binder.sendC2DMRegistrationId("REG-1");
        String c2dm = await(">REG-1</c2dm>");
        // The packet starts with "<message id='", which is 13 characters, so the id runs from
        // index 13 to the next single quote. For example, "<message id='p:5'>" gives "p:5".
        String id = c2dm.substring(13, c2dm.indexOf('\'', 13));
        server.send("<message id='" + id + "'><appID xmlns='" + NS + "' appid='" + pkg + "'/></message>");
        // Only the answer carrying that exact id marks the stored registration id as acked.
        until("acked", () -> binder.sender.preferences.getBoolean("c2dmRegistrationIdAcked", false));
        assertEquals("REG-1", binder.sender.preferences.getString("c2dmRegistrationId", null));
    }

    @Test
    public void deviceMessageGoesToResolvedJidAndTheJidIsCached() throws Exception {
        server.start();
        startService();
        connected(1);
        // Discoveries so far, so that the lookups for each device can be counted.
        int discoveries = server.discoveryCount();
        // The first message to dev2 needs one lookup. Its jid is the device at the server's
        // domain, with the package as the resource.
        binder.sendMessageToDevice("dev2", "Title", "Hello");
        String jid = "to='dev2@" + AnalyticsServer.DOMAIN + "/" + pkg + "'";
        String msg = await(jid);
        assertTrue(msg, msg.contains("<subject>Title</subject>") && msg.contains(">Hello</deviceMessage>"));
        assertEquals(discoveries + 1, server.discoveryCount());
        // The second message reuses the cached jid, so the discovery count stays the same.
        binder.sendMessageToDevice("dev2", "Again", "There");
        await(">There</deviceMessage>");
        assertTrue(server.find(">There<").contains(jid));
        assertEquals(discoveries + 1, server.discoveryCount());

        // A lookup answered after the resolver's shutdown is dropped.
        binder.sendMessageToDevice("dev3", "Late", "Bye");
        // Waits up to about 5 s for the dev3 lookup to reach the server, then 200 ms for its
        // answer to be posted to the main looper.
        for (int i = 0; i < 500 && server.discoveryCount() == discoveries + 1; i++)
            Thread.sleep(10);
        Thread.sleep(200); // its answer is posted
        // Shutting down before the looper runs means the posted answer arrives after shutdown,
        // where it is expected to be dropped.
        DeviceJidResolver.shutdown(); // as the service's onDestroy does
        shadowOf(getMainLooper()).idle();
        assertEquals(discoveries + 2, server.discoveryCount());
    }
}
