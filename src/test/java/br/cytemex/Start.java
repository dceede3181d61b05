/*
 * The start under Robolectric (not a test: surefire runs it only when named with -Dtest=Start).
 * -Dstart.dir=FOLDER stands in for the app's external files folder. Without -Dstart.pick it starts
 * CytemexActivity; with -Dstart.pick=FILE it starts the PT-BR patcher and hands it FILE as the
 * system picker's answer. Prints the app's log.
 */
package br.cytemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.cytemex.remaster.CytemexActivity;
import br.cytemex.tradutor.TradutorActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("start.dir", "game")).getAbsoluteFile();
        dir.mkdirs();
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        files.delete();
        Files.createSymbolicLink(files.toPath(), dir.toPath());

        String pick = System.getProperty("start.pick", "");
        if (pick.isEmpty()) {
            Robolectric.buildActivity(CytemexActivity.class).setup();
        } else {
            TradutorActivity t = Robolectric.buildActivity(TradutorActivity.class).setup().get();
            ViewGroup root = (ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
            Button button = (Button) root.getChildAt(1);
            button.performClick();
            Intent asked = shadowOf(t).getNextStartedActivityForResult().intent;
            shadowOf(t).receiveResult(asked, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile())));
            while (!button.isEnabled()) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            System.out.println("status: " + ((TextView) root.getChildAt(0)).getText());
        }
        for (ShadowLog.LogItem i : ShadowLog.getLogs())
            if (Arrays.asList("Cytemex", "SDL", "Tradutor").contains(i.tag))
                System.out.println(i.tag + ": " + i.msg + (i.throwable != null ? " (" + i.throwable + ")" : ""));
    }
}
