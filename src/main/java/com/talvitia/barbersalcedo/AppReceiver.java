/*
 * Reminds the user of a booked appointment through a one-shot alarm that broadcasts back to this
 * receiver. scheduleReminder reads the stored appointment date and sets a wake-up alarm for
 * midnight of that day. When the alarm fires, onReceive posts a notification, but only if both a
 * booking code and a date are stored. It then removes the date so the reminder shows once. Both
 * entry points set the shared context and prefs fields first, because the notification helpers
 * read those fields.
 */
package com.talvitia.barbersalcedo;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.talvitia.barbersalcedo.util.Preferences;
import com.talvitia.barbersalcedo.util.ValueParser;

import java.util.Calendar;

public class AppReceiver extends WakefulBroadcastReceiver
{

    private Context context;
    private Preferences prefs;

    // Turns a "yyyy-MM-dd" date into the millis of that day at 00:00
    private long parseReminderDate(String appointmentDate) {
        Calendar calendar = Calendar.getInstance();
        // The fixed substring offsets require a string of at least ten characters in yyyy-MM-dd
        // layout; a shorter value makes substring throw.
        int year = new ValueParser().parseInt(appointmentDate.substring(0, 4), 0);
        int month = new ValueParser().parseInt(appointmentDate.substring(5, 7), 0);
        int day = new ValueParser().parseInt(appointmentDate.substring(8, 10), 0);
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so the text "03" becomes 2.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTimeInMillis();
    }

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        NotificationManager manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap bm = loadLargeIcon();
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(bm);
        builder.setSubText(this.context.getString(R.string.app_name));
        // White light, on for 700 ms and off for 2000 ms, on devices that honour notification
        // lights.
        builder.setLights(Color.WHITE, 700, 2000);
        builder.setAutoCancel(false);
        // The hour comes from hora_reserva, which is saved together with fecha_reserva when a
        // booking is confirmed.
        String text = String.format("%s %s", "Cita reservada para las", this.prefs.getString("hora_reserva", ""));
        builder.setContentTitle("¡Recordatorio reserva!");
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setContentText(text);
        // A fixed id means a newer reminder replaces the earlier one instead of stacking.
        manager.notify(1111511129, builder.build());
    }

    @SuppressLint("NewApi")
    private Bitmap loadLargeIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The cast relies on the launcher mipmap resolving to a BitmapDrawable. Lollipop and
            // later use the theme-aware overload.
            return ((BitmapDrawable) this.context.getResources().getDrawable(R.mipmap.ic_launcher, this.context.getTheme())).getBitmap();
        }
        return ((BitmapDrawable) this.context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
    }

    public void scheduleReminder(Context contextApp) {
        this.context = contextApp;
        if (this.context != null) {
            this.prefs = new Preferences(this.context);
            String appDate = this.prefs.getString("fecha_reserva", "");
            if (!appDate.equals("")) {
                AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(this.context, AppReceiver.class);
                // The same request code and the same explicit intent yield an equal PendingIntent.
                // So the cancel below removes any reminder already scheduled, and at most one
                // stays pending.
                PendingIntent pi = PendingIntent.getBroadcast(this.context, 1111511139, intent, 0);
                alarmManager.cancel(pi);
                // RTC_WAKEUP fires at wall-clock time even while the device sleeps. If midnight of
                // that date has already passed, the alarm is delivered at once.
                alarmManager.set(AlarmManager.RTC_WAKEUP, parseReminderDate(appDate), pi);
            }
        }
    }

    @Override
    public void onReceive(Context contextApp, Intent intent) {
        this.context = contextApp;
        if (this.context != null) {
            this.prefs = new Preferences(this.context);
            boolean reserva = !this.prefs.getString("codigo_reserva", "").equals("");
            boolean remember = !this.prefs.getString("fecha_reserva", "").equals("");
            // Removing the date afterwards keeps a repeated broadcast from notifying again, and
            // keeps scheduleReminder from rearming the alarm.
            if (reserva & remember) {
                showNotification();
                this.prefs.remove("fecha_reserva");
            }
        }
    }
}
