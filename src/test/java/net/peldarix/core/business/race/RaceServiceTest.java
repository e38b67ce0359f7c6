/*
 * Loads race data, served as text, through LegLoader and checks what RaceConfigService and
 * RaceService then answer. This covers legs, boats and their colours, the current leg, boat
 * toggles and time from percent. Failed loads must report a code and keep the previous race. Load
 * failures must carry the HTTP status to the listener that is current when the load ends, and to
 * no other.
 */
package net.peldarix.core.business.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import net.peldarix.core.AndroidUIConstants;
import net.peldarix.core.AppRun;
import net.peldarix.core.LegLoader;
import net.peldarix.core.business.dao.LegDescription;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine stand-in answers from the race data it loads itself. */
@RunWith(RobolectricTestRunner.class)
public class RaceServiceTest {
    private AppRun run;
    /**
     * Both services are process-wide singletons, so each load in a test changes the state the next
     * checks read.
     */
    private final RaceService race = RaceService.getInstance();
    private final RaceConfigService config = RaceConfigService.getInstance();

    @Before
    public void start() throws Exception {
        // Starts with no race data; each load serves its own through run.race.
        run = new AppRun("");
    }

    @After
    public void tearDown() throws Exception {
        run.end();
    }

    /**
     * A leg of 0 loads the whole race through initRace, and any other value loads that leg.
     * Returns the last event once it reads loaded or failed.
     */
    private String load(String data, int leg) {
        run.race.serveRace(data);
        AppRun.Events events = new AppRun.Events();
        if (leg == 0) {
            new LegLoader().initRace(events);
        } else {
            new LegLoader().loadLeg(leg, events);
        }
        AppRun.until("load", () -> events.last().matches("(loaded|failed).*"));
        return events.last();
    }

    @Test
    public void answersFromTheLoadedRace() {
        assertFalse(config.isLoaded());
        // The # line and the blank line are skipped. The load reports leg 20 because current;20
        // picks it.
        assertEquals("loaded 20", load("# Atlantic\nleg;10;1000;3000;Brest;Lisbon\n\n"
                + "leg;20;5000;9000;Lisbon;Madeira\nboat;3;#00ff80\ncurrent;20\n", 0));
        assertTrue(config.isLoaded());
        assertFalse(race.isDataEmpty());
        assertEquals(2, config.getLegCount());
        assertEquals(1, config.getBoatCount());
        assertEquals(20, config.getCurrentLegId());
        LegDescription leg = config.getLegAtIndex(1);
        assertEquals(20, leg.getId());
        assertEquals(1, leg.getIndex());
        assertEquals("Lisbon", leg.getHarbourStart());
        assertEquals("Madeira", leg.getHarbourEnd());
        assertNull(config.getLegAtIndex(2));
        // "#00ff80" is read as an opaque ARGB colour, 0xFF00FF80.
        assertEquals(0xFF00FF80, config.getBoatColor(3));

        assertTrue(race.isBoatEnabled(3));
        race.disableBoat(3);
        assertFalse(race.isBoatEnabled(3));
        race.enableBoat(3);
        assertTrue(race.isBoatEnabled(3));
        assertFalse(race.isBoatEnabled(4));

        // Leg 20 runs from 5000 to 9000, so 0.25 gives 5000 + 0.25 × 4000 = 6000, which is 1000
        // into the leg.
        race.move(0.25f);
        assertEquals(0.25f, race.getCurrentPercent(), 0f);
        assertEquals(6000, race.getCurrentTime());
        assertEquals(1000, race.getTimeInActiveLeg());
        assertFalse(race.raceIsNotStarted());
        assertFalse(config.isCountdownToNextLegEnabled());
        assertEquals("race.peldarix.example", AndroidUIConstants.getUrlHost());

        // Loading leg 10 resets the percent to 0 and the time to that leg's start, 1000.
        assertEquals("loaded 10", load("leg;10;1000;3000;Brest;Lisbon\nleg;20;5000;9000;Lisbon;Madeira\n", 10));
        assertEquals(0f, race.getCurrentPercent(), 0f);
        assertEquals(1000, race.getCurrentTime());

        // unreadable data and a leg the data lacks fail and keep the race loaded before
        assertEquals("failed 10 -1", load("leg;1;1000;2000;A;B\nboat;1;red", 0));
        // −1 marks the unreadable data and −2 the missing leg. The count and current leg still
        // come from the leg-10 load.
        assertEquals("failed 5 -2", load("leg;1;1000;2000;A;B\n", 5));
        assertEquals(2, config.getLegCount());
        assertEquals(10, config.getCurrentLegId());
    }

    @Test
    public void failuresGiveTheHttpStatusToTheCurrentListenerOnly() throws Exception {
        AppRun.Events first = new AppRun.Events();
        AppRun.Events second = new AppRun.Events();
        LegLoader loader = new LegLoader();
        LegLoader other = new LegLoader();
        run.race.failWith(404);
        // The latch holds the network until countDown, so another LegLoader sets its listener
        // while the race load is in flight. Only that listener gets the 404, and the first
        // listener gets nothing, not even started.
        CountDownLatch hold = AppRun.holdNetwork();
        loader.initRace(first);
        other.setLoadLegListener(second);
        hold.countDown();
        AppRun.until("failure", () -> second.last().startsWith("failed"));
        assertEquals(List.of("failed 0 404"), second.list);
        assertEquals(List.of(), first.list);

        // Once the second listener is removed, a successful load reports only to the first one.
        other.removeLoadLeg(second);
        run.race.failWith(0);
        run.race.serveRace("leg;1;1000;2000;A;B\n");
        loader.initRace(first);
        AppRun.until("loaded", () -> first.last().startsWith("loaded"));
        assertEquals(List.of("started", "progress 1 1.0", "loaded 1"), first.list);
        assertEquals(List.of("failed 0 404"), second.list);
    }
}
