/*
 * Checks the static values and helpers the engine reaches in Java: UI constants, bitmap data, date
 * text and typefaces. An AppRun sets up the app for each test. Device values come from Robolectric
 * shadows, and the scale factors are checked only after the splash has led to the menu.
 */
package net.peldarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import net.peldarix.core.utils.AndroidImage;
import net.peldarix.core.utils.DateFormatter;
import net.peldarix.core.utils.TypefaceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the engine calls in Java, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUIConstantsTest {
    private AppRun run;

    @Before
    public void start() throws Exception {
        run = new AppRun(AppRun.RACE);
    }

    @After
    public void tearDown() throws Exception {
        run.end();
    }

    @Test
    public void constantsFromResourcesAndDevice() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // A memory class of 32 counts as low and 48 does not, so the cut-off lies above 32 and at
        // most 48.
        shadowOf(am).setMemoryClass(32);
        assertTrue(AndroidUIConstants.needsLowGraph());
        shadowOf(am).setMemoryClass(48);
        assertFalse(AndroidUIConstants.needsLowGraph());

        assertEquals(200f, AndroidUIConstants.getCameraMaximumAltitude(), 0.001f);
        assertEquals("http://race.peldarix.example:8081/race.txt", AndroidUIConstants.getRaceDataUrl());
        assertEquals("OK", AndroidUIConstants.getLocaleString("OkButton"));

        // Both scale factors are read only once the menu is reached, and both must equal the
        // display's scaledDensity.
        run.startSplash();
        run.toMenu();
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().scaledDensity;
        assertEquals(density, AndroidUIConstants.getScaleFactor(), 0f);
        assertEquals(density, AndroidUIConstants.getScaleFontFactor(), 0f);
    }

    @Test
    public void imagesHaveRedAndBlueSwapped() {
        AndroidImage icon = new AndroidImage("com.fenvalix.peldarix.routedurhum:drawable/icon");
        assertTrue(icon.getWidth() > 0);
        int[] pixels = icon.getData();
        // There is one int per pixel, and the data length counts bytes, 4 per pixel.
        assertEquals(icon.getWidth() * icon.getHeight(), pixels.length);
        assertEquals(pixels.length * 4, icon.getDataLength());
        assertEquals(0xFFD96F1E, pixels[pixels.length / 2]);

        AndroidImage none = new AndroidImage("com.fenvalix.peldarix.routedurhum:drawable/none");
        // A missing drawable gives an empty array rather than null.
        assertEquals(0, none.getData().length);
    }

    @Test
    public void datesAreFormattedInGmt() {
        // The input is in seconds: 86400 is one day past the epoch and prints at midnight, with
        // the run having set the default zone to UTC.
        assertEquals("Jan 2, 1970 12:00 AM", DateFormatter.getInstance().format(86400));
        assertEquals("Nov 6, 2022 2:00 PM", DateFormatter.getInstance().format(1667743200));
    }

    @Test
    public void typefacesComeFromRawResourcesOncePerName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Typeface arial = TypefaceManager.getTypeface(activity, "arial.ttf");
        assertNotNull(arial);
        // A second lookup returns the same instance, so fonts are cached per name; AppRun.end
        // empties that cache. An unknown font gives null.
        assertSame(arial, TypefaceManager.getTypeface(activity, "arial.ttf"));
        assertNull(TypefaceManager.getTypeface(activity, "comic.ttf"));
    }
}
