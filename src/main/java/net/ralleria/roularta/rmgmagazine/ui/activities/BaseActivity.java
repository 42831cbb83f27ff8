/*
 * An empty Activity base that HomeActivity extends and tests create directly.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.app.Activity;

public class BaseActivity extends Activity {
}
