/*
 * Converts a raw disc image into its patched form in one streaming pass, using a PPF3 patch held
 * in memory. The constructor only stores the patch bytes. apply parses them into parallel arrays,
 * then reads the image in 1 MiB chunks, hashing each chunk before and after the patched bytes are
 * laid over it, and writes it out. The two digests are compared with the fixed hashes to pick a
 * Result. openGame supplies the input stream from a raw image or a ZIP entry, and cueText builds
 * the matching cue sheet.
 */
package br.cytemex.tradutor;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Motor de patch PPF3.0 — leitura/escrita em streaming.
 *
 * O .bin da versão USA tem 522,226,320 bytes. Em vez de carregá-lo na memória
 * (inviável), o apply lê o disco em blocos, aplica nas regiões alteradas e
 * escreve tudo num OutputStream (um arquivo novo).
 *   - Validação: SHA-1 antes (disco limpo USA) e depois (resultado PT-BR).
 *   - Patch já aplicado ou disco de outra região → recusa.
 */
public final class PtbrPatch {

    public static final long DISC_SIZE = 522_226_320L;
    public static final String SHA1_USA  = "c945fb365b6e1407ce681d2fae64c6a29f4cb61c";
    public static final String SHA1_PTBR = "dbd137e0c9c7c143c08abc1e68bc9b3ed9194647";

    public enum Result {
        OK, ALREADY_PTBR, WRONG_SIZE, WRONG_DISC, BAD_PATCH, RESULT_MISMATCH, CANCELLED
    }

    /** Progresso/cancelamento: retorne true pra cancelar. pct de 0..1000 (por mil). */
    public interface Progress { boolean update(int pctTimes10); }

    private final byte[] ppf;
    /**
     * Parallel arrays filled by parse hold, per record, the disc offset, the index of its
     * replacement bytes inside ppf, and its byte count. Only the first count slots are valid.
     */
    private long[] off; private int[] pos; private int[] len; private int count;

    public PtbrPatch(byte[] ppfBytes) { this.ppf = ppfBytes; }

    private boolean parse() {
        byte[] p = ppf;
        // The header must be at least 60 bytes, start with ASCII PPF30 and have 2 at index 5;
        // anything else is rejected.
        if (p.length < 60 || p[0] != 'P' || p[1] != 'P' || p[2] != 'F' || p[3] != '3' || p[4] != '0' || p[5] != 2)
            return false;
        boolean hasBlockCheck = p[58] != 0;
        // Records start at byte 60, or at 1084 when byte 57 is nonzero, because a 1024-byte block
        // is skipped in that case.
        int cur = 60 + (p[57] != 0 ? 1024 : 0);
        int cap = 4096; count = 0; off = new long[cap]; pos = new int[cap]; len = new int[cap];
        while (cur < p.length) {
            if (cur + 9 > p.length) return false;
            long o = 0;
            // The offset is 8 bytes little-endian, so bytes 10 00 00 00 00 00 00 00 give 16.
            for (int i = 7; i >= 0; i--) o = (o << 8) | (p[cur + i] & 0xFF);
            int l = p[cur + 8] & 0xFF;
            // When byte 58 is nonzero, each record carries 2*l bytes after its 9-byte head, but
            // only the first l are copied onto the disc.
            int need = cur + 9 + l * (hasBlockCheck ? 2 : 1);
            if (need > p.length) return false;
            // A negative offset (top bit set) or a record running past the disc end rejects the
            // patch, so apply never copies outside the image.
            if (o < 0 || o + l > DISC_SIZE) return false;
            if (count == cap) { cap *= 2; off = Arrays.copyOf(off, cap); pos = Arrays.copyOf(pos, cap); len = Arrays.copyOf(len, cap); }
            off[count] = o; pos[count] = cur + 9; len[count] = l; count++;
            cur += 9 + l * (hasBlockCheck ? 2 : 1);
        }
        for (int i = 1; i < count; i++) if (off[i] < off[i - 1]) return false;  // ordem ascendente exigida
        return true;
    }

    /**
     * Aplica o patch: lê o bin de {@code in} (bloco por bloco), escreve o resultado
     * em {@code out}. Retorna o resultado. {@code expectedSize} < 0 desabilita a
     * checagem de tamanho. Nunca altera a entrada — o chamador grava a saída.
     */
    public Result apply(InputStream in, long expectedSize, OutputStream out, Progress prog) throws IOException {
        // A negative expectedSize skips this check; the stream length is still enforced by the
        // short-read and trailing-byte checks below.
        if (expectedSize >= 0 && expectedSize != DISC_SIZE) return Result.WRONG_SIZE;
        if (!parse()) return Result.BAD_PATCH;
        MessageDigest mdIn, mdOut;
        try { mdIn = MessageDigest.getInstance("SHA-1"); mdOut = MessageDigest.getInstance("SHA-1"); }
        catch (Exception e) { throw new IOException(e); }

        byte[] buf = new byte[1 << 20]; int reg = 0; int lastPct = -1;
        // For this disc size and a 1 MiB buffer the loop runs 499 times, and the last chunk is
        // shorter.
        for (long pos = 0; pos < DISC_SIZE; ) {
            int chunk = (int) Math.min(buf.length, DISC_SIZE - pos);
            int r = 0;
            while (r < chunk) {
                int n = in.read(buf, r, chunk - r);
                if (n < 0) return Result.WRONG_SIZE;   // arquivo menor que o disco
                r += n;
            }
            // The input digest is taken before any overlay, so it identifies the disc as supplied.
            mdIn.update(buf, 0, chunk);
            long end = pos + chunk;
            while (reg < count && off[reg] + len[reg] <= pos) reg++;
            // reg only moves forward past records that end at or before pos, which relies on
            // sorted offsets. A record straddling a chunk edge is split: with off 1048570 and len
            // 10, 6 bytes land at buf[1048570] now, and the next chunk copies 4 bytes from ppf
            // position +6 into buf[0].
            for (int i = reg; i < count && off[i] < end; i++) {
                long a = Math.max(off[i], pos), b = Math.min(off[i] + len[i], end);
                if (b > a) System.arraycopy(ppf, this.pos[i] + (int) (a - off[i]), buf, (int) (a - pos), (int) (b - a));
            }
            mdOut.update(buf, 0, chunk);
            out.write(buf, 0, chunk);
            pos = end;
            // Per-mille value: after the first chunk it is 1048576*1000/522226320 = 2. The
            // callback runs only when this value changes.
            int pct = (int) (pos * 1000 / DISC_SIZE);
            if (pct != lastPct && prog != null && prog.update(pct)) return Result.CANCELLED;
            lastPct = pct;
        }
        // a entrada não pode ser maior que o disco
        if (in.read() >= 0) return Result.WRONG_SIZE;
        String hIn = hex(mdIn.digest()), hOut = hex(mdOut.digest());
        // An already patched input is reported before the generic wrong-disc case. On any non-OK
        // verdict the whole output has already been written to out.
        if (hIn.equals(SHA1_PTBR)) return Result.ALREADY_PTBR;
        if (!hIn.equals(SHA1_USA)) return Result.WRONG_DISC;
        if (!hOut.equals(SHA1_PTBR)) return Result.RESULT_MISMATCH;
        return Result.OK;
    }

    /**
     * Lowercase two-digit hex per byte turns the 20-byte SHA-1 into 40 characters that compare
     * directly with the constants.
     */
    private static String hex(byte[] d) {
        StringBuilder s = new StringBuilder(40);
        for (byte b : d) s.append(String.format("%02x", b & 0xFF));
        return s.toString();
    }

    /**
     * Abre o bin do jogo a partir de um URI SAF, sem carregar na memória.
     * Detecta pelo conteúdo: ZIP (assinatura PK) → devolve a 1ª entrada .bin de
     * tamanho desconhecido ou igual ao do disco (expectedOut[0] = -1); senão é o .bin cru
     * (expectedOut[0] = 522226320). Devolve null se for um zip sem .bin. Quem chama deve
     * fechar o InputStream.
     */
    public static InputStream openGame(ContentResolver cr, Uri uri, long[] expectedOut) throws IOException {
        boolean isZip;
        // A separate stream checks the first four bytes for the ZIP local header signature P K 3 4
        // and is then closed, so the data is reopened below from its start.
        try (InputStream probe = cr.openInputStream(uri)) {
            byte[] m = new byte[4];
            isZip = probe != null && probe.read(m) == 4 && m[0] == 'P' && m[1] == 'K' && m[2] == 3 && m[3] == 4;
        }
        InputStream is = cr.openInputStream(uri);
        if (is == null) throw new IOException("leitura");
        expectedOut[0] = DISC_SIZE;
        if (!isZip) return is;   // bin cru
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry e;
        try {
            while ((e = zis.getNextEntry()) != null) {
                if (!e.isDirectory() && e.getName().toLowerCase(Locale.ROOT).endsWith(".bin")
                        && (e.getSize() < 0 || e.getSize() == DISC_SIZE)) {
                    // The entry size may be unknown, so the size check is disabled and apply's EOF
                    // checks bound the length instead.
                    expectedOut[0] = -1;
                    return zis;   // chamador lê até EOF (não fecha a fonte do zip antes)
                }
            }
        } catch (IOException x) { zis.close(); throw x; }   // zip corrompido: fecha a fonte
        // With no matching entry, closing the zip stream also closes is, and null is returned.
        zis.close();
        return null;
    }

    /** Texto do .cue que aponta para o bin indicado. */
    public static String cueText(String binName) {
        // Builds a single-track cue with CRLF line endings and MODE2/2352 data indexed at
        // 00:00:00. binName is inserted verbatim inside the quotes.
        return "FILE \"" + binName + "\" BINARY\r\n"
                + "  TRACK 01 MODE2/2352\r\n"
                + "    INDEX 01 00:00:00\r\n";
    }

    public static final String BIN = "Cytemex - Journey West (PT-BR).bin";
    public static final String CUE = "Cytemex - Journey West (PT-BR).cue";
}
