/*
 * Prepares the files and process environment that the native SDL game reads, then hands off to
 * SDLActivity and lays touch controls over it. onCreate runs in a fixed order: APK assets are
 * copied into the app's external files directory, the import/ tree is moved over them, env.txt
 * variables are set, and only then does super.onCreate run. getArguments builds the command line
 * from the disc folder and args.txt, all under that same external directory.
 */
package br.cytemex.remaster;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.ViewGroup;

import org.libsdl.app.SDLActivity;

public class CytemexActivity extends SDLActivity {

    private static final String TAG = "Cytemex";

    /**
     * Stays null if building the overlay threw, which onResume checks before using it.
     */
    private TouchOverlay touch;

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these native libraries, and main names the entry symbol it calls to
        // start the game.
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected String getMainFunction() {
        return "main";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Copia os dados do jogo pro armazenamento externo do app antes de
        // subir o motor; pulado se o APK não mudou desde a última cópia.
        installData();
        // Move o conteúdo de import/ pra pasta de dados do app.
        importFiles();

        // Variáveis de ambiente de env.txt (NOME=valor, uma por linha),
        // definidas antes do SDLActivity iniciar o jogo.
        for (String line : readLines(new java.io.File(getExternalFilesDir(null), "env.txt"))) {
            // indexOf finds the first '=', so "A=b=c" sets A to "b=c".
            int eq = line.indexOf('=');
            // Skips lines with no '=' (-1) and lines starting with '=' (an empty name), e.g. "=x".
            if (eq <= 0) continue;
            try {
                // The true flag overwrites a variable that is already set.
                android.system.Os.setenv(line.substring(0, eq).trim(),
                        line.substring(eq + 1).trim(), true);
            } catch (Exception e) {
                // A bad line is only logged, and the loop continues with the next one.
                Log.w(TAG, "setenv " + line, e);
            }
        }

        super.onCreate(savedInstanceState);

        // Controles de toque por cima do jogo.
        try {
            touch = new TouchOverlay(this, getExternalFilesDir(null));
            // MATCH_PARENT for both dimensions, so the overlay covers the whole window.
            addContentView(touch, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            // Catching Throwable means any failure, errors included, leaves the game running
            // without touch controls.
            Log.w(TAG, "touch controls", t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (touch != null) touch.resend();
    }

    /** Linhas não-vazias, sem '#', de um arquivo de config opcional. */
    private static java.util.ArrayList<String> readLines(java.io.File f) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        // A missing config file yields an empty list, not an error.
        if (!f.isFile()) return out;
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                // Trimming first means an indented "# note" is also skipped, but a '#' after
                // content on a line is kept.
                if (!line.isEmpty() && !line.startsWith("#")) out.add(line);
            }
        } catch (java.io.IOException e) { Log.w(TAG, "reading " + f, e); }
        return out;
    }

    /** Reinicia o app via RelaunchActivity, passando o pid deste processo
     *  pra ele ser encerrado. */
    public void relaunch() {
        Intent i = new Intent(this, RelaunchActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // myPid is always positive, so RelaunchActivity's pid > 0 check passes and this process is
        // killed.
        i.putExtra(RelaunchActivity.EXTRA_PID, Process.myPid());
        startActivity(i);
    }

    @Override
    protected String[] getArguments() {
        java.util.ArrayList<String> args = new java.util.ArrayList<>();
        args.add("--no-launcher");
        args.add("--renderer"); args.add("opengl");
        java.io.File disc = findDisc();
        if (disc != null) {
            // The absolute path is passed, so the game needs no working-directory assumptions.
            args.add("--disc"); args.add(disc.getAbsolutePath());
        } else {
            // Without a disc the game still starts, just with no --disc argument.
            Log.w(TAG, "no .cue in " + discDir() + ": copy the disc image there");
        }
        // Opcional: argumentos extras, um por linha de args.txt.
        args.addAll(readLines(new java.io.File(getExternalFilesDir(null), "args.txt")));
        return args.toArray(new String[0]);
    }

    /** Onde o usuário coloca a imagem do disco. Pasta do app no
     *  armazenamento externo, criada no primeiro acesso. */
    private java.io.File discDir() {
        java.io.File d = new java.io.File(getExternalFilesDir(null), "disc");
        // A failed mkdirs is only logged; the returned path may not exist, and findDisc then sees
        // a null listing.
        if (!d.isDirectory() && !d.mkdirs()) Log.w(TAG, "cannot create " + d);
        return d;
    }

    /** O .cue pra abrir: preferimos o PT-BR por nome exato; senão, qualquer
     *  .cue que tenha na pasta do disco. */
    private java.io.File findDisc() {
        java.io.File pt = new java.io.File(discDir(), "Cytemex - Journey West (PT-BR).cue");
        if (pt.isFile()) return pt;
        // File.listFiles gives no defined order, so with several .cue files which one is chosen is
        // not specified.
        java.io.File[] any = discDir().listFiles();
        if (any == null) return null;
        for (java.io.File f : any)
            if (f.getName().toLowerCase().endsWith(".cue")) return f;
        return null;
    }

    /** Move a árvore `import/` do armazenamento externo pra raiz da pasta
     *  de dados do app; o `import/` é apagado no fim, salvo o que não pôde ser
     *  copiado. */
    private void importFiles() {
        java.io.File ext = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so nothing is
        // imported then.
        if (ext == null) return;
        java.io.File importDir = new java.io.File(ext, "import");
        if (!importDir.isDirectory()) return;  // ausente: nada a importar
        moveTree(importDir, ext);              // apaga importDir no fim, se ficou vazio
        Log.i(TAG, "imported " + importDir);
    }

    /** Move `src` (uma árvore) pra dentro de `dstRoot` conservando a hierarquia
     *  de caminhos. Mescla com diretórios de destino já existentes; arquivos do
     *  destino são substituídos pelo importado. Copia+apaga só se renameTo
     *  falhar; se a cópia falhar, o original fica em `src`. Apaga `src` no fim
     *  se ficou vazio. */
    private static void moveTree(java.io.File src, java.io.File dstRoot) {
        java.io.File[] kids = src.listFiles();
        if (kids != null) {
            for (java.io.File c : kids) {
                java.io.File dst = new java.io.File(dstRoot, c.getName());
                if (c.isDirectory()) {
                    if (!dst.isDirectory()) dst.mkdirs();
                    moveTree(c, dst);
                } else {
                    // An existing file is removed first so renameTo can put the imported one at
                    // that path.
                    if (dst.exists()) dst.delete();
                    // renameTo returns false, for example across filesystems, which triggers the
                    // copy.
                    if (!c.renameTo(dst)) {
                        // Fallback cópia+apaga.
                        try (java.io.InputStream in = new java.io.FileInputStream(c);
                             java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
                            byte[] buf = new byte[65536];
                            // The loop stops at end of stream, when read returns -1.
                            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        } catch (java.io.IOException e) { Log.w(TAG, "import " + c, e); dst.delete(); continue; }
                        c.delete();
                    }
                }
            }
        }
        // File.delete only succeeds on an empty directory, so a file whose copy failed keeps src
        // for the next launch.
        src.delete();  // fica vazio após mover os filhos
    }

    /** Cópia do `data/` dos assets do APK pro `getExternalFilesDir()` do app.
     *  Pulada se o stamp (lastUpdateTime do pacote) não mudou. */
    private void installData() {
        java.io.File ext = getExternalFilesDir(null);
        if (ext == null) return;
        java.io.File stampFile = new java.io.File(ext, ".data_stamp");
        // If the package lookup fails, the stamp stays "unknown", which matches a stored "unknown"
        // on later launches.
        String stamp = "unknown";
        try {
            stamp = Long.toString(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).lastUpdateTime);
        } catch (Exception ignored) {}
        // readText gives "" for a missing stamp file, so the first launch always copies; a new APK
        // changes lastUpdateTime and forces a fresh copy.
        if (stamp.equals(readText(stampFile))) return;  // já instalado
        try {
            copyTree(getAssets(), "data", ext);
            // The stamp is written only after the whole copy succeeds, so a failed copy is retried
            // on the next launch.
            writeText(stampFile, stamp);
        } catch (java.io.IOException e) {
            // Não crasha: loga e segue.
            Log.e(TAG, "installing game data failed", e);
        }
    }

    private static void copyTree(android.content.res.AssetManager am, String path,
                                  java.io.File dst) throws java.io.IOException {
        // AssetManager.list returns an empty array for a file path, which is how files are told
        // apart from folders.
        String[] kids = am.list(path);              // nulo ou vazio: é arquivo
        if (kids == null || kids.length == 0) {
            // Um mods/state.toml já existente no disco é mantido.
            if (path.endsWith("mods/state.toml") && dst.exists()) return;
            java.io.File parent = dst.getParentFile();
            if (parent != null) parent.mkdirs();
            try (java.io.InputStream in = am.open(path);
                 java.io.OutputStream out = new java.io.FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            return;
        }
        if (!dst.isDirectory() && !dst.mkdirs()) throw new java.io.IOException("mkdir " + dst);
        // Asset paths join with '/', e.g. "data" plus "mods" gives "data/mods".
        for (String k : kids) copyTree(am, path + "/" + k, new java.io.File(dst, k));
    }

    private static String readText(java.io.File f) {
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            // One read of at most 64 bytes is enough for a decimal long stamp of up to 20
            // characters.
            byte[] b = new byte[64];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, "UTF-8") : "";
        } catch (java.io.IOException e) { return ""; }
    }

    private static void writeText(java.io.File f, String s) throws java.io.IOException {
        // FileOutputStream truncates any existing file, so an older stamp is replaced rather than
        // appended to.
        try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
            out.write(s.getBytes("UTF-8"));
        }
    }
}
