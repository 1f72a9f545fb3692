/*
 * Runs MainActivity through Robolectric's create, start and resume path, then prints what the
 * start screen shows: each menu entry's title and subtitle, the announcement dialog if one is
 * showing, and the latest toast. It asserts nothing, and it uses AppTest's static helpers without
 * extending AppTest.
 */
package com.talvitia.barbersalcedo;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.talvitia.barbersalcedo.util.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric: MainActivity built through the real classes, set going,
 * and what its start screen shows printed. Run it as README.md says, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() {
        AppTest.countTasks();
        // setup carries the activity through create, start and resume, so the start screen is
        // built as it is on a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.settle();
        System.out.println("== " + main.getString(R.string.app_name) + ": the menu ==");
        ListView menu = (ListView) main.findViewById(R.id.lista_menu_opciones);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            System.out.println("  " + item.getTitle() + " - " + item.getSubtitle());
        }
        AlertDialog announcement = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog was shown, and it can also give one already
        // dismissed, so both cases are checked.
        if (announcement != null && announcement.isShowing()) {
            System.out.println("== Announcement: " + AppTest.title(announcement) + " ==\n  " + AppTest.message(announcement));
        }
        // Null when no toast was shown.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
