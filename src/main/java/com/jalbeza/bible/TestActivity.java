package com.jalbeza.bible;

/**
 * An empty screen for trying things out; nothing in the app opens it.
 */
public class TestActivity extends BaseActivity {
}
