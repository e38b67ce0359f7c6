/*
 * Robolectric tests for reach contents. They parse a notifAnnouncement element into its getters,
 * check that each content sends at most one feedback, and run a system notification's action. They
 * also drive an announcement through its activity and move an in-activity notification between
 * activities. Contents are built from XML strings by xml() and notif(), and feedback is checked
 * against recorder.calls. setUp registers that recorder as the service and turns off one meta-data
 * flag, and tearDown ends the test process. Work that the contents or the agent post to the main
 * looper runs only when idle() is called, so the assertions come after it.
 */
package com.evriza.capptain.android.sdk.reach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evriza.capptain.android.sdk.CapptainAgentTest;
import com.evriza.capptain.android.sdk.activity.CapptainActivity;
import com.evriza.capptain.android.sdk.reach.activity.CapptainAnnouncementActivity;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.peldarix.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class CapptainReachTest {

    /**
     * Its class name matches the activity name 'ScreenA' that behaviors list, so contents limited
     * to that activity show while it is resumed.
     */
    public static class ScreenA extends CapptainActivity {
    }

    /** An activity whose layout holds the notifier's overlay and in-app area. */
    public static class ScreenWithArea extends CapptainActivity {
        /**
         * The views get the notifier's overlay and area ids, nested overlay over area, so the test
         * can read both of their visibilities when no content applies to this activity.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout overlay = new FrameLayout(this);
            overlay.setId(R.id.capptain_notification_overlay);
            FrameLayout area = new FrameLayout(this);
            area.setId(R.id.capptain_notification_area);
            overlay.addView(area);
            setContentView(overlay);
        }
    }

    public static class AnnouncementActivity extends CapptainAnnouncementActivity {
    }

    private Application app;
    /**
     * Tests compare recorder.calls with strings of the form "sendReachFeedback <kind> <id>
     * <status>".
     */
    private CapptainAgentTest.Recorder recorder = new CapptainAgentTest.Recorder(null);

    @Before
    public void setUp() throws Exception {
        // Runs before getApplication and registerService, so each test builds its agent and
        // service links on a reset process.
        testutil.AppProcess.forgetSdk();
        app = RuntimeEnvironment.getApplication();
        CapptainAgentTest.registerService(recorder);
        appMetaData().putBoolean("capptain:track:browser:enabled", false);
    }

    @After
    public void tearDown() throws Exception {
        testutil.AppProcess.end();
    }

    /**
     * Returns the live meta-data Bundle of the app's package info, so keys put into it are what
     * the package manager reports to the code under test.
     */
    private Bundle appMetaData() {
        android.content.pm.PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        // metaData stays null until a first key is put; setting the Bundle here makes later puts
        // stick.
        if (info.applicationInfo.metaData == null)
            info.applicationInfo.metaData = new Bundle();
        return info.applicationInfo.metaData;
    }

    private static Element xml(String root, String attrs, String inner) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The root declares the reach namespace as default, so child elements parse in it too.
        // attrs and inner are pasted in unescaped, so callers must write '&' as &amp;.
        String s = "<" + root + " xmlns='urn:evriza:ermin:reach:0' " + attrs + ">" + inner + "</" + root + ">";
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(s))).getDocumentElement();
    }

    private static CapptainNotifAnnouncement notif(String source, String notification, String behavior)
            throws Exception {
        return new CapptainNotifAnnouncement(source, "channel", xml("notifAnnouncement", "id='c1' category='news'",
                "<title>Hello</title><body>Text</body><label type='action'>Go</label><label type='exit'>Close</label>"
                        + "<url type='action'>http://x.example/?d={deviceid}&amp;a={appid}</url>"
                        + notification + behavior),
                new HashMap<String, String>(Map.of("{deviceid}", "dev1", "{appid}", "app1")));
    }

    /**
     * Encodes a blank PNG of the given size as Base64 with NO_WRAP, so the text sits in an XML
     * element with no line breaks.
     */
    private static String png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
    }

    /**
     * Runs every task queued on the main looper; posted feedback and notifier work happen only
     * here.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contentFromXml() throws Exception {
        // The source image is 200x128; the two notification types give different sizes below.
        String image = png(200, 128);
        CapptainNotifAnnouncement c = notif("push", "<notification type='system' closeable='false' sound='true'>"
                + "<title>NT</title><message>NM</message><image>" + image + "</image></notification>",
                "<behavior><activity name='ScreenA'/><activity name='MenuActivity'/></behavior>");
        assertEquals("Hello", c.getTitle());
        assertEquals("Text", c.getBody());
        assertEquals("Go", c.getActionLabel());
        assertEquals("Close", c.getExitLabel());
        assertEquals("news", c.getCategory());
        assertEquals("http://x.example/?d=dev1&a=app1", c.getActionURL());
        assertTrue(c.isSystemNotification());
        assertFalse(c.isNotificationCloseable());
        assertTrue(c.hasTickerIcon() && c.hasNotificationIcon() && c.isNotificationSound());
        assertFalse(c.isNotificationVibrate());
        assertEquals("NT", c.getNotificationTitle());
        assertEquals("NM", c.getNotificationMessage());
        // For a system notification the decoded image comes back at 100x64, half of 200x128 on
        // each side.
        assertEquals(Arrays.asList(100, 64), Arrays.asList(c.getNotificationImage().getWidth(), c.getNotificationImage().getHeight()));
        assertTrue(c.shouldShow("MenuActivity"));
        assertFalse(c.shouldShow("Other"));
        // Once the behavior lists activities, a null activity never qualifies.
        assertFalse(c.shouldShow(null));

        // in-activity notification: image kept as decoded; anytime needs an activity
        CapptainNotifAnnouncement inApp = notif("push", "<notification type='activity'><image>" + image + "</image></notification>", "");
        // With type='activity' the same 200x128 image stays at its decoded height of 128.
        assertFalse(inApp.isSystemNotification());
        assertEquals(128, inApp.getNotificationImage().getHeight());
        assertTrue(inApp.shouldShow("Any"));
        assertFalse(inApp.shouldShow(null));

        // no notification element: every flag false; session mode needs an activity
        CapptainNotifAnnouncement session = notif("push", "", "<behavior><session/></behavior>");
        assertFalse(session.isNotificationCloseable() || session.hasNotificationIcon());
        assertTrue(session.shouldShow("Any"));
        assertFalse(session.shouldShow(null));

        // system notification anytime shows without activity; undecodable images give null
        CapptainNotifAnnouncement bad = notif("push", "<notification><image>bm90IGFuIGltYWdl</image></notification>", "");
        assertTrue(bad.shouldShow(null));
        // Asking a second time still gives null, and '!!' is not Base64 at all, so it gives null
        // as well.
        assertNull(bad.getNotificationImage());
        assertNull(bad.getNotificationImage());
        assertNull(notif("push", "<notification><image>!!</image></notification>", "").getNotificationImage());
    }

    @Test
    public void actionOrExitSendsOneFeedback() throws Exception {
        // Action followed by exit yields only 'content-actioned' for c.
        CapptainNotifAnnouncement c = notif("push", "", "");
        c.actionContent(app);
        c.exitContent(app);
        CapptainNotifAnnouncement e = notif("push", "", "");
        // Exit followed by action yields only 'content-exited' for e, so the first outcome wins.
        e.exitNotification(app);
        e.actionContent(app);
        // A content whose source is null records no feedback, which is why exactly two calls are
        // expected.
        notif(null, "", "").actionContent(app);
        idle();
        assertEquals(Arrays.asList("sendReachFeedback notifAnnouncement c1 content-actioned",
                "sendReachFeedback notifAnnouncement c1 content-exited"), recorder.calls);
    }

    @Test
    public void systemNotificationActionedRunsTheContentAction() throws Exception {
        // Adding a system-type content posts one platform notification at once and records it as
        // agent.notifiedContent.
        CapptainReachAgent agent = CapptainReachAgent.getInstance(app);
        CapptainNotifAnnouncement c = notif("push", "<notification><title>NT</title></notification>", "");
        agent.addContent(c);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        assertSame(c, agent.notifiedContent);

        // Actioning the notification removes it and returns the agent to IDLE. It also sends a
        // single actioned feedback, which is visible only after idle().
        c.actionNotification(app);
        idle();
        assertEquals(0, shadowOf(nm).size());
        assertEquals(CapptainReachAgent.AgentState.IDLE, agent.state);
        assertEquals(Collections.singletonList("sendReachFeedback notifAnnouncement c1 content-actioned"), recorder.calls);
    }

    /**
     * Builds announcement a1, with an action URL only when url is given, hands it to the agent and
     * actions its notification. The intent this starts must carry INTENT_ACTION. That intent then
     * creates, starts and resumes the announcement activity through setup().
     */
    private ActivityController<AnnouncementActivity> announcementShown(String url) throws Exception {
        CapptainAnnouncement content = new CapptainAnnouncement("push", "channel", xml("announcement", "id='a1'",
                "<title>News</title><body>Body</body><label type='action'>Open</label>"
                        + (url == null ? "" : "<url type='action'>" + url + "</url>")));
        CapptainReachAgent.getInstance(app).addContent(content);
        // Clears earlier started activities so that the next one is the announcement's intent.
        shadowOf(app).clearNextStartedActivities();
        content.actionNotification(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CapptainAnnouncement.INTENT_ACTION, intent.getAction());
        return Robolectric.buildActivity(AnnouncementActivity.class, intent).setup();
    }

    @Test
    public void announcementActivityActionSendsFeedbackAndOpensUrlWhenAnAppCan() throws Exception {
        // A resumed CapptainActivity is in place before any content arrives.
        Robolectric.buildActivity(ScreenA.class).setup();
        String url = "http://news.example/a1";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A resolver is registered only for ACTION_VIEW on this exact URL, so this link can be
        // opened and the later nothing.example one cannot.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);

        ActivityController<AnnouncementActivity> shown = announcementShown(url);
        assertEquals("News", ((TextView) shown.get().findViewById(R.id.title)).getText().toString());
        assertEquals(CapptainReachAgent.AgentState.SHOWING, CapptainReachAgent.getInstance(app).state);
        shown.get().findViewById(R.id.action).performClick();
        idle();
        // The next started activity is the view intent for the URL, and the announcement activity
        // finishes.
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(shown.get().isFinishing());
        assertEquals(CapptainReachAgent.AgentState.IDLE, CapptainReachAgent.getInstance(app).state);

        // no app for the URL: only the feedback
        shown = announcementShown("http://nothing.example/");
        shown.get().findViewById(R.id.action).performClick();
        idle();
        // No started activity here shows that a URL no app resolves is not launched.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The first recorded call is left out of the comparison; the rest are one actioned
        // feedback per shown announcement, two in all.
        assertEquals(Collections.nCopies(2, "sendReachFeedback announcement a1 content-actioned"),
                recorder.calls.subList(1, recorder.calls.size()));
    }

    @Test
    public void switchingActivitiesCancelsInActivityContentAndHidesNotifierViews() throws Exception {
        ActivityController<ScreenA> a = Robolectric.buildActivity(ScreenA.class).setup();
        CapptainReachAgent agent = CapptainReachAgent.getInstance(app);
        agent.addContent(notif("push", "<notification type='activity'><title>NT</title></notification>",
                "<behavior><activity name='ScreenA'/></behavior>"));
        // The content is limited to ScreenA, which is resumed, so it is displayed at once in
        // ScreenA's overlay with its title.
        assertEquals(CapptainReachAgent.AgentState.NOTIFYING, agent.state);
        View overlay = a.get().findViewById(R.id.capptain_notification_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("NT", ((TextView) a.get().findViewById(R.id.capptain_notification_title)).getText().toString());

        // Pausing the activity drops the agent to IDLE and hides the overlay, while the content is
        // kept.
        a.pause();
        assertEquals(CapptainReachAgent.AgentState.IDLE, agent.state);
        assertEquals(View.GONE, overlay.getVisibility());

        // ScreenWithArea is not in the behavior list, so both notifier views stay GONE and the
        // agent stays IDLE.
        ActivityController<ScreenWithArea> b = Robolectric.buildActivity(ScreenWithArea.class).setup();
        assertEquals(View.GONE, b.get().findViewById(R.id.capptain_notification_overlay).getVisibility());
        assertEquals(View.GONE, b.get().findViewById(R.id.capptain_notification_area).getVisibility());
        assertEquals(CapptainReachAgent.AgentState.IDLE, agent.state);

        b.pause();
        // Resuming ScreenA shows the kept content again, with the agent in NOTIFYING and the
        // overlay visible.
        a.resume();
        assertEquals(CapptainReachAgent.AgentState.NOTIFYING, agent.state);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
