package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import U1.c_2;

/**
 * Stand-in for the Flutter activity (host): onCreate builds the engine and lets the app configure
 * it, as Flutter does.
 */
public class g_2 extends Activity {
    public c_2 flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new c_2();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(c_2 engine) {
    }
}
