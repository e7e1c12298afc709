// Stand-in for SDL's Java activity: off a device no native library exists, so it logs each one that
// the real activity would load, in order.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Only logs names here; SDL's own onCreate also loads each library and sets up its surface
        // and native thread, none of which runs in these tests.
        super.onCreate(savedInstanceState);
        for (final String library : getLibraries()) {
            Log.i("SDL", library);
        }
    }

    protected String[] getLibraries() {
        return new String[0];
    }
}
