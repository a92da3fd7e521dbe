package com.havok.Vision;

import android.app.Activity;

/**
 * Stand-in for the engine's launcher activity. The native engine is not part of this code: the
 * activity only gives the helper classes the screen they are called with.
 */
public class NativeLibLoader extends Activity {
}
