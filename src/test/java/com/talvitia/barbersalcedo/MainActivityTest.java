/*
 * Checks MainActivity as a user meets it. The tests cover which menu entries appear on an
 * unregistered, registered or administration-unlocked device, the service launched at start, the
 * drawer, the external link and contact intents, and leaving. A change in prefs or in the unlock
 * count shows in the menu only after resumeMain, so each check of menu() follows a resume.
 */
package com.talvitia.barbersalcedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.Arrays;

/** The start screen, its menu and drawer, its links and the contact dialog. */
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheMenuForWhoTheUserIs() {
        MainActivity activity = startMain();
        // The action bar is hidden on this screen.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(Arrays.asList("Usuario", "Facebook", "Instagram", "YouTube", "Salir"), menu());
        // Launching the screen starts AppService; ReminderTest takes this same recorded intent to
        // run the service.
        assertEquals(AppService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        prefs.putBoolean("usuario_registrado", true);
        resumeMain();
        // Registration swaps Usuario for the booking entries and adds Productos.
        assertEquals(Arrays.asList("Reservar cita", "Mi cita", "Productos", "Facebook", "Instagram", "YouTube", "Salir"), menu());

        tap(activity, "Menú");
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout_main);
        // The drawer's slide advances only when computeScroll runs, which normally happens while
        // the view is drawn. Here each 50 ms step of the looper calls it by hand, and 20 steps
        // give one second of animation.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void tenLongPressesUnlockAdministrationFromTheNextResume() {
        startMain();
        // Nine long presses are not enough, even after a resume.
        longPressMenu(9);
        resumeMain();
        assertFalse(menu().contains("Administración"));
        // The tenth press unlocks administration, but the list changes only on the next resume.
        longPressMenu(1);
        assertFalse(menu().contains("Administración"));
        resumeMain();
        // Administración is appended as the last entry.
        assertEquals("Administración", menu().get(menu().size() - 1));
        // Another press keeps it
        longPressMenu(1);
        resumeMain();
        assertTrue(menu().contains("Administración"));
    }

    @Test
    public void linksOpenTheBrowserAndContactDialsOrMails() {
        prefs.putBoolean("usuario_registrado", true);
        MainActivity activity = startMain();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Drops the activities recorded so far, so each getNextStartedActivity below returns the
        // one just triggered.
        shadowApp.clearNextStartedActivities();
        String[][] links = {{"Facebook", "https://www.facebook.com/examplesalon/"},
                {"Productos", "https://www.facebook.com/pg/examplesalon/shop/"},
                {"Instagram", "https://www.instagram.com/examplesalon/"},
                {"YouTube", "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"}};
        // Each entry must open an ACTION_VIEW intent carrying exactly its address.
        for (String[] link : links) {
            choose(link[0]);
            Intent intent = shadowApp.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
        // Localización is reached with tap, not choose, so it is not one of the menu entries.
        tap(activity, "Localización");
        assertEquals("https://goo.gl/maps/EXAMPLE", shadowApp.getNextStartedActivity().getDataString());

        tap(activity, "Contactar");
        AlertDialog contact = dialog();
        assertEquals("Información de contacto", title(contact));
        // The positive button opens the dialer with the number filled in; ACTION_DIAL places no
        // call.
        press(contact, AlertDialog.BUTTON_POSITIVE);
        Intent dial = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:600000000", dial.getDataString());

        tap(activity, "Contactar");
        // The negative button mails through a chooser. The mail intent itself is wrapped as the
        // chooser's EXTRA_INTENT, and the address is the scheme-specific part of its data URI.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@salon.example", email.getData().getSchemeSpecificPart());

        choose("Salir");
        assertTrue(activity.isFinishing());
    }
}
