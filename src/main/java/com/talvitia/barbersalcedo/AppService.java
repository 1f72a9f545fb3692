/*
 * Schedules the reminder once per start command, using the application context. It then stops only
 * that start request and asks not to be restarted.
 */
package com.talvitia.barbersalcedo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Started by MainActivity on each resume: sets the reminder for the booked date
public class AppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new AppReceiver().scheduleReminder(getApplicationContext());
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
