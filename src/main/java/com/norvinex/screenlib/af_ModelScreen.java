package com.norvinex.screenlib;

import android.app.Activity;

/**
 * Base screen of the library. It sets no content, so subclasses may still request window features.
 */
public class af_ModelScreen extends Activity {
}
