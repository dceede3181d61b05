/*
 * Robolectric tests of TouchOverlay as laid out by CytemexActivity on a 640x360 landscape screen.
 * The Game shadow replaces nativeSetPad with a recorder that appends to the static masks list.
 * assertMasks compares that list and then clears it, so each check covers only the sends made
 * since the previous one. 0xFFFF is the mask with nothing held, a held control clears its own
 * bits, and the tests expect -1 whenever the overlay is hidden. touch builds multi-pointer
 * MotionEvents by hand and hands them to the overlay directly.
 */
package br.cytemex.remaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

/** Touch controls (J5), at 640x360: D-pad centre (82.8, 270), face centre (548.92, 270). */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(shadows = TouchOverlayTest.Game.class, qualifiers = "w640dp-h360dp-land-mdpi")
public class TouchOverlayTest {

    /**
     * Static because the shadowed method is static. clear() empties it before each test.
     */
    static final List<Integer> masks = new ArrayList<>();

    /** Stands in for the native game: records each pad mask it is handed. */
    @Implements(TouchOverlay.class)
    public static class Game extends ShadowView {
        @Implementation
        protected static void nativeSetPad(int m) { masks.add(m); }
    }

    private ActivityController<CytemexActivity> controller;
    private TouchOverlay touch;
    /**
     * Shared as the down time of every event built by touch.
     */
    private final long t0 = SystemClock.uptimeMillis();

    @Before
    public void clear() { masks.clear(); }

    private void start() {
        controller = Robolectric.buildActivity(CytemexActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The overlay is read from the activity's private field named "touch".
        touch = ReflectionHelpers.getField(controller.get(), "touch");
    }

    /** action on pointer index idx, with pointers at xy = {x0, y0, x1, y1, ...}. */
    private boolean touch(int action, int idx, float... xy) {
        // Pointer ids equal their indexes 0..n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        MotionEvent e = MotionEvent.obtain(t0, SystemClock.uptimeMillis(),
                action | (idx << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
        return touch.onTouchEvent(e);
    }

    private void tap(float x, float y) {
        assertTrue(touch(MotionEvent.ACTION_DOWN, 0, x, y));
        assertTrue(touch(MotionEvent.ACTION_UP, 0, x, y));
    }

    private static void assertMasks(Integer... expected) {
        assertEquals(Arrays.asList(expected), masks);
        masks.clear();
    }

    private static InputDevice gamepad(int id) {
        InputDevice d = ShadowInputDevice.makeInputDeviceNamed("pad");
        ReflectionHelpers.setField(d, "mId", id);
        ReflectionHelpers.setField(d, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        return d;
    }

    private static InputManager inputs() {
        return (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
    }

    @Test
    public void activityLaysPadOverGameAndResendsOnResume() {
        start();
        assertEquals(View.VISIBLE, touch.getVisibility());
        assertEquals(640, touch.getWidth());
        assertMasks(0xFFFF, 0xFFFF);      // the overlay's first send, then onResume's
        assertTrue(touch(MotionEvent.ACTION_DOWN, 0, 82.8f, 230));
        assertMasks(0xFFEF);
        // Pause and resume send the current mask again, 0xFFEF, rather than resetting it to
        // 0xFFFF.
        controller.pause().resume();
        assertMasks(0xFFEF);
    }

    @Test
    public void eachControlClearsItsBitsWhileHeld() {
        start();
        masks.clear();
        // Each point is paired with the mask expected while it is held. {82.8, 230} lies 40 px
        // above the D-pad centre and clears 0x10. {112, 240} lies above and to the right and
        // clears two bits, 0x10 and 0x20, giving 0xFFCF.
        float[][] at = {{82.8f, 230}, {112, 240}, {40, 270}, {50, 30}, {50, 69}, {590, 30}, {590, 69},
                {284, 333}, {356, 333}, {320, 20}};
        int[] held = {0xFFEF, 0xFFCF, 0xFF7F, 0xFEFF, 0xFBFF, 0xFDFF, 0xF7FF, 0xFFFE, 0xFFF7, 0xFFFC};
        for (int i = 0; i < at.length; i++) {
            tap(at[i][0], at[i][1]);
            // Each tap sends its held mask on the down and 0xFFFF on the up.
            assertMasks(held[i], 0xFFFF);
        }
        // A false return leaves the event to the views beneath, and no mask is sent.
        assertFalse("dead space is passed on", touch(MotionEvent.ACTION_DOWN, 0, 320, 180));
        assertMasks();
    }

    @Test
    public void pointersCombineSlideLiftAndCancel() {
        start();
        masks.clear();
        touch(MotionEvent.ACTION_DOWN, 0, 40, 270);                      // LEFT
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 40, 270, 548.92f, 311.4f); // + CROSS
        touch(MotionEvent.ACTION_MOVE, 0, 40, 270, 590.32f, 270);          // slide to CIRCLE
        touch(MotionEvent.ACTION_POINTER_UP, 0, 40, 270, 590.32f, 270);    // lift the D-pad
        // Traced: LEFT alone gives 0xFF7F. Adding CROSS, 41.4 px below the face centre, clears
        // 0x4000 for 0xBF7F. Sliding that pointer 41.4 px right to CIRCLE restores 0x4000 and
        // clears 0x2000 for 0xDF7F. Lifting pointer 0 restores 0x80 for 0xDFFF.
        assertMasks(0xFF7F, 0xBF7F, 0xDF7F, 0xDFFF);
        touch(MotionEvent.ACTION_POINTER_DOWN, 0, 40, 270, 590.32f, 270);
        touch(MotionEvent.ACTION_CANCEL, 0, 40, 270, 590.32f, 270);
        // Putting pointer 0 back clears 0x80 again. CANCEL then releases every control at once.
        assertMasks(0xDF7F, 0xFFFF);
    }

    @Test
    public void autoModeGivesWayToGamepad() {
        start();
        masks.clear();
        shadowOf(inputs()).addInputDevice(gamepad(7));
        // The device is registered with the shadow InputManager first, and then the listener is
        // called by hand.
        touch.onInputDeviceAdded(7);
        assertEquals(View.GONE, touch.getVisibility());
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0, 82.8f, 230));
        // While hidden, the overlay reports -1 and does not consume the touch.
        assertMasks(-1);
        shadowOf(inputs()).removeInputDevice(7);
        touch.onInputDeviceRemoved(7);
        assertEquals(View.VISIBLE, touch.getVisibility());
        // When the pad is removed, the overlay shows again and sends 0xFFFF.
        assertMasks(0xFFFF);
    }

    @Test
    public void touchTxtTurnsPadOffOrOn() throws Exception {
        // "off" hides the overlay even with no gamepad present. " ON " is accepted despite its
        // spaces and case, and keeps the overlay visible even with a gamepad attached.
        LauncherTest.write(new File(LauncherTest.ext(), "touch.txt"), "off");
        start();
        assertEquals(View.GONE, touch.getVisibility());
        assertMasks(-1, -1);
        LauncherTest.write(new File(LauncherTest.ext(), "touch.txt"), " ON ");
        shadowOf(inputs()).addInputDevice(gamepad(7));
        start();
        assertEquals(View.VISIBLE, touch.getVisibility());
        assertMasks(0xFFFF, 0xFFFF);
    }
}
