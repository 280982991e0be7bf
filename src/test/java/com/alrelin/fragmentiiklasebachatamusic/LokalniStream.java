/*
 * A JUnit rule for the service tests. Before each test it starts an HTTP server on a free port,
 * registers a receiver for the service's two broadcast actions, marks Wi-Fi as connected and
 * creates SvcNotif; afterwards it undoes all of that. Tests point a station at a server path with
 * postaviStream, send intents with posalji and pusti, and poll results with cekaj while the main
 * looper runs.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The tests' own ICY streams on 127.0.0.1, SvcNotif created as Android creates it, and what it
 * broadcasts: "/radio" sends audio with icy headers and a StreamTitle block, "/tiho" only headers,
 * "/greska" an error.
 */
class LokalniStream extends ExternalResource {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every some_msg text of a tralalajko broadcast, in order of arrival; tests clear it to count
     * afresh.
     */
    final List<String> poruke = new CopyOnWriteArrayList<>();
    /**
     * Only the latest informacije_o_streamu intent is kept, each one replacing the one before.
     */
    volatile Intent informacije;
    ServiceController<SvcNotif> servis;
    private HttpServer server;
    /**
     * Stays at 1 until after(). /tiho blocks on it and /radio writes only while it is 1, so both
     * handlers end once the test does.
     */
    private final CountDownLatch kraj = new CountDownLatch(1);
    private final BroadcastReceiver prijemnik = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("tralalajko".equals(intent.getAction())) poruke.add(intent.getStringExtra("some_msg"));
            else informacije = intent;
        }
    };

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio", this::radio);
        server.createContext("/tiho", ex -> {
            // Length 0 starts a chunked body that never gets data: the client receives headers and
            // then silence, for up to 30 s.
            ex.sendResponseHeaders(200, 0);
            try {
                kraj.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
        server.createContext("/greska", ex -> {
            // A length of -1 sends the 500 status with no body at all.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        // A cached pool lets a /tiho handler stay blocked while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter("tralalajko");
        filter.addAction("informacije_o_streamu");
        app.registerReceiver(prijemnik, filter);
        // Each test starts online; mreza(false) takes it offline.
        mreza(true);
        // Only create() runs here; no start command is delivered to the service.
        servis = Robolectric.buildService(SvcNotif.class).create();
    }

    @Override
    protected void after() {
        servis.destroy();
        // kraj drops before stop(0), so a blocked /tiho handler returns instead of waiting out its
        // 30 s.
        kraj.countDown();
        server.stop(0);
        app.unregisterReceiver(prijemnik);
    }

    private void radio(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().add("icy-name", "Test FM");
        ex.getResponseHeaders().add("icy-genre", "Jazz");
        ex.getResponseHeaders().add("icy-url", "http://test.example");
        // With metaint 16, every 16 audio bytes are followed by one length byte and then that many
        // 16-byte metadata blocks.
        ex.getResponseHeaders().add("icy-metaint", "16");
        ex.sendResponseHeaders(200, 0);
        byte[] meta = new byte[64];
        byte[] tekst = "StreamTitle='Song A';StreamUrl='http://song.example';".getBytes("UTF-8");
        System.arraycopy(tekst, 0, meta, 0, tekst.length);
        try (OutputStream out = ex.getResponseBody()) {
            // At most 600 rounds of 50 ms, about 30 s, or fewer if kraj drops first.
            for (int i = 0; i < 600 && kraj.getCount() > 0; i++) {
                out.write(new byte[16]);
                // Length byte 64 / 16 = 4, followed by the 64 metadata bytes, zero-padded after
                // the StreamTitle text.
                out.write(meta.length / 16);
                out.write(meta);
                out.flush();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the player hung up
        }
    }

    String url(String putanja) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + putanja;
    }

    void postaviStream(int id, String stream) {
        DatabaseRadioStanica db = new DatabaseRadioStanica(app);
        // Changes a row that onCreate wrote; an id without a row changes nothing.
        db.getWritableDatabase().execSQL("UPDATE stanice SET STREAM = ? WHERE _id = ?", new Object[]{stream, id});
        db.close();
    }

    /** Robolectric's networks have no type names: WIFI connected or not, MOBILE not. */
    void mreza(boolean povezana) {
        String[] imena = {"MOBILE", "WIFI"};
        // TYPE_MOBILE is 0 and TYPE_WIFI is 1, so tip also indexes imena.
        for (int tip = ConnectivityManager.TYPE_MOBILE; tip <= ConnectivityManager.TYPE_WIFI; tip++) {
            boolean vezana = povezana && tip == ConnectivityManager.TYPE_WIFI;
            NetworkInfo mreza = ShadowNetworkInfo.newInstance(vezana ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, tip, 0, true, vezana);
            // mTypeName is the private NetworkInfo field behind getTypeName.
            ReflectionHelpers.setField(mreza, "mTypeName", imena[tip]);
            shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(tip, mreza);
        }
    }

    void posalji(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast, and all the work it posts at once, before
        // posalji returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent pusti(int id) {
        return new Intent(SvcNotif.ACT_PLAY_URL).putExtra("idStaniceZaPlay", id);
    }

    /** Runs the main looper until the condition holds, for 10 s at the most. */
    static void cekaj(BooleanSupplier uslov) throws InterruptedException {
        // 200 rounds of 50 ms make up the 10 s. The looper is idled every round, so work posted
        // from the player's thread gets run.
        for (int i = 0; i < 200 && !uslov.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The final check makes a timeout fail the test rather than pass silently.
        assertTrue(uslov.getAsBoolean());
    }
}
