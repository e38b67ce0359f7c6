/*
 * Runs the tracker's 3D view inside the menu. It checks playing and seeking the race timeline, the
 * date shown after each frame, and a weather toggle that takes effect on the next frame. Later leg
 * loads must update the date or fail without showing the overlay again. Touches and pinches must
 * reach the input manager on the GL thread, and a broadcast message must be shown as a dialog.
 * run.frames steps a given number of frames, each lasting the given duration, and the race time
 * follows those durations.
 */
package net.peldarix.core.actvities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import net.peldarix.core.AppRun;
import net.peldarix.core.LegLoader;
import net.peldarix.core.R;
import net.peldarix.core.business.input.InputManager;
import net.peldarix.core.business.race.RaceService;
import net.peldarix.core.business.race.SimulationDisplayService;
import net.peldarix.core.utils.DateFormatter;
import net.peldarix.core.view.display3d.Display3DView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackerViewTest {
    private AppRun run;

    @After
    public void tearDown() throws Exception {
        run.end();
    }

    /**
     * Formats seconds with the app's own formatter, so expected dates match the tracker's text.
     */
    private String date(long seconds) {
        return DateFormatter.getInstance().format(seconds);
    }

    @Test
    public void theRacePlaysSeeksAndShowsItsTime() throws Exception {
        // Moves the main looper's clock 100 days forward first. The final frame-timing check is
        // made at this uptime, as its message notes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(100));
        run = new AppRun(AppRun.RACE);
        run.startSplash();
        run.toMenu();
        run.page("nativelink://launchtracker");
        assertEquals(View.VISIBLE, run.overlay().getVisibility());
        run.surface(480, 320);
        run.firstFrames();
        // Before play, the date is the race start at 1000000 s.
        assertEquals(date(1000000), run.dateText());

        MenuActivity menu = run.menu.get();
        ImageButton play = menu.findViewById(R.id.playButton);
        Button weather = menu.findViewById(R.id.weatherButton);
        play.performClick();
        // Two 50 s frames move the race halfway and the date by 1000 s. The timeline therefore
        // spans 2000 s, and each 50 s frame moves it by 0.25.
        run.frames(2, Duration.ofSeconds(50));
        assertEquals(0.5f, RaceService.getInstance().getCurrentPercent(), 0.001f);
        assertEquals(date(1001000), run.dateText());
        assertTrue(play.isSelected());

        // The click only takes effect on the next rendered frame, so the button is not selected
        // until one frame has run.
        weather.performClick();
        assertFalse(weather.isSelected());
        run.frames(1, Duration.ofMillis(16));
        assertTrue(weather.isSelected());

        SeekBar seek = menu.findViewById(R.id.timeLine);
        // While the timeline is being dragged, frames must not move time. A quarter of the maximum
        // gives 1000000 + 2000 / 4 = 1000500.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(seek.getMax() / 4);
        run.frames(2, Duration.ofSeconds(50));
        assertEquals("held while dragging", date(1000500), run.dateText());
        drag.onStopTrackingTouch(seek);

        // At 0.25 per frame, six frames run past the end. Play stops with the percent at 1 or more
        // but below 1.25, so the overshoot is at most one frame. Two more frames must leave it
        // unchanged.
        run.frames(6, Duration.ofSeconds(50));
        assertFalse("stopped at the end", play.isSelected());
        float end = RaceService.getInstance().getCurrentPercent();
        assertTrue(end >= 1f && end < 1.25f);
        run.frames(2, Duration.ofSeconds(50));
        assertEquals(end, RaceService.getInstance().getCurrentPercent(), 0f);
        // Playing again restarts from 0, and one 20 s frame gives 20 × 0.25 / 50 = 0.1.
        play.performClick();
        run.frames(1, Duration.ofSeconds(20));
        assertEquals("restarted", 0.1f, RaceService.getInstance().getCurrentPercent(), 0.001f);
        float before = RaceService.getInstance().getCurrentPercent();
        // Three frames of 0.115 s each are 0.345 s, and 0.345 × 0.005 per second ≈ 0.0017.
        run.frames(3, Duration.ofMillis(100));
        assertEquals("3 frames of 0.115 s (with the frame cap's sleep), 100 days after boot", before + 0.0017f,
                RaceService.getInstance().getCurrentPercent(), 0.0002f);
    }

    @Test
    public void laterLegLoadsUpdateTheLegAndLiftTheOverlay() throws Exception {
        run = new AppRun(AppRun.RACE);
        run.toTracker();
        // A listener separate from the AppRun's own, so that this leg load's events can be checked
        // on their own.
        AppRun.Events other = new AppRun.Events();

        new LegLoader().loadLeg(2, other);
        AppRun.until("leg 2", () -> other.last().equals("loaded 2"));
        run.frames(3, Duration.ofMillis(16));
        assertEquals(date(1100000), run.dateText());
        assertEquals(View.INVISIBLE, run.overlay().getVisibility());

        // The boat line gives "x" as its id, which is not a number. The load reports started, full
        // progress, then failed with -1, and the overlay stays invisible.
        run.race.serveRace("leg;2;1100000;1104000;Lisbon;Madeira\nboat;x;#00FF00\n");
        other.list.clear();
        new LegLoader().loadLeg(2, other);
        AppRun.until("failure", () -> other.last().startsWith("failed"));
        assertEquals(List.of("started", "progress 2 1.0", "failed 2 -1"), other.list);
        assertEquals(View.INVISIBLE, run.overlay().getVisibility());
    }

    @Test
    public void gesturesReachTheInputManagerOnTheRenderersThread() throws Exception {
        run = new AppRun(AppRun.RACE);
        run.toTracker();
        List<String> calls = new ArrayList<>();
        // Replaces the service's input manager, through reflection, with a proxy that records the
        // method name, the point and the thread, then forwards to the original. Calls without
        // arguments are forwarded without being recorded, and recorded calls take their first
        // argument as a Point.
        Field f = SimulationDisplayService.class.getDeclaredField("m_inputManager");
        f.setAccessible(true);
        InputManager nativeInput = (InputManager) f.get(SimulationDisplayService.getInstance());
        f.set(SimulationDisplayService.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {InputManager.class}, (p, m, a) -> {
                    if (a == null) {
                        return m.invoke(nativeInput);
                    }
                    Point pos = (Point) a[0];
                    calls.add(m.getName() + " " + pos.x + "," + pos.y + " " + Thread.currentThread().getName());
                    return m.invoke(nativeInput, a);
                }));
        Display3DView view = (Display3DView) ((android.view.ViewGroup) run.menu.get()
                .findViewById(R.id.trackerLayout)).getChildAt(0);

        // A drag from x 100 to 360 is followed a second later by a tap at 50,60. None of these is
        // applied until a frame runs, and then every call arrives on GLThread.
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, t, t + 10, MotionEvent.ACTION_MOVE, 160, 100);
        touch(view, t, t + 20, MotionEvent.ACTION_MOVE, 260, 100);
        touch(view, t, t + 30, MotionEvent.ACTION_UP, 360, 100);
        t += 1000;
        touch(view, t, t, MotionEvent.ACTION_DOWN, 50, 60);
        touch(view, t, t + 50, MotionEvent.ACTION_UP, 50, 60);
        run.frames(1, Duration.ofMillis(16));
        assertEquals(List.of("onMoveStart 100,100 GLThread", "onMove 160,100 GLThread",
                "onMove 260,100 GLThread", "onMoveEnd 360,100 GLThread",
                "onMoveStart 50,60 GLThread", "onClick 50,60 GLThread"), calls);

        calls.clear();
        t += 1000;
        // One finger is put down at 100,200, then a second finger with pointer index 1 is added.
        // The two spread to half-spans of 200 and 300, and a scale centred at 200,200 must be
        // seen.
        pinch(view, t, MotionEvent.ACTION_DOWN, 0, 100);
        pinch(view, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100);
        pinch(view, t + 20, MotionEvent.ACTION_MOVE, 2, 200);
        pinch(view, t + 30, MotionEvent.ACTION_MOVE, 2, 300);
        run.frames(1, Duration.ofMillis(16));
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("onScale 200,200 GLThread")));
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    /** Fingers spread around (200, 200), halfSpan away from it. */
    private static void pinch(View view, long time, int action, int pointers, float halfSpan) {
        // A pointers value of 0 still builds one finger, so the ACTION_DOWN carries a single
        // finger at 200 − halfSpan.
        int n = Math.max(pointers, 1);
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The first finger sits left of the centre and every other finger sits right of it, so
            // two fingers with halfSpan 300 are at x −100 and 500.
            coords[i].x = 200 + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = 200;
        }
        view.onTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void thePushBroadcastShowsItsTitleAndMessage() throws Exception {
        run = new AppRun(AppRun.RACE);
        run.startSplash();
        MenuActivity menu = run.toMenu();
        // The broadcast's TITLE and MESSAGE extras must become the title and text of the dialog.
        menu.sendBroadcast(new Intent("com.evriza.capptain.intent.extra.MESSAGE")
                .putExtra("TITLE", "Leg 2").putExtra("MESSAGE", "The boats are off to Madeira"));
        AppRun.until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leg 2", shadowOf(dialog).getTitle().toString());
        assertEquals("The boats are off to Madeira", shadowOf(dialog).getMessage().toString());
    }
}
