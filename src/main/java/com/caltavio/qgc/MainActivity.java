package com.caltavio.qgc;

import android.app.Activity;

public final class MainActivity extends Activity {
}
