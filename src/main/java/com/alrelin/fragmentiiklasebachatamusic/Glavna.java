/*
 * Shows no view and never calls finish; on creation it only starts SvcNotif with an explicit
 * intent.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: the app's start. It starts SvcNotif.
 */
public class Glavna extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, SvcNotif.class));
    }
}
