/*
 * Draws a touch gamepad over the game and turns multi-touch input into a 16-bit button word passed
 * to a native method. The constructor reads the visibility mode once and listens for input device
 * changes, each of which decides again whether the overlay is active. onSizeChanged lays out all
 * geometry, and the hit-testing methods depend on it. onTouchEvent gives each pointer a zone on
 * press and updates its bits on moves, recompute ORs every pointer's bits into held, and send
 * inverts that into an active-low mask, calling native code only when the mask changes. onDraw
 * lights each control from held.
 */
package br.cytemex.remaster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * On-screen controls drawn over the game surface. In "auto" mode they are only shown
 * while no gamepad is connected; "on" always shows them, "off" never does.
 *
 * A D-pad and face buttons sit in the bottom corners, the shoulders as pills at the
 * top corners, SELECT/START at the middle of the bottom edge and MENU at the middle
 * of the top edge.
 *
 * The bits of every pointer are combined with bitwise OR, so diagonals and
 * simultaneous buttons work.
 */
public class TouchOverlay extends View implements InputManager.InputDeviceListener {

    /**
     * Button bits of the 16-bit pad word; bit 2 is not assigned here. send() inverts these, so a
     * pressed button shows as a cleared bit.
     */
    static final int SELECT = 1 << 0;
    static final int L3     = 1 << 1;
    static final int START  = 1 << 3;
    static final int UP     = 1 << 4;
    static final int RIGHT  = 1 << 5;
    static final int DOWN   = 1 << 6;
    static final int LEFT   = 1 << 7;
    static final int L2     = 1 << 8;
    static final int R2     = 1 << 9;
    static final int L1     = 1 << 10;
    static final int R1     = 1 << 11;
    static final int TRI    = 1 << 12;
    static final int CIRCLE = 1 << 13;
    static final int CROSS  = 1 << 14;
    static final int SQUARE = 1 << 15;

    /**
     * ARGB colours with alpha in the high byte; the _ON variants mark a pressed control through
     * panel().
     */
    private static final int C_GOLD     = 0xB0C9A24A;
    private static final int C_GOLD_ON  = 0xFFF6DC8E;
    private static final int C_PANEL    = 0x660E1534;
    private static final int C_PANEL_ON = 0xD05A4718;
    private static final int C_TEXT     = 0xD0F4ECD8;

    private final InputManager inputs;
    private final String mode;      // "auto" | "on" | "off"
    /**
     * Set only by updateActive(); it gates touch handling and drawing, and makes send() report -1.
     */
    private boolean active;

    // computed in onSizeChanged, in pixels
    private float dpadX, dpadY, dpadR;
    /**
     * faceStep is the distance from the cluster centre to the centre of each of the four face
     * buttons.
     */
    private float faceX, faceY, faceR, faceStep;
    private final RectF rL1 = new RectF(), rL2 = new RectF(), rR1 = new RectF(),
                        rR2 = new RectF(), rSelect = new RectF(), rStart = new RectF(),
                        rMenu = new RectF();

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Keyed by pointer id. A D-pad or face pointer stays tracked with 0 bits while it rests in a
     * dead area, so it can slide back onto a control.
     */
    private final SparseIntArray pointerBits = new SparseIntArray();
    /**
     * The zone is chosen on press and decides how later moves of that pointer are read.
     */
    private final SparseIntArray pointerZone = new SparseIntArray(); // 1 = dpad, 2 = face, 3 = single
    /**
     * OR of all values in pointerBits, rebuilt by recompute().
     */
    private int held;
    /**
     * Last mask handed to native code. MIN_VALUE never equals a real mask (0..0xFFFF or -1), so
     * storing it forces the next send().
     */
    private int sent = Integer.MIN_VALUE;

    public TouchOverlay(Context c, File dataDir) {
        super(c);
        inputs = (InputManager) c.getSystemService(Context.INPUT_SERVICE);
        // The mode is read only here, so a change to the file takes effect with a new instance.
        mode = readMode(new File(dataDir, "touch.txt"));

        line.setStyle(Paint.Style.STROKE);
        text.setColor(C_TEXT);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        setFocusable(false);
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Callbacks go through a main-looper Handler, so they run on the UI thread that also
        // touches this view's state. Without an InputManager no device events arrive, and
        // gamepadConnected() reports false.
        if (inputs != null)
            inputs.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
        // Sets the initial visibility and sends the first mask.
        updateActive();
    }

    /* ---------- visibility ---------- */

    // A missing file, a read error or an unknown value all fall back to "auto".
    private static String readMode(File f) {
        if (!f.isFile()) return "auto";
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String s = r.readLine();
            // A file with no lines gives "", which falls to "auto"; " ON " becomes "on".
            s = s == null ? "" : s.trim().toLowerCase();
            return s.equals("on") || s.equals("off") ? s : "auto";
        } catch (Exception e) {
            return "auto";
        }
    }

    private boolean gamepadConnected() {
        if (inputs == null) return false;
        for (int id : inputs.getInputDeviceIds()) {
            InputDevice d = inputs.getInputDevice(id);
            // only physical devices count
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            // The full-mask comparison is needed because these source constants include a shared
            // class bit; a plain non-zero AND would also match, for example, keyboards that carry
            // only that class bit.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                return true;
        }
        return false;
    }

    private void updateActive() {
        // "off" is never active; "auto" is active only while no physical gamepad or joystick is
        // found.
        active = "on".equals(mode) || ("auto".equals(mode) && !gamepadConnected());
        setVisibility(active ? View.VISIBLE : View.GONE);
        // Dropping all pointers on deactivation keeps buttons from staying held while a gamepad
        // takes over, and a later reactivation starts from nothing pressed.
        if (!active) {
            pointerBits.clear();
            pointerZone.clear();
            held = 0;
        }
        send();
    }

    /* ---------- the pad state ---------- */

    // The pad mask is active-low (a cleared bit is a pressed button); -1 is sent while
    // the overlay is inactive. Unchanged values are not sent again.
    private void send() {
        // Example: holding CROSS (0x4000) gives ~0x4000 & 0xFFFF = 0xBFFF, and holding nothing
        // gives 0xFFFF. While inactive, all 32 bits are set (-1), which stays distinct from
        // 0xFFFF.
        int mask = active ? (~held) & 0xFFFF : -1;
        if (mask == sent) return;
        sent = mask;
        // If the native method is not bound, sent is reset, so the next call tries again.
        try { nativeSetPad(mask); } catch (UnsatisfiedLinkError e) { sent = Integer.MIN_VALUE; }
    }

    /** Sends the current state again, even if it was already sent. */
    public void resend() { sent = Integer.MIN_VALUE; send(); }

    /**
     * Any device event re-evaluates activity; send() suppresses a repeat when nothing changed.
     */
    @Override public void onInputDeviceAdded(int id) { updateActive(); }
    @Override public void onInputDeviceRemoved(int id) { updateActive(); }
    @Override public void onInputDeviceChanged(int id) { updateActive(); }

    /* ---------- layout ---------- */

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Everything scales with the height, capped at what a 16:9 width allows.
        float base = Math.min(h, w * 9f / 16f);
        // Example: 1920x1080 gives base 1080, dpadR 172.8, dpadX 248.4, dpadY 810. A 1280x1080
        // view gives base 720 instead.
        dpadR = base * 0.16f;
        dpadX = dpadR + base * 0.07f;
        dpadY = h - dpadR - base * 0.09f;

        faceR = base * 0.068f;
        faceStep = base * 0.115f;
        // Puts the outer edge of the right (CIRCLE) button at w - 0.07*base, mirroring the D-pad's
        // left margin of dpadX - dpadR = 0.07*base.
        faceX = w - faceStep - faceR - base * 0.07f;
        // Same as dpadY, so both clusters share one centre line.
        faceY = h - dpadR - base * 0.09f;

        float sw = base * 0.20f, sh = base * 0.085f;
        float m = base * 0.04f;
        rL2.set(m, m, m + sw, m + sh);
        // L1 sits under L2 with a gap of 0.6*m; R1/R2 mirror this from the right edge.
        rL1.set(m, m + sh + m * 0.6f, m + sw, m + sh * 2 + m * 0.6f);
        rR2.set(w - m - sw, m, w - m, m + sh);
        rR1.set(w - m - sw, m + sh + m * 0.6f, w - m, m + sh * 2 + m * 0.6f);

        float btn = base * 0.07f;
        float cy = h - m - btn;
        // SELECT and START are each dpadR wide and sit either side of w/2 with a gap of m. Their
        // height is btn, from cy down to h - m.
        rSelect.set(w / 2f - dpadR - m * 0.5f, cy, w / 2f - m * 0.5f, h - m);
        rStart.set(w / 2f + m * 0.5f, cy, w / 2f + dpadR + m * 0.5f, h - m);
        // MENU is dpadR wide, centred, and spans from m/2 to btn + m/2 from the top.
        rMenu.set(w / 2f - dpadR / 2f, m * 0.5f, w / 2f + dpadR / 2f,
                btn + m * 0.5f);

        // Never thinner than 2 px on small views.
        line.setStrokeWidth(Math.max(2f, base * 0.006f));
        text.setTextSize(base * 0.045f);
    }

    /* ---------- hit testing ---------- */

    private int dpadBits(float x, float y) {
        float dx = x - dpadX, dy = y - dpadY;
        double d = Math.hypot(dx, dy);
        // Move tolerance reaches 1.7*dpadR, wider than the 1.35*dpadR press radius of inDpad(), so
        // a thumb can drift past the drawn pad and keep its direction.
        if (d < dpadR * 0.22f || d > dpadR * 1.7f) return 0;   // dead centre / outside

        // 8 sectors of 45°, so the diagonals press two directions.
        double deg = Math.toDegrees(Math.atan2(dy, dx));       // 0 = right, 90 = down
        // Adding 360 keeps negative angles positive, and adding 22.5 centres each 45° sector on
        // its direction. Example: straight up gives deg -90, so (292.5 % 360) / 45 = 6.5, sector
        // 6, UP; deg 30 gives 52.5/45, sector 1, RIGHT|DOWN.
        int sector = (int) Math.floor(((deg + 360 + 22.5) % 360) / 45);
        switch (sector) {
            case 0: return RIGHT;
            case 1: return RIGHT | DOWN;
            case 2: return DOWN;
            case 3: return DOWN | LEFT;
            case 4: return LEFT;
            case 5: return LEFT | UP;
            case 6: return UP;
            default: return UP | RIGHT;
        }
    }

    /**
     * A press inside this circle claims the D-pad even in the dead centre, where dpadBits() gives
     * 0.
     */
    private boolean inDpad(float x, float y) {
        return Math.hypot(x - dpadX, y - dpadY) <= dpadR * 1.35f;
    }

    private int faceBits(float x, float y, boolean strict) {
        float dx = x - faceX, dy = y - faceY;
        double d = Math.hypot(dx, dy);
        // Outer limit is faceStep plus 1.5*faceR on press (strict) or 2.2*faceR while sliding.
        if (d > faceR * (strict ? 1.5f : 2.2f) + faceStep) return 0;
        // Near the centre the direction is ambiguous, so nothing is pressed there.
        if (d < faceStep * 0.45f) return 0;
        // The dominant axis picks the button. Example: dx 30, dy -10 gives CIRCLE. A tie of |dx|
        // and |dy| goes to the vertical branch, and since y grows downward, dy > 0 is CROSS.
        if (Math.abs(dx) > Math.abs(dy)) return dx > 0 ? CIRCLE : SQUARE;
        return dy > 0 ? CROSS : TRI;
    }

    /**
     * Each rectangle is widened by 0.4 text size; where widened rectangles overlap, the first
     * match in this order wins.
     */
    private int singleBits(float x, float y) {
        RectF pad = grow(rL1, text.getTextSize() * 0.4f);
        if (pad.contains(x, y)) return L1;
        pad = grow(rL2, text.getTextSize() * 0.4f);
        if (pad.contains(x, y)) return L2;
        pad = grow(rR1, text.getTextSize() * 0.4f);
        if (pad.contains(x, y)) return R1;
        pad = grow(rR2, text.getTextSize() * 0.4f);
        if (pad.contains(x, y)) return R2;
        if (grow(rSelect, text.getTextSize() * 0.4f).contains(x, y)) return SELECT;
        if (grow(rStart, text.getTextSize() * 0.4f).contains(x, y)) return START;
        // MENU reports SELECT and L3 together as one bit pair.
        if (grow(rMenu, text.getTextSize() * 0.4f).contains(x, y)) return SELECT | L3; // MENU = Select+L3
        return 0;
    }

    /**
     * Shared scratch rectangle: each grow() call overwrites the previous result, so use it before
     * calling again.
     */
    private final RectF tmp = new RectF();
    private RectF grow(RectF r, float by) {
        tmp.set(r.left - by, r.top - by, r.right + by, r.bottom + by);
        return tmp;
    }

    /**
     * Precedence is D-pad, then face cluster (strict), then the single buttons; a pointer is only
     * stored when one of them claims it.
     */
    private boolean pointerDown(int idx, float x, float y) {
        int zone;
        int bits;
        if (inDpad(x, y)) { zone = 1; bits = dpadBits(x, y); }
        else {
            bits = faceBits(x, y, true);
            if (bits != 0) { zone = 2; }
            else {
                bits = singleBits(x, y);
                // No entry is stored, so later moves of this pointer are ignored.
                if (bits == 0) return false;          // dead space: not ours
                zone = 3;                             // fixed on press
            }
        }
        pointerZone.put(idx, zone);
        pointerBits.put(idx, bits);
        // A D-pad press in the dead centre is claimed but gives no feedback.
        if (bits != 0) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        return true;
    }

    private void pointerMove(int idx, float x, float y) {
        // Untracked pointers read as zone 0 and fall to the return below, as do single buttons.
        int zone = pointerZone.get(idx, 0);
        int bits;
        if (zone == 1) bits = dpadBits(x, y);
        else if (zone == 2) bits = faceBits(x, y, false);   // slide between face buttons
        else return;                                        // single buttons do not slide
        // Feedback fires only on a change to a new face button, not for D-pad direction changes.
        if (bits != pointerBits.get(idx, 0)) {
            pointerBits.put(idx, bits);
            if (bits != 0 && zone == 2)
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /**
     * Both the native call and the redraw happen only when the combined mask changes.
     */
    private void recompute() {
        int mask = 0;
        for (int i = 0; i < pointerBits.size(); i++) mask |= pointerBits.valueAt(i);
        if (mask != held) {
            held = mask;
            send();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While inactive, touches fall through to the views beneath.
        if (!active) return false;
        int action = e.getActionMasked();
        int idx = e.getActionIndex();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int id = e.getPointerId(idx);
                boolean taken = pointerDown(id, e.getX(idx), e.getY(idx));
                // a first touch on dead space is passed on
                if (!taken && action == MotionEvent.ACTION_DOWN) return false;
                recompute();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // MOVE carries every pointer, so all tracked pointers are updated in one pass.
                for (int i = 0; i < e.getPointerCount(); i++)
                    pointerMove(e.getPointerId(i), e.getX(i), e.getY(i));
                recompute();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only the lifted pointer is dropped; the others keep their bits.
                pointerBits.delete(e.getPointerId(idx));
                pointerZone.delete(e.getPointerId(idx));
                recompute();
                return true;
            // A cancelled gesture releases every button.
            case MotionEvent.ACTION_CANCEL:
                pointerBits.clear();
                pointerZone.clear();
                recompute();
                return true;
            default:
                recompute();
                return true;
        }
    }

    /* ---------- drawing ---------- */

    private void panel(boolean on) {
        // Sets the shared paints; each draw helper calls this before drawing a shape.
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(on ? C_PANEL_ON : C_PANEL);
        line.setColor(on ? C_GOLD_ON : C_GOLD);
    }

    private void pill(Canvas c, RectF r, String label, boolean on) {
        panel(on);
        float rad = r.height() / 2f;
        c.drawRoundRect(r, rad, rad, fill);
        c.drawRoundRect(r, rad, rad, line);
        Paint.FontMetrics fm = text.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean centres the glyph box
        // vertically on the rectangle.
        c.drawText(label, r.centerX(), r.centerY()
                - (fm.ascent + fm.descent) / 2f, text);
    }

    private void faceButton(Canvas c, float x, float y, int bits) {
        boolean on = (held & bits) != 0;
        panel(on);
        c.drawCircle(x, y, faceR, fill);
        c.drawCircle(x, y, faceR, line);

        // Copies the outline paint to keep its stroke style, with a thicker stroke and its own
        // colour for the symbol.
        Paint p = new Paint(line);
        p.setColor(on ? C_GOLD_ON : C_TEXT);
        p.setStrokeWidth(line.getStrokeWidth() * 1.6f);
        float s = faceR * 0.45f;

        switch (bits) {
            case CROSS:     // X
                c.drawLine(x - s * 0.8f, y - s * 0.8f, x + s * 0.8f, y + s * 0.8f, p);
                c.drawLine(x - s * 0.8f, y + s * 0.8f, x + s * 0.8f, y - s * 0.8f, p);
                break;

            case CIRCLE:    // O
                c.drawCircle(x, y, s * 0.9f, p);
                break;

            case TRI:       // /\
                Path t = new Path();
                t.moveTo(x, y - s);
                t.lineTo(x + s * 0.95f, y + s * 0.65f);
                t.lineTo(x - s * 0.95f, y + s * 0.65f);
                t.close();
                c.drawPath(t, p);
                break;

            default:        // []
                c.drawRect(x - s * 0.75f, y - s * 0.75f,
                        x + s * 0.75f, y + s * 0.75f, p);
                break;
        }
    }

    /**
     * (dx, dy) is a unit direction with one component zero. The arm covers from 0.30*dpadR to
     * dpadR along it; min/max order the edges for negative directions, e.g. dx -1 spans dpadX -
     * dpadR to dpadX - 0.3*dpadR.
     */
    private void dpadArm(Canvas c, float dx, float dy, int bits) {
        boolean on = (bits & held) != 0;
        float thick = dpadR * 0.34f;
        float len = dpadR * 0.30f;

        RectF arm = new RectF();
        if (dx != 0) {
            arm.set(dpadX + Math.min(len * dx, dpadR * dx),
                    dpadY - thick, dpadX + Math.max(len * dx, dpadR * dx), dpadY + thick);
        } else {
            arm.set(dpadX - thick, dpadY + Math.min(len * dy, dpadR * dy),
                    dpadX + thick, dpadY + Math.max(len * dy, dpadR * dy));
        }

        panel(on);
        float rad = thick * 0.35f;
        c.drawRoundRect(arm, rad, rad, fill);
        c.drawRoundRect(arm, rad, rad, line);

        // small arrow on the arm, pointing in its direction
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(on ? C_GOLD_ON : C_TEXT);
        float tx = arm.centerX() + dx * thick * 0.15f;
        float ty = arm.centerY() + dy * thick * 0.15f;
        float s = thick * 0.45f;
        Path tri = new Path();
        // Tip lies s ahead of (tx, ty); the two base corners lie 0.6*s behind it, offset ±s across
        // the arm.
        tri.moveTo(tx + dx * s, ty + dy * s);
        tri.lineTo(tx - dx * s * 0.6f + dy * s, ty - dy * s * 0.6f + dx * s);
        tri.lineTo(tx - dx * s * 0.6f - dy * s, ty - dy * s * 0.6f - dx * s);
        tri.close();
        c.drawPath(tri, p);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (!active) return;

        panel(false);
        // Keeps the panel outline colour but swaps in a fainter fill for the backdrop.
        fill.setColor(0x400E1534);   // fainter backdrop behind the D-pad
        c.drawCircle(dpadX, dpadY, dpadR * 1.12f, fill);

        dpadArm(c, 0, -1, UP);
        dpadArm(c, 1, 0, RIGHT);
        dpadArm(c, 0, 1, DOWN);
        dpadArm(c, -1, 0, LEFT);

        // Order around the cluster: TRI above, CIRCLE right, CROSS below, SQUARE left, each
        // faceStep from the centre.
        faceButton(c, faceX, faceY - faceStep, TRI);
        faceButton(c, faceX + faceStep, faceY, CIRCLE);
        faceButton(c, faceX, faceY + faceStep, CROSS);
        faceButton(c, faceX - faceStep, faceY, SQUARE);

        pill(c, rL2, "L2", (held & L2) != 0);
        pill(c, rL1, "L1", (held & L1) != 0);
        pill(c, rR2, "R2", (held & R2) != 0);
        pill(c, rR1, "R1", (held & R1) != 0);

        // MENU also sets SELECT, so SELECT lights only while L3 is clear.
        pill(c, rSelect, "SELECT", (held & SELECT) != 0 && (held & L3) == 0);
        pill(c, rStart, "START", (held & START) != 0);
        // L3 is set only by MENU in this class.
        pill(c, rMenu, "MENU", (held & L3) != 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops device callbacks once the view leaves the window.
        if (inputs != null) inputs.unregisterInputDeviceListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Receives the active-low mask built by send(), or -1 while inactive.
     */
    static native void nativeSetPad(int mask);
}
