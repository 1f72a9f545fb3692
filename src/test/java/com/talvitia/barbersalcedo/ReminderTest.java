/*
 * Follows a booking reminder from start to display. Prefs hold a booking, the start screen
 * launches AppService, and the test runs that service itself so it schedules an AlarmManager
 * alarm. It then fires AppReceiver with the alarm's saved intent and reads the posted notification
 * through Robolectric's shadows. The receiver clears the booked date, so the reminder appears only
 * once.
 */
package com.talvitia.barbersalcedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;

/** The reminder that AppService schedules and AppReceiver posts. */
public class ReminderTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void alarmAtMidnightOfTheBookedDateThenNotificationOnce() {
        prefs.putString("codigo_reserva", "12345678");
        prefs.putString("fecha_reserva", "2027-01-04");
        prefs.putString("hora_reserva", "10:30");
        startMain();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records started services but does not run them, so AppService is built and
        // started here from the recorded intent.
        Robolectric.buildService(AppService.class, service).create().startCommand(0, 1);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time is read in the default time zone; %tF %<tR prints the date and the
        // hour:minute of the same Calendar, showing the alarm fires at the start of the booked
        // day, not at the booked 10:30.
        assertEquals("2027-01-04 00:00", String.format("%tF %<tR", when));
        assertEquals(AppReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Delivers the alarm's own intent instead of waiting for AlarmManager to fire it.
        new AppReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Cita reservada para las 10:30", shadowOf(notification).getContentText().toString());
        // Posting the notification clears fecha_reserva, which is what stops a repeat.
        assertEquals("", prefs.getString("fecha_reserva", ""));

        // The date is forgotten: a second alarm posts nothing more
        new AppReceiver().onReceive(app, new Intent());
        assertEquals(1, notifications().size());
    }

    @Test
    public void noReminderWithoutABookedDateOrCode() {
        // With no code in prefs, nothing is scheduled.
        new AppReceiver().scheduleReminder(app);
        assertNull(alarms().getNextScheduledAlarm());

        prefs.putString("fecha_reserva", "2027-01-04");
        // A date alone, without a code, posts nothing either.
        new AppReceiver().onReceive(app, new Intent());
        assertEquals(0, notifications().size());
    }
}
