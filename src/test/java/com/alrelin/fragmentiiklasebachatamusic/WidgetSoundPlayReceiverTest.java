/*
 * Binds one WidgetSoundPlayReceiver widget under id 1 and sends it an update, which starts station
 * 0. Each tap on the widget's button then stops or restarts playing, and the button's image
 * follows the state. DomacinWidgeta routes updates addressed by provider to the bound ids, so
 * getViewFor(1) shows what the receiver last set.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static com.alrelin.fragmentiiklasebachatamusic.LokalniStream.cekaj;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.imt.kidsmusicandsongs.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetSoundPlayReceiverTest.DomacinWidgeta.class)
public class WidgetSoundPlayReceiverTest {

    /** Robolectric drops an update by provider; the widget host hands it to each widget of it. */
    @Implements(AppWidgetManager.class)
    public static class DomacinWidgeta extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds returns every id bound to this provider, and the id-array overload
            // stores the views for each of them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Rule
    public LokalniStream stream = new LokalniStream();

    private int slika(ShadowAppWidgetManager widgeti) {
        // Reads the drawable resource that the button's image was created from.
        return shadowOf(((ImageView) widgeti.getViewFor(1).findViewById(R.id.button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dodirPustaPaZaustavljaStanicu() throws InterruptedException {
        stream.postaviStream(0, stream.url("/radio"));
        ComponentName widget = new ComponentName(stream.app, WidgetSoundPlayReceiver.class);
        ShadowAppWidgetManager widgeti = shadowOf(AppWidgetManager.getInstance(stream.app));
        // Id 1 is bound before the update so that the provider's views reach it.
        widgeti.bindAppWidgetId(1, widget);

        stream.posalji(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(widget)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        cekaj(() -> stream.poruke.contains("StanicaAktivna"));
        // play_p shows while a station plays, stop while none does.
        assertEquals(R.drawable.play_p, slika(widgeti));

        stream.poruke.clear();
        // performClick fires the click intent set on the RemoteViews, which reaches the receiver
        // and toggles playing.
        widgeti.getViewFor(1).findViewById(R.id.button).performClick();
        cekaj(() -> stream.poruke.contains("StanicaZaustavljena"));
        assertEquals(R.drawable.stop, slika(widgeti));

        stream.poruke.clear();
        widgeti.getViewFor(1).findViewById(R.id.button).performClick();
        cekaj(() -> stream.poruke.contains("StanicaAktivna"));
        assertEquals(R.drawable.play_p, slika(widgeti));
    }
}
