/*
 * Shows one button, built in code rather than from a layout, as the whole content view; a tap
 * stops SvcNotif's static ringtone and finishes the activity.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.imt.kidsmusicandsongs.R;

/**
 * The dialog that opens beside the local alarm ringtone. Its one button stops the ringtone and
 * closes it.
 */
public class DijalogAktivnost extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button dugme = new Button(this);
        dugme.setText(R.string.zaustavi_alarm);
        dugme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ringtone is read with no null check, so it must be set before this dialog opens.
                SvcNotif.ringtone.stop();
                finish();
            }
        });
        setContentView(dugme);
    }
}
