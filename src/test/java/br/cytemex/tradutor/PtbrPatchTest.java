/*
 * Tests PtbrPatch's PPF3 reading and its streaming apply without a real disc, plus the activity's
 * pick flow. zeros streams a generated image of any size, header and record assemble patches byte
 * by byte, and Window keeps only one slice of the output. The results exercised are BAD_PATCH for
 * malformed patches, WRONG_SIZE for sizes that don't match, CANCELLED from the callback, and
 * WRONG_DISC for zeros. run discards the output and passes no progress callback.
 */
package br.cytemex.tradutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PtbrPatchTest {

    /** A generated disc of zeros, {@code size} bytes long. */
    static InputStream zeros(long size) {
        // Delivers size zero bytes and then -1, so a stream of DISC_SIZE bytes needs no array of
        // that size.
        return new InputStream() {
            long left = size;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int o, int n) {
                if (left <= 0) return -1;
                // Each read is capped at the bytes left, min(n, left), so the final read may be
                // short.
                int k = (int) Math.min(n, left);
                java.util.Arrays.fill(b, o, o + k, (byte) 0);
                left -= k;
                return k;
            }
        };
    }

    /** Keeps the output bytes in [from, from + n). */
    static class Window extends OutputStream {
        /**
         * at counts every byte ever written. Only bytes whose position falls in the window are
         * kept, so memory stays at n bytes for a whole disc.
         */
        final long from; final byte[] got; long at;
        Window(long from, int n) { this.from = from; got = new byte[n]; }
        @Override public void write(int b) { write(new byte[] { (byte) b }, 0, 1); }
        @Override public void write(byte[] b, int o, int n) {
            for (int i = 0; i < n; i++, at++)
                if (at >= from && at < from + got.length) got[(int) (at - from)] = b[o + i];
        }
    }

    static byte[] header(int blockCheck, int undo) {
        // A 60-byte header, plus 1024 more bytes when blockCheck is set. Bytes 0 to 4 spell PPF30,
        // bytes 57 and 58 carry the two flags, and the rest stay zero.
        byte[] h = new byte[60 + (blockCheck != 0 ? 1024 : 0)];
        h[0] = 'P'; h[1] = 'P'; h[2] = 'F'; h[3] = '3'; h[4] = '0'; h[5] = 2;
        h[57] = (byte) blockCheck; h[58] = (byte) undo;
        return h;
    }

    static byte[] record(long off, byte[] data, boolean undo) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The offset takes 8 bytes, low byte first. For example, edge - 6 = 0xFFFFA becomes FA FF
        // 0F 00 00 00 00 00.
        for (int i = 0; i < 8; i++) b.write((int) (off >>> (8 * i)));
        // The length is one byte, because write keeps only the low eight bits.
        b.write(data.length);
        b.write(data, 0, data.length);
        // With undo, as many zero bytes as the data follow the data.
        if (undo) b.write(new byte[data.length], 0, data.length);
        return b.toByteArray();
    }

    static byte[] patch(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    static PtbrPatch.Result run(byte[] ppf, InputStream in, long expected) throws IOException {
        return new PtbrPatch(ppf).apply(in, expected, OutputStream.nullOutputStream(), null);
    }

    private static final byte[] TEN = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    @Test
    public void pickedImageOfWrongSizeOrZipWithoutBinEndsInItsMessage() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File small = new File(dir, "small.bin");
        Files.write(small.toPath(), new byte[1000]);
        File zip = new File(dir, "nobin.zip");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write(1);
        }
        // A 1000-byte file fails the size check, and its message ends on the status line.
        assertEquals("Tamanho errado: escolha o .bin USA de 522.226.320 bytes.", pick(small));
        // No .bin is left behind after the failed run.
        assertFalse(new File(dir, "disc/" + PtbrPatch.BIN).exists());
        assertEquals("O .zip não tem nenhum .bin.", pick(zip));
    }

    private static String pick(File f) throws Exception {
        TradutorActivity t = Robolectric.buildActivity(TradutorActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
        Button button = (Button) root.getChildAt(1);
        button.performClick();
        Intent asked = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(t).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Waits up to 200 × 20 ms for the button to come back, running posted UI work on each
        // round.
        for (int i = 0; i < 200 && !button.isEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return ((TextView) root.getChildAt(0)).getText().toString();
    }

    @Test
    public void badPatchesAreRefused() throws IOException {
        long d = PtbrPatch.DISC_SIZE;
        byte[] wrongMagic = header(0, 0); wrongMagic[4] = '1';
        byte[] truncated = patch(header(0, 0), record(0, TEN, false));
        truncated = java.util.Arrays.copyOf(truncated, truncated.length - 1);
        // The five bad patches are 59 bytes, shorter than the header; a magic with '1' at index 4;
        // a record cut one byte short; a record at d - 5 whose 10 bytes run past the disc's end;
        // and a second record whose offset, 50, is below the first one's, 100.
        byte[][] bad = {
            new byte[59],
            wrongMagic,
            truncated,
            patch(header(0, 0), record(d - 5, TEN, false)),
            patch(header(0, 0), record(100, TEN, false), record(50, TEN, false)),
        };
        for (byte[] p : bad) assertEquals(PtbrPatch.Result.BAD_PATCH, run(p, zeros(d), d));
    }

    @Test
    public void wrongSizesAndCancelStop() throws IOException {
        long d = PtbrPatch.DISC_SIZE;
        byte[] empty = header(0, 0);
        // Expected d - 1 against a stream of d bytes fails. With expected -1, the byte count read
        // decides, so both d - 1 and d + 1 fail.
        assertEquals(PtbrPatch.Result.WRONG_SIZE, run(empty, zeros(d), d - 1));
        assertEquals(PtbrPatch.Result.WRONG_SIZE, run(empty, zeros(d - 1), -1));
        assertEquals(PtbrPatch.Result.WRONG_SIZE, run(empty, zeros(d + 1), -1));
        assertEquals(PtbrPatch.Result.CANCELLED, new PtbrPatch(empty).apply(zeros(d), d,
                OutputStream.nullOutputStream(), pm -> true));
        // the same patch object applied again, as on a retry after cancel, reads its records anew
        byte[][] many = new byte[4098][];
        many[0] = empty;
        // Adds 4097 one-byte records at offsets 1 to 4097, all ascending. The later run on an
        // empty stream reaches WRONG_SIZE rather than BAD_PATCH.
        for (int i = 1; i < many.length; i++) many[i] = record(i, new byte[] { 1 }, false);
        PtbrPatch again = new PtbrPatch(patch(many));
        assertEquals(PtbrPatch.Result.CANCELLED, again.apply(zeros(d), d, OutputStream.nullOutputStream(), pm -> true));
        assertEquals(PtbrPatch.Result.WRONG_SIZE, again.apply(zeros(0), -1, OutputStream.nullOutputStream(), null));
    }

    @Test
    public void recordsLandWholeAcrossChunkEdgeWithBlockCheckAndUndo() throws IOException {
        // edge is 1 MiB, 1048576. The first record starts 6 bytes before it and ends 4 bytes after
        // it. The window of 107 bytes from edge - 6 reaches edge + 100 at index 106.
        long edge = 1 << 20;
        // Three flag pairs: neither flag, block check only, and undo only, where each record also
        // carries its undo bytes.
        int[][] flags = { { 0, 0 }, { 1, 0 }, { 0, 1 } };
        for (int[] f : flags) {
            byte[] ppf = patch(header(f[0], f[1]), record(edge - 6, TEN, f[1] != 0),
                    record(edge + 100, new byte[] { 42 }, f[1] != 0));
            Window w = new Window(edge - 6, 107);
            // zeros are not the USA disc
            assertEquals(PtbrPatch.Result.WRONG_DISC,
                    new PtbrPatch(ppf).apply(zeros(PtbrPatch.DISC_SIZE), -1, w, null));
            // The patched bytes are written to the output even though the result is WRONG_DISC.
            assertArrayEquals(TEN, java.util.Arrays.copyOf(w.got, 10));
            assertEquals(42, w.got[106]);
            assertEquals(0, w.got[105]);
        }
    }

    @Test
    public void openGameReadsRawImageOrFirstBinOfZip() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File raw = new File(dir, "raw.bin");
        Files.write(raw.toPath(), new byte[] { 7, 7, 7 });
        long[] expected = new long[1];
        try (InputStream in = PtbrPatch.openGame(RuntimeEnvironment.getApplication().getContentResolver(),
                Uri.fromFile(raw), expected)) {
            // A raw image sets expected to DISC_SIZE without checking the 3-byte file, and its
            // bytes are streamed as they are.
            assertEquals(PtbrPatch.DISC_SIZE, expected[0]);
            assertEquals(7, in.read());
        }
        File zip = new File(dir, "game.zip");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write(1);
            // The upper-case .BIN entry is matched while readme.txt is skipped. expected becomes
            // -1, which leaves the size check to the bytes read.
            z.putNextEntry(new ZipEntry("Game (USA).BIN"));
            z.write(9);
        }
        try (InputStream in = PtbrPatch.openGame(RuntimeEnvironment.getApplication().getContentResolver(),
                Uri.fromFile(zip), expected)) {
            assertEquals(-1, expected[0]);
            assertEquals(9, in.read());
            // The stream ends where the entry ends.
            assertEquals(-1, in.read());
        }
    }
}
