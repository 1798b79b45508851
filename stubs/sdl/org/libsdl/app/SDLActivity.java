package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

/**
 * Stand-in for SDL's Java activity, with only the members the game's activity uses. It loads the
 * game's libraries as SDL does and shows the surface the game draws on.
 */
public class SDLActivity extends Activity {
    /** Set when a library failed to load; the surface is then never made. */
    protected static boolean mBrokenLibraries;
    /** The view the game draws on. */
    protected static View mSurface;

    /** Names of the libraries to load, in order. */
    protected String[] getLibraries() {
        // SDL lists its own library first; this stub loads only "main".
        return new String[] { "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        try {
            for (String library : getLibraries()) System.loadLibrary(library);
        } catch (UnsatisfiedLinkError | SecurityException error) {
            mBrokenLibraries = true;
            // SDL instead shows an error dialog here.
            return;
        }
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }
}
