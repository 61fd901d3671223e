/*
 * A plain stand-in for SDL's Java layer, which is not served and whose real activity loads the
 * native libraries and runs the game's native main. Written from LongJuActivity's calls only: it
 * loads nothing (it names getLibraries() in the log), gives the game a plain focusable view as its
 * surface inside a layout, and keeps the current activity. No native main runs here, so
 * mSDLMainFinished stays false.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    /** The current SDL activity, or null. */
    protected static SDLActivity mSingleton;
    /** Whether SDL's main has returned. */
    protected static boolean mSDLMainFinished;

    /** The layout holding the game's surface and anything laid over it. */
    protected RelativeLayout mLayout;
    /** The game's view. */
    protected View mSurface;

    /** The native libraries SDL would load, in order. */
    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SDL", "stand-in: not loading " + String.join(", ", getLibraries()));
        mSingleton = this;
        mSurface = new View(this);
        mSurface.setFocusable(true);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
        mSurface.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSingleton == this) {
            mSingleton = null;
        }
        mLayout = null;
        mSurface = null;
    }
}
