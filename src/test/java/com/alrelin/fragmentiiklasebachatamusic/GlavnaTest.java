/*
 * Launches Glavna under Robolectric and checks that it asked for SvcNotif. It then creates and
 * starts the service from that same intent, and checks that the binder from onBind hands back this
 * very instance.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GlavnaTest {

    @Test
    public void pokretanjeOtvaraGlavnuKojaPokreceServis() {
        Robolectric.buildActivity(Glavna.class).setup();

        // Robolectric only records the start request and doesn't create the service, which is why
        // the test builds it from the recorded intent.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SvcNotif.class.getName(), start.getComponent().getClassName());
        ServiceController<SvcNotif> servis = Robolectric.buildService(SvcNotif.class, start).create().startCommand(0, 1);
        assertSame(servis.get(), ((SvcNotif.LocalBinder) servis.get().onBind(start)).getService());
        // Destroying the service ends whatever it started during the test.
        servis.destroy();
    }
}
