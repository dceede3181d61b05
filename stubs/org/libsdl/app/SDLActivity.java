/*
 * Stand-in for SDL's Android Java layer (org.libsdl.app.SDLActivity), which no registry serves.
 * It loads no native library and starts no game: onCreate sets a plain game surface as the content
 * view and logs the libraries SDL would load and the function it would call with each argument.
 * Only what CytemexActivity overrides or calls is here.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new SurfaceView(this));
        for (String lib : getLibraries()) Log.i(TAG, "would load lib" + lib + ".so");
        String[] args = getArguments();
        Log.i(TAG, "would call " + getMainFunction() + " with " + args.length + " arguments");
        for (String a : args) Log.i(TAG, "  " + a);
    }
}
