/*
 * Plays internet radio streams in a background service and tells the rest of the app what the
 * player is doing. Broadcast intents drive it: a play request looks up the station's stream URL in
 * the database and starts the player. The player then calls back here, and this class updates
 * public static fields, posts the notification and sends "tralalajko" broadcasts whose "some_msg"
 * extra names the new state. A phone-state listener mutes music during calls and raises the volume
 * step by step afterwards. A play request marked as coming from an alarm falls back to the
 * device's alarm ringtone when there is no network or no audio within 4 s.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.imt.kidsmusicandsongs.R;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Implements PlayerCallback so that the MultiPlayer, which is created with this service as its
 * callback, reports start, stop, errors, metadata and buffer progress to the methods below.
 */
public class SvcNotif extends Service
        implements PlayerCallback {

    public static final boolean DEBUG = false;

    /**
     * Within this class only PLAY (in playerStarted) and STOP (in playerStopped) are ever assigned
     * to playStatus.
     */
    enum PlayStatus {
        PLAY, STOP, PAUSE, PREPARING
    }

    /**
     * All ten action strings below are registered in onCreate. The receiver has branches only for
     * show, hide, text, alarm-notification, play-url and stop; the other actions match no branch
     * and are ignored.
     */
    public static final String ACT_hide_NOTIF = "com.imt.kidsmusicandsongs.hideNOTIFICATION";
    public static final String ACT_show_NOTIF = "com.imt.kidsmusicandsongs.showNOTIFICATION";
    public static final String ALARM_NO_STREAM = "com.imt.kidsmusicandsongs.ALARM_NO_STREAM";
    public static final String PODESI_DUGME = "com.imt.kidsmusicandsongs.PODESI_DUGME";
    public static final String TEST_STREAM = "com.imt.kidsmusicandsongs.TEST_STREAM";
    public static final String ACT_showALARM_NOTIF = "com.imt.kidsmusicandsongs.showALARMNOTIFICATION";
    public static final String ACT_TEXT = "com.imt.kidsmusicandsongs.showTEXT";
    public static final String ACT_PLAY_URL = "com.imt.kidsmusicandsongs.ACT_PLAY_URL";
    private static final String TAG = "MusicService";
    public static final String ACT_STOP_PLAYER = "com.imt.kidsmusicandsongs.ACT_STOP_PLAYER";
    public static final String setujIndikatorZaAlarm = "com.imt.kidsmusicandsongs.setujIndikatorZaAlarm";
    /**
     * The same id is used for startForeground, notify and cancel, so each of these replaces or
     * removes the one status-bar entry.
     */
    private static final int ID_NOTIFIKACIJE = 37;

    public static NotificationCompat.Builder mojBuilder;
    /**
     * Notification with the custom layout, built once in onCreate. playerMetadata writes its text
     * views and playerPCMFeedBuffer posts it. It is separate from the foreground notification that
     * updateNotification builds.
     */
    public Notification notifikacija;
    public int maksimalnaJacina;
    private MultiPlayer uniPlayer;
    /**
     * True only once the first PCM buffer has been fed after a start. playAsync, playerStopped and
     * playerException clear it. The call listener reads it to decide whether to restore volume,
     * and the alarm fallback reads it after 4 s. Volatile: the player's thread sets it.
     */
    public static volatile boolean mojaKontrolnaPromenljivaDaLiImaZvuka = false;
    /**
     * Null until the first playerStarted call, so DaLiSvira returns false before any stream has
     * started.
     */
    public static PlayStatus playStatus;
    /**
     * Holds the station id of the last play request; playerStopped and playerException set it back
     * to -1.
     */
    public static int idTrenutneStaniceIzServisa = -1;
    /**
     * Set on each play request and never cleared; playerPCMFeedBuffer uses it to look up the
     * station name shown in the notification.
     */
    public static int prethodnopustena = -1;
    /**
     * The text shown for the current stream: "-----" after any stop, otherwise the stream title,
     * the stream URL or the "untitled" string, in that order of preference.
     */
    public static String vrednostZaPrikaz = "-----";
    public static boolean playStatusAudio = false; // value for identify play audio feed
    private AudioManager AudioMojManager;
    /**
     * Starts as the music volume at creation. Ringing overwrites it with the level before muting,
     * and it becomes the target that postepenoPojacavaj ramps up to.
     */
    public int curVolume;

    private static timerKlasa tk;
    String ime_stanice;
    SvcNotif servis;
    private NotificationManager mNM;
    private Handler uiHandler;
    public TelephonyManager tm;
    public CallStateListener callStateListener;
    public static boolean svirao_pa_pozvan; // provera da li je nesto svirao pa ga neko pozvao
    public static boolean svirao_offhook;
    public static int curVolume_OFFHOOK=0; // provera koliko glasno je bilo u trenutku kada je nesto svirao, pa primio poziv

    private SharedPreferences mPreferences = null;

    public static Ringtone ringtone = null;

    /**
     * Static, but onCreate replaces it with a new empty 2 by 30 array each time the service is
     * created.
     */
    public static String[][] stationInfo;

    /**
     * Set true after startForeground in updateNotification; set false by hideNotification and
     * onDestroy.
     */
    public static boolean showing = false;

    private Context mContext; // glavni kontext servisa!

    private Notification mNotification = null;

    private boolean timerStop = false;

    /**
     * Metadata from the current stream. PlayStart empties all three, and playerMetadata fills them
     * as keys arrive.
     */
    String stream_title = "";
    String stream_url = "";
    String stream_zanr = "";
    public String lastUrl = "";
    /**
     * True only for a play request whose "pusten_iz_alarma" extra equals 5. It skips the timer and
     * switches the offline and silent-stream cases to the local alarm ringtone.
     */
    public boolean prekoAlarma = false;


    /**
     * Set-up order: audio levels, base notification, player, broadcast receiver, call listener,
     * then the ICY URL handler that stream URLs may need. onDestroy undoes the receiver, the
     * listener and the notification.
     */
    @Override
    public void onCreate() {


        AudioMojManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        curVolume = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maksimalnaJacina = AudioMojManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i("poziv", "Maksimalna jacina zvuka-->" + Integer.toString(maksimalnaJacina));

        servis = this;
        ime_stanice = getResources().getString(R.string.app_name);

        tk = new timerKlasa(servis);


        this.mNM = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The base notification starts with empty text; the content intent and the custom layout
        // are attached to the built object below.
        mojBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_notif);

        notifikacija = mojBuilder.build();
        Intent notificationIntent = new Intent(getApplicationContext(), Glavna.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code and
        // creates a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notifikacija.contentIntent = contentIntent;
        // KOD ZA RAD SA CUSTOM layout
        RemoteViews contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notifikacija_za_radio);
        notifikacija.contentView = contentView;


        mojaKontrolnaPromenljivaDaLiImaZvuka = false;
        if (uniPlayer == null) {
            uniPlayer = new MultiPlayer(this, 1000, 500);
        }
        Log.i(TAG, "++OnCreate++");
        mContext = getApplicationContext();
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Assigned through this although the field is static, so every instance shares the new
        // array.
        this.stationInfo = new String[2][30];

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACT_hide_NOTIF);
        filter.addAction(ACT_show_NOTIF);
        filter.addAction(ACT_TEXT);
        filter.addAction(ACT_showALARM_NOTIF);
        filter.addAction(ACT_PLAY_URL);
        filter.addAction(ACT_STOP_PLAYER);
        filter.addAction(ALARM_NO_STREAM);
        filter.addAction(TEST_STREAM);
        filter.addAction(PODESI_DUGME);
        filter.addAction(setujIndikatorZaAlarm);
        // Delivers every registered action to receiver on the main thread until onDestroy
        // unregisters it.
        registerReceiver(receiver, filter);

        //KOD ZA PRESRETANJE POZIVA
        callStateListener = new CallStateListener();
        tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Delivers call state changes to callStateListener; onDestroy switches this off with
        // LISTEN_NONE.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        try {
            // Java lets the factory be set only once per JVM, and a second call throws an Error,
            // which is why Throwable is caught. Returning null for protocols other than "icy"
            // leaves their default handlers in place.
            URL.setURLStreamHandlerFactory( new URLStreamHandlerFactory() {

                @Override
                public URLStreamHandler createURLStreamHandler( String protocol ) {
                    Log.d( "oncreate", "Asking for stream handler for protocol: '" + protocol + "'" );
                    if ( "icy".equals( protocol ) ) return new IcyURLStreamHandler();
                    return null;
                }
            });
        }
        catch ( Throwable t ) {
            Log.w( "oncreate", "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t );
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Stops the player last, after the receiver and the call listener are detached, so that no new
     * play request or volume change can arrive during teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        showing = false;
        mNM.cancel(ID_NOTIFIKACIJE);
        this.unregisterReceiver(receiver);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        zaustaviPlayer();
    }

    /**
     * The three arguments are not used. Creating mNotification is what enables updateNotification,
     * which then shows the app name with "Ready..".
     */
    public void showNotification(String artist, String title, String station) {
        Log.i("svcNOTIF", "SowNotif");

        CharSequence text = getText(R.string.app_name);
        Log.i("svcNOTIFALARM", "SowNotif");
        mNotification = new Notification(R.drawable.ic_notif, text,
                System.currentTimeMillis());

        // pozovi updateNotification

        updateNotification();


    }

    /**
     * Once mNotification is null, later ACT_TEXT updates are dropped until showNotification runs
     * again.
     */
    public void hideNotification() {

        stopForeground(true);
        this.showing = false;
        mNotification = null;
        Log.i("Svc-rec", "Mnotif=null");

    }



    public void updateNotification() {

        updateNotification(getResources().getString(R.string.app_name), "", "Ready..");

    }

    /**
     * Does nothing unless showNotification has run since the last hideNotification. Each call
     * builds a fresh notification and re-posts it as the foreground notification.
     */
    public void updateNotification(String artist, String title, String station) {
        if (mNotification != null) {
            Notification n;

            Intent notificationIntent = new Intent(getApplicationContext(), Glavna.class);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pendinglIntent = null;
            // Reuses the content intent stored on mNotification when there is one; otherwise it
            // builds an intent that opens Glavna.
            if (mNotification.contentIntent == null)
                pendinglIntent = PendingIntent.getActivity(mContext, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT);
            else
                pendinglIntent = mNotification.contentIntent;


            // Example: station "Radio 1" with title "Jazz" gives "Radio 1 - Jazz", and an empty
            // title gives "Radio 1". ACT_TEXT always passes an empty title.
            String myCustomText = station + (title.length() > 0 ? " - " + title : "");

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentIntent(pendinglIntent).setSmallIcon(R.drawable.ic_launcher).setContentTitle(artist)
                    .setTicker(artist)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .addAction(R.drawable.stop, "Stop", pendinglIntent)
                    .setContentText(myCustomText);
            n = mBuilder.build();

            // Calling this again with the same id replaces the shown notification rather than
            // adding a second one.
            startForeground(ID_NOTIFIKACIJE, n);

            this.showing = true;
            Log.e("notif", artist + station);
        }
    }

    /**
     * Lets clients bound in the same process call methods on this service instance directly.
     */
    public class LocalBinder extends Binder {
        SvcNotif getService() {
            return SvcNotif.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();


    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            Log.i("Svc-rec IZ SERVISA", action);
            if (action.equals(ACT_show_NOTIF)) {
                showNotification("", "", "");
            } else if (action.equals(ACT_hide_NOTIF)) {
                hideNotification();
                return;
            } else if (action.equals(ACT_TEXT)) {
                String artist = intent.getStringExtra("TEXT1");
                String title = "";
                String station = intent.getStringExtra("TEXT2");
                updateNotification(artist, title, station);
            } else if (action.equals(ACT_showALARM_NOTIF)) {
                int idStaniceAlarma = intent.getIntExtra("BrZvuka", -1);
            } else if (action.equals(ACT_PLAY_URL)) {
                // A missing extra gives id 0, which is then looked up like any other id.
                int id = intent.getIntExtra("idStaniceZaPlay", 0); // dohvata id!
                prekoAlarma = false;
                int pusten_iz_alarma = intent.getIntExtra("pusten_iz_alarma", 0);
                if (pusten_iz_alarma == 5) {
                    prekoAlarma = true; // setuj promenljivu da se poziva bip
                    Log.i("testiranje", "----------> Pozvan preko alarma play");
                }


                // dohvati bazu i stream id-a i pusti ga
                DatabaseRadioStanica dbrs = new DatabaseRadioStanica(getApplicationContext());
                // An empty stream URL skips playback entirely, but the two station id fields below
                // are still set.
                String tUrl = dbrs.vratiStanicuSaId_ijem(id).STREAM;
                dbrs.close();

                SvcNotif.prethodnopustena = id;


                SvcNotif.idTrenutneStaniceIzServisa = id;


                Log.i("provera_servisa", "----------------------->pozvao servis");
                if (!"".equals(tUrl)) {
                    try {
                        // Online: start streaming. Offline from an alarm: ring locally at once.
                        // Offline from the user: show a toast, stop the player, and after 500 ms
                        // broadcast that the station stopped.
                        if (isOnline()) {
                            PlayStart(tUrl);

                        } else {
                            if (prekoAlarma) {
                                PlayALarmLocal();
                                prekoAlarma = false;
                            } else {
                                Handler hn = new Handler();
                                hn.postDelayed(new Runnable() {
                                    public void run() {
                                        posaljiBroadcast();
                                    }

                                }, 500);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.nema_interneta), Toast.LENGTH_SHORT).show();

                                zaustaviPlayer();
                            }
                        }

                        // Recorded even when offline, as long as the URL is not empty and nothing
                        // above threw.
                        lastUrl = tUrl;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (action.equals(ACT_STOP_PLAYER)) {
                zaustaviPlayer();

            }
        }
    };

    /**
     * Uses the default alarm sound, falling back to the notification sound and then the ringtone.
     * Any ringtone already playing is stopped first, so only one plays at a time.
     */
    private void PlayALarmLocal() {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            // alert is null, using notification
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                // alert is null, using ringtone
                alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        if (ringtone != null) {
            ringtone.stop();
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), alert);
        if (ringtone != null) {
            ringtone.play();
            Intent intent = new Intent(getApplicationContext(), DijalogAktivnost.class);
            // A new task is needed because the activity is started from a service context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Callers must set prekoAlarma before calling, because it decides both the timer and the 4 s
     * fallback below.
     */
    private void PlayStart(String tUrl) {

        timerStop = false;

        zaustaviPlayer();


        // Polls once a second until the sound flag is false, which playerStopped or
        // playerException sets after the stop. If the flag is already false, it goes on at once;
        // an interrupt returns without starting the stream.
        while (true) { // ceka da se zaustavi player

            if (!mojaKontrolnaPromenljivaDaLiImaZvuka) {
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            Log.i("poruka", "--------------------------->zaglavljuje");
        }
        if (uniPlayer == null) {
            uniPlayer = new MultiPlayer(this, 1000, 500);
        }


        // Emptied so that the previous station's title or URL is not shown for the new stream.
        stream_title = stream_url = stream_zanr = "";
        uniPlayer.playAsync(tUrl);
        // Cleared after playAsync so that the 4 s alarm check only counts buffers from this new
        // stream.
        mojaKontrolnaPromenljivaDaLiImaZvuka = false;


        // The "tralalajko" broadcast is how the UI learns the state: StanicaStartovana here, then
        // StanicaAktivna, StanicaZaustavljena or "Player exception".
        Intent i = new Intent("tralalajko").putExtra("some_msg", "StanicaStartovana");
        Log.i("poruka", "Iz servisa------------->stanica je startovana");

        try {
            if (!prekoAlarma) { // preko alarma se timer ne pokrece
                tk.pokreniTimer(10);
            }
            servis.sendBroadcast(i);
        } catch (Exception e) {
        }

        // Example: if the first PCM buffer arrives at 2 s, the flag is true at 4 s and nothing
        // rings. If it arrives at 6 s, the ringtone starts at 4 s, and the stream is not stopped.
        if (prekoAlarma) { // da li je pusten iz alarma ?
            Handler hn = new Handler();
            hn.postDelayed(new Runnable() {
                public void run() {

                    if (!mojaKontrolnaPromenljivaDaLiImaZvuka) {
                        Log.i("testiranje", "---------->Poziva play alarm local");
                        PlayALarmLocal();
                        prekoAlarma = false;
                    }


                }

            }, 4000);
        }


    }

    @Override
    public void playerStarted() {
        Log.e("PLAYER", "started");
        playStatus = PlayStatus.PLAY;
    }

    /**
     * Resets every playback field to its idle value and removes the notification, then broadcasts
     * StanicaZaustavljena, which the PlayStart wait loop also depends on.
     */
    @Override
    public void playerStopped(int perf) {
        tk.ugasiTimer();
        trebaPrikazati = false;
        skloniNotifikaciju();
        Log.i("testiranje", "prosao je ovde---------> zove ugasiNotifikaciju");
        Log.i("poruka", "iz callback-a salje da je zaustavljen");
        Log.e("PLAYER", "stopped");
        playStatus = PlayStatus.STOP;

        idTrenutneStaniceIzServisa = -1;
        mojaKontrolnaPromenljivaDaLiImaZvuka = false;
        playStatusAudio = false;
        vrednostZaPrikaz = "-----";
        Intent i2 = new Intent("tralalajko").putExtra("some_msg", "StanicaZaustavljena");
        sendBroadcast(i2);
        Log.i("poruka", "poruka je poslata da je player zaustavljen");

    }

    /**
     * Clears the same state as playerStopped except playStatus and playStatusAudio, and broadcasts
     * "Player exception" instead.
     */
    @Override
    public void playerException(Throwable throwable) {
        vrednostZaPrikaz = "-----";
        Intent i = new Intent("tralalajko").putExtra("some_msg", "Player exception");
        sendBroadcast(i);

        idTrenutneStaniceIzServisa = -1;
        mojaKontrolnaPromenljivaDaLiImaZvuka = false;
        tk.ugasiTimer();
        trebaPrikazati = false;
        skloniNotifikaciju();
        Log.i("poruka", "poruka je poslata da je player bacio izuzetak");

    }

    /**
     * Set when new metadata has been written into the notification views. The next PCM buffer
     * posts the notification and clears this flag, so each metadata change is posted at most once.
     */
    public boolean trebaPrikazati = false;

    @Override
    public void playerMetadata(String key, String value) {
        // Each field keeps its value until new metadata for it arrives; PlayStart empties them.
        if ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key)) {
            stream_title = value;

        } else if ("StreamUrl".equals(key) || "icy-url".equals(key)) {
            stream_url = value;

        } else if ("icy-genre".equals(key)) {
            stream_zanr = value;

        } else {
            Log.i("informacije", "nema informacija");
        }


        // Example: an empty title with stream URL "abc" shows "abc"; when both are empty, the
        // untitled string is shown.
        if (!stream_title.equals(""))
            vrednostZaPrikaz = stream_title;
        else if (!stream_url.equals(""))
            vrednostZaPrikaz = stream_url;
        else
            vrednostZaPrikaz = getResources().getString(R.string.untitled);

        notifikacija.contentView.setTextViewText(R.id.info_stanice, vrednostZaPrikaz);
        notifikacija.contentView.setTextViewText(R.id.ime_stanice, ime_stanice);

        trebaPrikazati = true;

    }

    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack) {

    }

    /**
     * The first buffer after a start sets the sound flag and sends StanicaAktivna once; later
     * buffers only refresh playStatusAudio.
     */
    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        playStatusAudio = isPlaying;
        Log.i("provera", "playerPCMFeedBuffer");
        if (!mojaKontrolnaPromenljivaDaLiImaZvuka) {
            Log.i("poruka", "poruka je poslata da je player pusten");
            Intent i2 = new Intent("tralalajko").putExtra("some_msg", "StanicaAktivna");
            tk.ugasiTimer();
            sendBroadcast(i2);
        }
        mojaKontrolnaPromenljivaDaLiImaZvuka = true;

        if (trebaPrikazati) {
            trebaPrikazati = false;
            // namesti ime stanice da je urednu serivsu i glavnoj aktivnosti
            DatabaseRadioStanica dbrs = new DatabaseRadioStanica(getApplicationContext());
            ime_stanice = dbrs.vratiStanicuSaId_ijem(SvcNotif.prethodnopustena).IME;
            dbrs.close();

            notifikacija.tickerText = getResources().getString(R.string.app_name);
            notifikacija.contentView.setTextViewText(R.id.ime_stanice, ime_stanice);
            Log.i("testiranje", "updateuje tekst");
            mNM.notify(ID_NOTIFIKACIJE, notifikacija);

            // posalji broadcast, da se azurira tekst
            Intent br_intent = new Intent();
            br_intent.putExtra("stream_title", stream_title);
            br_intent.putExtra("stream_url", stream_url);
            br_intent.putExtra("stream_zanr", stream_zanr);
            br_intent.setAction("informacije_o_streamu");
            // Sends the raw title, URL and genre with the "informacije_o_streamu" action so that
            // the UI can show them.
            mContext.sendBroadcast(br_intent);

            Log.i("testiranje", "prosao je ovde---------> zove prikaziNotifikaciju");
        }

    }

    /**
     * True only after playerStarted and before playerStopped; it stays false while playStatus is
     * null.
     */
    public static boolean DaLiSvira() {
        return (SvcNotif.playStatus == PlayStatus.PLAY);

    }

    public static PlayStatus vratiPlayStatus() {
        return SvcNotif.playStatus;
    }

    public static boolean vratiPlayStatusAudio() {
        return SvcNotif.playStatusAudio;
    }

    /**
     * Only the display text is reset here; the rest of the playback state is reset when the player
     * calls playerStopped. Exceptions from stop are ignored.
     */
    public void zaustaviPlayer() {
        vrednostZaPrikaz = "-----";
        try {
            uniPlayer.stop();
            Log.i("rekurzija", "rekurzija");
        } catch (Exception e) {

        }
        Log.i("poruka", "iz callback-a salje da je zaustavljen");
    }

    /**
     * Returns true if any network of type WIFI or MOBILE is both connected and available; networks
     * of other types never count.
     */
    public boolean isOnline() {
        boolean connected = false;
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if ((ni.getTypeName().equalsIgnoreCase("WIFI") || ni.getTypeName().equalsIgnoreCase("MOBILE")))
                    if (ni.isConnected() && ni.isAvailable())
                        connected = true;
            }
            return connected;
        }
        return connected;
    }

    /**
     * Makes the UI show the stopped state without a player callback; the offline path in the
     * receiver calls it 500 ms after the toast.
     */
    public void posaljiBroadcast() {
        vrednostZaPrikaz = "-----";
        Intent i = new Intent("tralalajko").putExtra("some_msg", "StanicaZaustavljena");
        sendBroadcast(i);
        trebaPrikazati = false;
        Log.i("poruka", "poruka je poslata da je player zaustavljen");
        tk.ugasiTimer();
    }

    public void PosaljiPocetniBroadcast() {

    }

    /**
     * Ignores any exception from cancel, so it can be called when nothing is shown.
     */
    public void skloniNotifikaciju() {
        try {
            mNM.cancel(ID_NOTIFIKACIJE);
        } catch (Exception e) {
        }
    }


    /**
     * Example: music at 9, phone rings, so curVolume becomes 9 and the volume drops to 0.
     * Answering makes the phone go off-hook, which saves 0 into curVolume_OFFHOOK. On hanging up,
     * the ramp target is the larger value, 9.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //outgoing
                    Log.e("MPR", "Its OffHook");
                    Log.e("MPR", "DaLiImaZvuka" + mojaKontrolnaPromenljivaDaLiImaZvuka);
                    if (mojaKontrolnaPromenljivaDaLiImaZvuka) {
                        svirao_offhook = true;
                    } else {
                        svirao_offhook = false;
                        break; // nothing plays: the volume stays as it is
                    }

                    //mute
                    try {
                        // Saved to its own field so that an answered call, already muted while
                        // ringing, does not overwrite the level stored in curVolume.
                        curVolume_OFFHOOK = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        Log.i("poziv", "mutira");

                    } catch (Exception e) {

                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    //incoming, application paused ringer
                    Log.e("MPR", "DaLiImaZvuka" + SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka);
                    if (mojaKontrolnaPromenljivaDaLiImaZvuka) {
                        svirao_pa_pozvan = true;

                    } else {
                        svirao_pa_pozvan = false;
                        break; // nothing plays: the volume stays as it is
                    }
                    //mute
                    try {
                        curVolume = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        Log.i("poziv", "mutira");
                    } catch (Exception e) {

                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e("MPR", "Its Idle, da li je svirao poziv:offhook:" + svirao_offhook + ":" + svirao_offhook);
                    // Volume is restored only if audio was flowing at ringing or off-hook;
                    // otherwise it was never muted.
                    if ((svirao_pa_pozvan == true) || (svirao_offhook == true)) {
                        Log.e("POJACAVAJ!!!!!!!!!", "idStanice" + prethodnopustena);

                        // Waits 1 s after the call ends, then ramps on its own thread, as the ramp
                        // sleeps between steps.
                        Handler hn = new Handler();
                        // Both flags stay set after the call, so every later idle state for the
                        // rest of the service's life starts another ramp.
                        hn.postDelayed(new Runnable() {
                            public void run() {
                                new Thread(new Runnable() {
                                    public void run() {
                                        postepenoPojacavaj();
                                    }
                                }).start();

                            }

                        }, 1000);
                        Log.i("poziv", "un_mutira");
                    }
                    break;

            }

        }

    }

    /**
     * Raises the music volume by 1 every 500 ms up to the larger of the ringing and off-hook
     * levels. Example: from 0 to 9, this takes nine steps, about 4.5 s. Nothing happens if the
     * current volume is already at or above the target.
     */
    public void postepenoPojacavaj() {

        int stepUp = 1;
        int trenutnaVrednostZvuka = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        Log.e("trenutnaVrednostZvuka", "" + trenutnaVrednostZvuka);
        Log.e("curVolume", "" + curVolume);

        if (curVolume_OFFHOOK > curVolume) {
            curVolume = curVolume_OFFHOOK;
        }


        while (trenutnaVrednostZvuka < curVolume) {

            try {
                int prethodnaVrednostZvuka = trenutnaVrednostZvuka;
                AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, trenutnaVrednostZvuka + stepUp, 0);
                Thread.sleep(500);
                trenutnaVrednostZvuka = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Ends when the level did not rise: the device refused the step, or a new call
                // muted the stream meanwhile.
                if (trenutnaVrednostZvuka <= prethodnaVrednostZvuka) {
                    break;
                }
                Log.i("poziv", "pojacava zvuk na: " + Integer.toString(trenutnaVrednostZvuka));

            } catch (Exception e) {
                // On any failure it skips the remaining steps and sets the target volume directly.
                AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                break;

            }

        }

    }
}
