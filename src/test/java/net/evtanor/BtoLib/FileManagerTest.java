/*
 * Checks the shared FileManager against Robolectric's application folders. It covers path
 * building, raw-resource lookup, byte and text I/O, copy, move, listing, tree comparison and
 * removal. Each test starts an AppRun before it and ends it afterwards, so process-level state is
 * reset between tests while the same FileManager object is reused. Paths come from the manager
 * itself and are then checked with java.io.File to see where files actually land.
 */
package net.evtanor.BtoLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.util.Arrays;
import net.peldarix.core.AppRun;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private AppRun run;
    /**
     * getInstance must hand back one shared object; the activity test below checks this with
     * assertSame.
     */
    private final FileManager files = FileManager.getInstance();
    private Context app;

    @Before
    public void start() throws Exception {
        // The run must exist before any file call and be ended after each test, because end clears
        // the singletons and caches the app filled.
        run = new AppRun(AppRun.RACE);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        run.end();
    }

    @Test
    public void pathsAndTheBundlesRawResources() throws Exception {
        String doc = files.getDocumentsFilePath("legs.bin");
        assertEquals("legs.bin", new File(doc).getName());
        // The grandparent of the documents file is getExternalFilesDir(null), so documents live
        // one subfolder down, and the next check shows that subfolder exists after the call.
        assertEquals(app.getExternalFilesDir(null), new File(doc).getParentFile().getParentFile());
        assertTrue(new File(doc).getParentFile().isDirectory());
        assertEquals(app.getCacheDir() + "/Wind/a.grb", files.getCachesFilePath("Wind/a.grb"));
        assertEquals(app.getCacheDir() + "/tmp", files.getTemporaryFilePath("tmp"));
        // The extension comes back without its dot.
        assertEquals("png", files.getFileExtension("textures/sea.png"));

        String bundled = files.getFilePathFromBundle("arial.ttf");
        // A bundled name becomes a resource identifier of the form package:raw/name with the
        // extension dropped, so arial.ttf gives raw/arial.
        assertEquals("com.fenvalix.peldarix.routedurhum:raw/arial", bundled);
        byte[] font = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/raw/arial.ttf"));
        // readByte takes such an identifier in place of a path and returns the resource bytes
        // unchanged, compared here with the source file.
        assertArrayEquals(font, files.readByte(bundled));
        // An identifier naming no resource yields null, not an empty array or an exception.
        assertNull(files.readByte(app.getPackageName() + ":raw/nothing"));

        // The import writes the bundled resource into the documents folder under the same file
        // name, readable there as a plain path.
        assertTrue(files.importFromApplicationToFileSystem("arial.ttf"));
        assertArrayEquals(font, files.readByte(files.getDocumentsFilePath("arial.ttf")));
    }

    @Test
    public void readWriteCopyMoveListAndRemove() {
        // A folder that holds nothing, or does not exist yet, lists as an empty array.
        String dir = files.getCachesFilePath("race/");
        assertEquals(0, files.contentsOfDirectoryAtPath(dir).length);
        String a = dir + "a.txt";
        // With append false the file is replaced, and with true the bytes are added at its end. So
        // "leg 1" then " leg 2" reads "leg 1 leg 2", and the next false write leaves just "new".
        assertTrue(files.writeData("leg 1".getBytes(), a, false));
        assertTrue(files.writeData(" leg 2".getBytes(), a, true));
        assertEquals("leg 1 leg 2", files.readData(a));
        assertTrue(files.writeData("new".getBytes(), a, false));
        assertEquals("new", files.readData(a));
        assertTrue(files.fileNotEmpty(a));
        assertNull(files.readData(dir + "missing"));
        // A copy from a missing source fails and leaves no target behind.
        assertFalse(files.copy(dir + "missing", dir + "d.txt"));
        assertFalse(files.fileExists(dir + "d.txt"));

        new File(dir, "sub").mkdirs();
        assertTrue(files.copy(a, dir + "sub/b.txt"));
        // Copying onto an existing file appends rather than replaces, so two copies of "new" read
        // back as "newnew".
        assertTrue(files.copy(a, dir + "sub/b.txt"));
        assertEquals("newnew", files.readData(dir + "sub/b.txt"));
        assertTrue(files.move(dir + "sub/b.txt", dir + "c.txt"));
        assertFalse(files.fileExists(dir + "sub/b.txt"));
        String[] names = files.contentsOfDirectoryAtPath(dir);
        // The listing order is not fixed, so it is sorted. Names are bare and include the sub
        // folder but not its contents.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.txt", "c.txt", "sub"}, names);
        // A move into a missing folder fails and keeps the source.
        assertFalse(files.move(a, dir + "none/d.txt"));
        assertTrue(files.fileExists(a));
        // Both subpaths of a missing folder and the listing of a plain file give empty arrays, not
        // null.
        assertEquals(0, files.subpaths(dir + "none").length);
        assertEquals(0, files.contentsOfDirectoryAtPath(a).length);

        String other = files.getCachesFilePath("copy/");
        files.contentsOfDirectoryAtPath(other);
        files.copy(a, other + "a.txt");
        // dir holds a.txt, c.txt and sub while other holds only a.txt, so the trees differ.
        assertFalse(files.areContentsEqualForPaths(dir, other));
        new File(other, "deep").mkdirs();
        files.copy(a, other + "deep/c.txt");
        names = files.subpaths(other);
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.txt", "deep/c.txt"}, names);
        String same = files.getCachesFilePath("same/");
        new File(same, "deep").mkdirs();
        files.copy(a, same + "deep/c.txt");
        files.copy(a, same + "a.txt");
        // same is filled in the opposite order and still compares equal, so order of creation does
        // not matter.
        assertTrue(files.areContentsEqualForPaths(other, same));
        // The names stay alike but a.txt now holds "old", and the trees compare unequal, so file
        // bytes are compared too.
        files.writeData("old".getBytes(), same + "a.txt", false);
        assertFalse(files.areContentsEqualForPaths(other, same));
        assertTrue(files.remove(a));
        assertFalse(files.fileExists(a));
        // Removing a file that is already gone reports false.
        assertFalse(files.remove(a));
    }

    @Test
    public void theTestActivityStartsAndListsItsCacheFolder() {
        BtoLibTestActivity activity = Robolectric.buildActivity(BtoLibTestActivity.class).setup().get();
        // After the activity's setup the Wind folder exists in the cache dir.
        assertTrue(new File(app.getCacheDir(), "Wind").isDirectory());
        assertSame(files, activity.getFileManager());
        assertSame(activity.getApplicationContext(), BtoLibTestActivity.getContext());
    }
}
