/*
 * Handles a widget button broadcast by starting the SvcNotif service and then sending it a stop or
 * play broadcast, chosen by SvcNotif's static flag. It then pushes a fresh button layout and image
 * to the widget.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.imt.kidsmusicandsongs.R;

public class WidgetSoundPlayReceiver extends BroadcastReceiver {

    Context mContext;
    RemoteViews remoteViews;
    /**
     * Overwritten on every onReceive from the "BR_ZVUKA" extra, which defaults to 0 when absent.
     */
    int idStanice = 0;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        context.startService(new Intent(context, SvcNotif.class));
        idStanice = intent.getIntExtra("BR_ZVUKA", 0);

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget1);
        // The click intent targets this same receiver with no extras, so broadcasts from later
        // clicks read "BR_ZVUKA" as 0.
        remoteViews.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(context, 0, new Intent(context, WidgetSoundPlayReceiver.class), 0));

        // Toggle playback depending on whether sound is currently playing
        if(SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka){
            Intent br_intent = new Intent();
            br_intent.setAction(SvcNotif.ACT_STOP_PLAYER);
            mContext.sendBroadcast(br_intent);
            remoteViews.setImageViewResource(R.id.button, R.drawable.stop);

        }
        else {
            Intent br_intent = new Intent();
            br_intent.setAction(SvcNotif.ACT_PLAY_URL);
            // The station id travels under a different key, "idStaniceZaPlay", than the one it
            // arrived under.
            br_intent.putExtra("idStaniceZaPlay",idStanice);
            context.sendBroadcast(br_intent);

            remoteViews.setImageViewResource(R.id.button, R.drawable.play_p);
        }

        // Naming this receiver's component makes updateAppWidget replace the views of every widget
        // instance bound to it.
        ComponentName componentName = new ComponentName(context, WidgetSoundPlayReceiver.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        widgetManager.updateAppWidget(componentName, remoteViews);
        Log.i("broad2", "ShNOT");
    }
    }
