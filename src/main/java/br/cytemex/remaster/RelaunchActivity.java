/*
 * Used by CytemexActivity.relaunch to restart the game in a fresh task, killing the caller's
 * process by pid first.
 */
package br.cytemex.remaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Reinicia o jogo: mata o processo antigo (pid recebido no extra), reabre a
 * Activity principal numa task nova e encerra este processo.
 */
public class RelaunchActivity extends Activity {

    static final String EXTRA_PID = "pid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra(EXTRA_PID, -1);
        // The -1 default means no pid was passed, so nothing is killed and only the reopen
        // happens.
        if (pid > 0) Process.killProcess(pid);
        Intent reopen = new Intent(this, CytemexActivity.class);
        reopen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(reopen);
        finish();
        Runtime.getRuntime().exit(0);
    }
}
