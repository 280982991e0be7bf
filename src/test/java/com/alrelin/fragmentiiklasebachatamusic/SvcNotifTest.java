/*
 * Drives SvcNotif against LokalniStream's local server and checks what it broadcasts, shows and
 * changes. The cases are playing and switching stations, metadata in the broadcast and the
 * notification, stopping, offline and error cases, the no-audio timeout, the foreground
 * notification actions, alarm starts with or without the ringtone and dialog, and volume during
 * phone calls. Each test gets a fresh service and server from the rule. Audio arrives on the
 * player's thread, so tests wait with cekaj or move the main clock with idleFor.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static com.alrelin.fragmentiiklasebachatamusic.LokalniStream.cekaj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.imt.kidsmusicandsongs.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SvcNotifTest {

    @Rule
    public LokalniStream stream = new LokalniStream();

    private Notification notifikacija() {
        // 37 is the id the foreground test also reads back; null means nothing is posted under it.
        return shadowOf((NotificationManager) stream.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(37);
    }

    private void sviraRadio() throws InterruptedException {
        // Station 0 now streams /radio; StanicaAktivna arrives once audio has flowed.
        stream.postaviStream(0, stream.url("/radio"));
        stream.posalji(stream.pusti(0));
        cekaj(() -> stream.poruke.contains("StanicaAktivna"));
    }

    @Test
    public void sviraStanicuPaPrelaziNaIcyStanicu() throws InterruptedException {
        sviraRadio();
        // Comparing the whole list also proves that nothing else was broadcast in between.
        assertEquals(Arrays.asList("StanicaStartovana", "StanicaAktivna"), stream.poruke);
        assertTrue(SvcNotif.DaLiSvira());

        // Station 1 gets the same stream under the icy: scheme, so the play path must open icy:
        // URLs too.
        stream.postaviStream(1, stream.url("/radio").replace("http:", "icy:"));
        stream.poruke.clear();
        long pocetak = System.nanoTime();
        stream.posalji(stream.pusti(1));
        // posalji runs the switch on the main thread, so this bounds how long stopping the old
        // player takes.
        assertTrue(System.nanoTime() - pocetak < 1_000_000_000L); // no second's wait once the player stopped
        cekaj(() -> stream.poruke.contains("StanicaAktivna"));
        // The old station is reported stopped before the new one starts.
        assertEquals(Arrays.asList("StanicaZaustavljena", "StanicaStartovana", "StanicaAktivna"), stream.poruke);
        assertTrue(SvcNotif.DaLiSvira());
    }

    @Test
    public void prikazujeImeStaniceINaslov() throws InterruptedException {
        sviraRadio();
        // stream_title and stream_url come from the StreamTitle and StreamUrl fields of the
        // metadata block; stream_zanr comes from the icy-genre header.
        cekaj(() -> stream.informacije != null && "Song A".equals(stream.informacije.getStringExtra("stream_title")));
        assertEquals("http://song.example", stream.informacije.getStringExtra("stream_url"));
        assertEquals("Jazz", stream.informacije.getStringExtra("stream_zanr"));

        Notification prikazana = notifikacija();
        stream.posalji(new Intent(SvcNotif.ACT_STOP_PLAYER)); // so that no new metadata changes it while it is read
        cekaj(() -> stream.poruke.contains("StanicaZaustavljena"));
        // contentView is a RemoteViews; apply inflates it into real views so their texts can be
        // read.
        View prikaz = prikazana.contentView.apply(stream.app, null);
        // The station name shown is the first entry of imena_stanica, which the test expects to be
        // Example Station One.
        assertEquals("Example Station One", ((TextView) prikaz.findViewById(R.id.ime_stanice)).getText().toString());
        assertEquals("Song A", ((TextView) prikaz.findViewById(R.id.info_stanice)).getText().toString());
    }

    @Test
    public void zaustavljaStanicu() throws InterruptedException {
        sviraRadio();
        cekaj(() -> notifikacija() != null);

        stream.posalji(new Intent(SvcNotif.ACT_STOP_PLAYER));
        cekaj(() -> stream.poruke.contains("StanicaZaustavljena"));
        // Stopping also removes the notification.
        assertNull(notifikacija());
        assertFalse(SvcNotif.DaLiSvira());
        assertEquals(SvcNotif.PlayStatus.STOP, SvcNotif.vratiPlayStatus());
        assertFalse(SvcNotif.vratiPlayStatusAudio());
    }

    @Test
    public void nepoznataStanicaNistaNeSvira() {
        // No row has id 99, so the station comes back with empty fields; nothing is broadcast and
        // no toast is shown.
        stream.posalji(stream.pusti(99));
        assertTrue(stream.poruke.isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void bezInternetaJavljaPaZaustavljaPosle500ms() {
        stream.mreza(false);
        stream.posalji(stream.pusti(0));
        // The toast shows at once, but StanicaZaustavljena follows only after 500 ms of
        // main-looper time.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertTrue(stream.poruke.isEmpty());

        // idleFor moves Robolectric's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("StanicaZaustavljena"), stream.poruke);
    }

    @Test
    public void streamSaGreskomJavljaIzuzetak() throws InterruptedException {
        // /greska answers 500, so opening the stream throws and the service broadcasts Player
        // exception.
        stream.postaviStream(0, stream.url("/greska"));
        stream.posalji(stream.pusti(0));
        cekaj(() -> stream.poruke.contains("Player exception"));
    }

    @Test
    public void streamBezZvukaZaustavljaTajmerPosle10s() throws InterruptedException {
        stream.postaviStream(0, stream.url("/tiho"));
        stream.posalji(stream.pusti(0));
        // After 9 s only the start has come: headers arrived but no audio, so StanicaAktivna never
        // does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(Arrays.asList("StanicaStartovana"), stream.poruke);

        // The tenth second fires the no-audio timeout. Its stop report comes from the player's
        // thread, which is why cekaj is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cekaj(() -> stream.poruke.contains("StanicaZaustavljena"));
    }

    @Test
    public void prednjaNotifikacijaSePrikazujeMenjaISkriva() {
        ShadowService servis = shadowOf(stream.servis.get());
        // Shows the foreground notification with its default title and text.
        stream.posalji(new Intent(SvcNotif.ACT_show_NOTIF));
        assertEquals(37, servis.getLastForegroundNotificationId());
        assertEquals("Radio", servis.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ready..", servis.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        Intent tekst = new Intent(SvcNotif.ACT_TEXT).putExtra("TEXT1", "Artist").putExtra("TEXT2", "Station");
        stream.posalji(tekst);
        assertEquals("Artist", servis.getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Station", servis.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // After the hide, ACT_TEXT no longer brings the service back to the foreground.
        stream.posalji(new Intent(SvcNotif.ACT_hide_NOTIF));
        assertTrue(servis.isForegroundStopped());
        stream.posalji(tekst);
        assertTrue(servis.isForegroundStopped());
    }

    /** Robolectric's media player plays only the media that a test registers; its ring volume is 0. */
    private void alarmniZvuk() {
        stream.app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri zvono = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // MediaInfo(60000, 0) registers a 60 s sound with no preparation delay, so the ringtone
        // stays playing throughout the test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream.app, zvono), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void alarmBezInternetaPustaZvonoIDijalogGaGasi() {
        alarmniZvuk();
        stream.mreza(false);
        // pusten_iz_alarma marks an alarm start; offline, the ringtone starts and the dialog is
        // launched at once.
        stream.posalji(stream.pusti(0).putExtra("pusten_iz_alarma", 5));
        assertTrue(SvcNotif.ringtone.isPlaying());

        Intent dijalog = shadowOf(stream.app).getNextStartedActivity();
        assertEquals(DijalogAktivnost.class.getName(), dijalog.getComponent().getClassName());
        DijalogAktivnost aktivnost = Robolectric.buildActivity(DijalogAktivnost.class, dijalog).setup().get();
        ((ViewGroup) aktivnost.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(SvcNotif.ringtone.isPlaying());
        assertTrue(aktivnost.isFinishing());
    }

    @Test
    public void alarmSaZvukomSviraBezZvona() throws InterruptedException {
        alarmniZvuk();
        stream.postaviStream(0, stream.url("/radio"));
        stream.posalji(stream.pusti(0).putExtra("pusten_iz_alarma", 5));
        cekaj(() -> stream.poruke.contains("StanicaAktivna"));
        // 11 s is past the 10 s timeout; with audio flowing, no dialog opens and no further
        // message is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(stream.app).getNextStartedActivity());
        assertEquals(Arrays.asList("StanicaStartovana", "StanicaAktivna"), stream.poruke);
    }

    @Test
    public void alarmBezZvuka4sPustaZvonoBezTajmera() throws InterruptedException {
        alarmniZvuk();
        stream.postaviStream(0, stream.url("/tiho"));
        stream.posalji(stream.pusti(0).putExtra("pusten_iz_alarma", 5));
        // Four silent seconds are enough for an alarm start to ring and open the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(SvcNotif.ringtone.isPlaying());
        assertEquals(DijalogAktivnost.class.getName(), shadowOf(stream.app).getNextStartedActivity().getComponent().getClassName());

        // Seven more seconds, past 10 s in all, bring no StanicaZaustavljena: no timeout stops an
        // alarm start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(Arrays.asList("StanicaStartovana"), stream.poruke);
    }

    @Test
    public void pozivUtisavaRadioPaVracaJacinu() throws InterruptedException {
        AudioManager zvuk = stream.app.getSystemService(AudioManager.class);
        zvuk.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        sviraRadio();
        ShadowTelephonyManager telefon = shadowOf(stream.app.getSystemService(TelephonyManager.class));
        telefon.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call silences music at once, and ending the call doesn't restore it right
        // away.
        assertEquals(0, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));
        telefon.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        telefon.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));

        // After the call the volume climbs in steps off the main thread. One second of clock
        // leaves it below 3, and cekaj waits out the ramp in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(zvuk.getStreamVolume(AudioManager.STREAM_MUSIC) < 3); // the ramp leaves the main thread free
        cekaj(() -> zvuk.getStreamVolume(AudioManager.STREAM_MUSIC) == 3);

        // The next call; afterwards the stream can't rise above 2, so the ramp ends there.
        telefon.setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(zvuk).setStreamMaxVolume(2);
        telefon.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cekaj(() -> zvuk.getStreamVolume(AudioManager.STREAM_MUSIC) == 2);
        // Once the ramp has reached the cap it writes no more, so a 0 set afterwards stays at 0.
        Thread.sleep(1500);
        zvuk.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        Thread.sleep(1000);
        assertEquals(0, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pozivBezRadijaNeMenjaJacinu() {
        AudioManager zvuk = stream.app.getSystemService(AudioManager.class);
        zvuk.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ShadowTelephonyManager telefon = shadowOf(stream.app.getSystemService(TelephonyManager.class));
        telefon.setCallState(TelephonyManager.CALL_STATE_RINGING);
        telefon.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(3, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));
        telefon.setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
