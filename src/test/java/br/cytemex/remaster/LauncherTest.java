package br.cytemex.remaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(shadows = LauncherTest.RecordingOs.class)
public class LauncherTest {

    /** Stands in for the host's setenv: logs each call, so its order against SDL's start shows. */
    @Implements(Os.class)
    public static class RecordingOs {
        /**
         * Logs name=value and ignores overwrite. envLinesAreSetBeforeSdlStarts compares exactly
         * this text.
         */
        @Implementation
        public static void setenv(String name, String value, boolean overwrite) {
            Log.i("setenv", name + "=" + value);
        }
    }

    /**
     * The folder the activity reads from. ext and write are package-private so TouchOverlayTest
     * can reuse them.
     */
    static File ext() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    static void write(File f, String s) throws Exception {
        // Creates parent folders, so nested paths such as import/a/c/d.txt need only one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Each call runs a fresh activity through its full setup in the same application. Files left
     * by an earlier start are still there for the next one.
     */
    private static CytemexActivity start() {
        return Robolectric.buildActivity(CytemexActivity.class).setup().get();
    }

    /** What the app logged under a tag, in order. */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogs()) if (i.tag.equals(tag)) out.add(i.msg);
        return out;
    }

    @Test
    public void installsDataOnceAndKeepsModStateOnUpdate() throws Exception {
        start();
        File state = new File(ext(), "mods/state.toml");
        File stamp = new File(ext(), ".data_stamp");
        assertTrue(state.isFile());
        assertTrue(stamp.isFile());

        // same stamp: nothing is copied again
        state.delete();
        // With the stamp unchanged, the deleted state.toml does not come back, which shows nothing
        // was copied.
        start();
        assertFalse(state.exists());

        // new APK (changed stamp): copies again, but an existing mods/state.toml stays
        write(state, "mine");
        write(new File(ext(), ".data_stamp"), "older");
        start();
        assertEquals("mine", read(state));
        // The stamp no longer reads "older", so it was rewritten by the copy, while the user's
        // state.toml kept "mine".
        assertNotEquals("older", read(stamp));
    }

    @Test
    public void importMovesTreeOverDataAndRemovesImport() throws Exception {
        write(new File(ext(), "keep.txt"), "keep");
        write(new File(ext(), "a/b.txt"), "old");
        write(new File(ext(), "import/a/b.txt"), "new");
        write(new File(ext(), "import/a/c/d.txt"), "deep");
        start();
        assertEquals("new", read(new File(ext(), "a/b.txt")));
        assertEquals("deep", read(new File(ext(), "a/c/d.txt")));
        assertEquals("keep", read(new File(ext(), "keep.txt")));
        assertFalse(new File(ext(), "import").exists());

        // a file that can't take the place of a folder stays in import/ for the next launch
        write(new File(ext(), "import/a"), "file");
        start();
        // The file stays because a/ already exists as a folder in the data, and import/ is not
        // removed.
        assertEquals("file", read(new File(ext(), "import/a")));
    }

    @Test
    public void envLinesAreSetBeforeSdlStarts() throws Exception {
        // Expected parsing: "A=b=c" splits at its first '=' into A and b=c. The blank line and the
        // '#' line are skipped, and "noequals" and "=x" are dropped. "  SDL_HINT = 1 " is trimmed
        // around both the name and the value, which leaves exactly two setenv calls.
        write(new File(ext(), "env.txt"),
                "A=b=c\n\n# C=no\nnoequals\n=x\n  SDL_HINT = 1 \n");
        start();
        List<String> order = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogs())
            if (i.tag.equals("setenv") || i.tag.equals("SDL")) order.add(i.tag + ":" + i.msg);
        assertEquals("setenv:A=b=c", order.get(0));
        assertEquals("setenv:SDL_HINT=1", order.get(1));
        // The first SDL-tagged line comes third, after both setenv calls.
        assertTrue(order.get(2).startsWith("SDL:"));
        assertEquals(2, logs("setenv").size());
    }

    @Test
    public void commandLinePrefersPtbrCueThenAnyCueThenArgs() throws Exception {
        File disc = new File(ext(), "disc");
        write(new File(ext(), "args.txt"), "--fullscreen\n# not this\n--scale 2\n");
        // With no .cue, the three fixed arguments come first and then one argument per non-comment
        // line of args.txt. "--scale 2" stays a single argument with its space.
        assertEquals(Arrays.asList("--no-launcher", "--renderer", "opengl", "--fullscreen", "--scale 2"),
                Arrays.asList(start().getArguments()));

        File other = new File(disc, "Cytemex (USA).cue");
        write(other, "");
        // Any .cue in disc/ adds --disc and its absolute path between the fixed arguments and the
        // args.txt ones.
        assertEquals(Arrays.asList("--no-launcher", "--renderer", "opengl", "--disc",
                        other.getAbsolutePath(), "--fullscreen", "--scale 2"),
                Arrays.asList(start().getArguments()));

        File pt = new File(disc, "Cytemex - Journey West (PT-BR).cue");
        write(pt, "");
        CytemexActivity a = start();
        // Index 4 is the path after --disc. The PT-BR .cue wins over the other .cue that is also
        // present.
        assertEquals(pt.getAbsolutePath(), a.getArguments()[4]);
        // SDL was handed the same command line
        assertTrue(logs("SDL").contains("  " + pt.getAbsolutePath()));
    }

    @Test
    public void relaunchKillsOldProcessAndReopensGame() {
        // A fixed pid, so EXTRA_PID on the relaunch intent and the later kill can both be checked
        // against it.
        ShadowProcess.setPid(4242);
        CytemexActivity game = start();
        game.relaunch();
        Intent i = shadowOf(game).getNextStartedActivity();
        assertEquals(RelaunchActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(4242, i.getIntExtra(RelaunchActivity.EXTRA_PID, -1));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // RelaunchActivity ends its process with Runtime.exit: trapped here, not ending the JVM
        SecurityManager old = System.getSecurityManager();
        // Allows everything except exit, which throws instead. That lets create() return control
        // to the test at the point RelaunchActivity exits.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        ActivityController<RelaunchActivity> c = Robolectric.buildActivity(RelaunchActivity.class, i);
        try {
            c.create();
            fail("RelaunchActivity did not exit");
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally, so a failed assertion cannot leave later tests running under
            // this manager.
            System.setSecurityManager(old);
        }
        RelaunchActivity r = c.get();
        assertTrue(ShadowProcess.wasKilled(4242));
        Intent reopen = shadowOf(r).getNextStartedActivity();
        assertEquals(CytemexActivity.class.getName(), reopen.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with the two flags checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(flags, reopen.getFlags() & flags);
        assertTrue(r.isFinishing());
    }
}
