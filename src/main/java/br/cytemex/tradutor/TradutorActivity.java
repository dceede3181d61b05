/*
 * Start of the PT-BR patcher: the player picks the USA disc image (.bin or .zip), a worker thread
 * streams it through PtbrPatch into disc/ under the app's external files directory, the folder the
 * launcher's --disc reads, and on success writes the matching .cue there.
 */
package br.cytemex.tradutor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a single screen with a status line over a pick button. A chosen disc is patched on a
 * worker thread, and progress and results reach the status line only through the UI thread.
 */
public class TradutorActivity extends Activity {

    private static final String TAG = "Tradutor";
    /**
     * Request code for the document picker. onActivityResult ignores any result that carries
     * another request code.
     */
    private static final int PICK = 1;
    /** O patch PPF3 nos assets do APK. */
    static final String PATCH_ASSET = "ptbr.ppf";

    private TextView status;
    private Button pick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText("Escolha a imagem do disco USA (.bin ou .zip).");
        pick = new Button(this);
        pick.setText("Escolher imagem");
        pick.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[] { "application/octet-stream", "application/zip" });
            startActivityForResult(i, PICK);
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(status);
        root.addView(pick);
        setContentView(root);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Returns early on a cancelled pick, another request or a missing Uri, before the button
        // is disabled, so the button stays usable.
        if (request != PICK || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Stays disabled until the last step of patch, so the button cannot start a second run
        // while one is writing the same disc/ files.
        pick.setEnabled(false);
        // All reading, patching and writing happen on the ptbr-patch thread. Views are touched
        // only through show and runOnUiThread.
        new Thread(() -> patch(uri), "ptbr-patch").start();
    }

    /** Roda fora da thread de UI: lê o disco escolhido e grava o PT-BR em disc/. */
    private void patch(Uri uri) {
        File disc = new File(getExternalFilesDir(null), "disc");
        disc.mkdirs();
        File bin = new File(disc, PtbrPatch.BIN);
        String msg;
        // One-element array used as an out-parameter: openGame stores the size to check there. The
        // tests show DISC_SIZE for a raw image and -1 for a .bin inside a zip.
        long[] expected = new long[1];
        try (InputStream in = PtbrPatch.openGame(getContentResolver(), uri, expected)) {
            // A null stream is the zip case where no entry ends in .bin.
            if (in == null) {
                msg = "O .zip não tem nenhum .bin.";
            } else {
                PtbrPatch.Result r;
                try (OutputStream out = new FileOutputStream(bin)) {
                    // The asset is read whole into memory on every run. pm is treated as tenths of
                    // a percent, so 537 shows as 53%. Returning true from the callback ends the
                    // apply as CANCELLED.
                    r = new PtbrPatch(readAsset(PATCH_ASSET)).apply(in, expected[0], out, pm -> {
                        show("Aplicando o patch... " + pm / 10 + "%");
                        // Sair da tela cancela o patch.
                        return isFinishing();
                    });
                }
                // The .cue is written only for OK. Any other result removes the partly written
                // .bin instead.
                if (r == PtbrPatch.Result.OK) {
                    try (OutputStream cue = new FileOutputStream(new File(disc, PtbrPatch.CUE))) {
                        cue.write(PtbrPatch.cueText(PtbrPatch.BIN).getBytes("UTF-8"));
                    }
                } else {
                    bin.delete();
                }
                msg = message(r);
            }
        } catch (IOException e) {
            Log.w(TAG, "patch " + uri, e);
            // An IOException from reading, from writing the image or from writing the .cue all
            // land here, and each of them deletes the .bin.
            bin.delete();
            msg = "Erro ao ler ou gravar: " + e.getMessage();
        }
        Log.i(TAG, msg);
        show(msg);
        // Re-enabling is the last step. The tests poll for it to know a run has finished.
        runOnUiThread(() -> pick.setEnabled(true));
    }

    /**
     * Maps each Result to its status text. The default branch covers CANCELLED and any other
     * value.
     */
    static String message(PtbrPatch.Result r) {
        switch (r) {
            case OK: return "Pronto! O disco PT-BR está em disc/: abra o jogo.";
            case ALREADY_PTBR: return "Esta imagem já é a versão PT-BR.";
            case WRONG_SIZE: return "Tamanho errado: escolha o .bin USA de 522.226.320 bytes.";
            case WRONG_DISC: return "Este não é o disco USA esperado.";
            case BAD_PATCH: return "O patch do app está corrompido.";
            case RESULT_MISMATCH: return "O resultado não confere com o PT-BR esperado.";
            default: return "Cancelado.";
        }
    }

    /**
     * Callable from any thread, because it posts the text change to the UI thread.
     */
    private void show(String s) {
        runOnUiThread(() -> status.setText(s));
    }

    private byte[] readAsset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // Copies in 64 KiB reads until read returns -1 or 0.
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toByteArray();
        }
    }
}
