/*
 * Keeps one timeout Runnable on a main-looper Handler; when it fires it stops SvcNotif's player
 * and sends the service's broadcast.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Stops the player when no audio came in time. Runs on the main looper; ugasiTimer may be called
 * from the player's thread too.
 */
public class timerKlasa {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable istekao;

    public timerKlasa(final SvcNotif servis) {
        istekao = new Runnable() {
            public void run() {
                servis.zaustaviPlayer();
                servis.posaljiBroadcast();
            }
        };
    }

    public void pokreniTimer(int sekunde) {
        // Removing first makes a restart replace the pending timeout: pokreniTimer(10) and then
        // pokreniTimer(4) fire once, 4 s after the second call.
        handler.removeCallbacks(istekao);
        handler.postDelayed(istekao, sekunde * 1000L);
    }

    public void ugasiTimer() {
        handler.removeCallbacks(istekao);
    }
}
