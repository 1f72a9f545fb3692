/*
 * Base for the app's Robolectric tests. Each test gets a fresh SalonServer with admin credentials,
 * whose address is published in the url_base system property. The app's AsyncTasks still run on
 * the real thread pool but are counted. settle() waits until that count is zero and the main
 * looper has drained, and every helper that simulates a tap calls it before returning. Other
 * helpers find, type into, tap and pick views, and read dialogs and toasts from Robolectric
 * shadows. post talks to the server directly, without the UI, for setup and checks.
 */
package com.talvitia.barbersalcedo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvitia.barbersalcedo.util.MenuItem;
import com.talvitia.barbersalcedo.util.PostRequest;
import com.talvitia.barbersalcedo.util.Preferences;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import server.SalonServer;

/** Runs the app under Robolectric against the server stand-in, started on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected SalonServer server;
    protected Preferences prefs;

    /** The app's AsyncTasks still running: they go through the thread pool as ever, counted. */
    private static final AtomicInteger running = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // The executor is overridden before anything can start a task, so no task escapes the
        // count.
        countTasks();
        server = new SalonServer(0, "admin", "secreto");
        // The trailing slash lets script names be appended directly.
        System.setProperty("url_base", "http://127.0.0.1:" + server.getPort() + "/");
        prefs = new Preferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The count goes up before the task is handed to the pool, so settle never sees zero between
     * submit and start. The finally block lowers it even when a task throws, so settle does not
     * wait for the full timeout.
     */
    static void countTasks() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits until the app's AsyncTasks are done and the main looper has nothing left to run. */
    protected static void settle() {
        // Gives up after 400 rounds of 25 ms, about ten seconds. Each round first runs the main
        // thread's queued work, which may start new tasks, and only then checks both conditions.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /**
     * Set by startMain; resumeMain, menu, choose and login need it.
     */
    protected ActivityController<MainActivity> main;

    protected MainActivity startMain() {
        // setup takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main.get();
    }

    /** The start screen again, as when the user comes back to it. */
    protected void resumeMain() {
        // Pausing and resuming runs MainActivity's onResume again, as a return to the screen
        // would.
        main.pause().resume();
        settle();
    }

    protected List<String> menu() {
        ListView list = (ListView) main.get().findViewById(R.id.lista_menu_opciones);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps the start screen's menu entry with that title. */
    protected void choose(String title) {
        ListView list = (ListView) main.get().findViewById(R.id.lista_menu_opciones);
        // The title must be in the menu: indexOf gives -1 otherwise, and no check is made here.
        int position = menu().indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        settle();
    }

    protected void longPressMenu(int times) {
        ListView list = (ListView) main.get().findViewById(R.id.lista_menu_opciones);
        for (int i = 0; i < times; i++) {
            // Calls the long-click listener directly with a null view at position 0. login relies
            // on ten of these followed by a resume for the entry to appear.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        }
    }

    /** Unlocks Administración, if need be, and logs in through its dialog. */
    protected void login(String user, String password) {
        if (!menu().contains("Administración")) {
            longPressMenu(10);
            resumeMain();
        }
        choose("Administración");
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.EditText_usuario)).setText(user);
        ((EditText) login.findViewById(R.id.EditText_password)).setText(password);
        // The result of the login (menu or toast) is ready once press has settled.
        press(login, AlertDialog.BUTTON_POSITIVE);
    }

    /** The activity that the app started last, created and set going. */
    protected static <T extends Activity> T started(Class<T> type) {
        // Reading the intent removes it from Robolectric's queue of started activities, and the
        // assertion fails if another activity was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch the activity itself, so it is built here from that intent
        // and taken through setup.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Taps the view showing that text (or described so) in the activity, as the user would. */
    protected static void tap(Activity activity, String text) {
        // Fails with a null pointer if no view matches the text.
        View view = find(activity.getWindow().getDecorView(), text);
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        // A depth-first search where the first match wins. Content descriptions count as well as
        // TextView text, so views without text can still be found.
        if (text.equals(String.valueOf(view.getContentDescription()))
                || (view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Sets the text directly, with no key events.
     */
    protected static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** Sends a script straight to the stand-in, to set up or read back its state. */
    protected static JSONObject post(String script, String... keyValues) throws Exception {
        PostRequest request = new PostRequest(RuntimeEnvironment.getApplication(), script);
        // Arguments are taken as key-value pairs, so an odd count fails on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            request.putParam(keyValues[i], keyValues[i + 1]);
        }
        request.send();
        String response = request.getResponse();
        // Responses that do not start with "{" are wrapped under the key "html", so callers can
        // always get a JSONObject.
        return response.startsWith("{") ? new JSONObject(response) : new JSONObject().put("html", response);
    }

    protected static AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks entry `position` of a dialog's list, as a tap would. */
    protected static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The item id passed is the position itself.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    protected static void press(AlertDialog dialog, int which) {
        // Presses the button and settles, so the task it starts and its result are finished before
        // the next line.
        dialog.getButton(which).performClick();
        settle();
    }
}
