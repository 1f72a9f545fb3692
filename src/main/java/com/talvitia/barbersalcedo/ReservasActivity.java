/*
 * Booking screen for one service. onCreate builds the service from the intent extras and calls
 * onSaved, which starts FreeSlotsTask. The task's onResult stores the returned free slots and then
 * sets up the calendar, limited to the next fourteen days starting tomorrow. Tapping a day lists
 * that day's distinct free hours. Picking an hour opens a confirmation dialog, and confirming
 * sends ReservationCreateTask the date, hour, service and the employee who owns that slot. The
 * date and hour are then saved for the reminder. The Callback methods tie the tasks back to this
 * screen: onSaved reloads the slots and onFinish closes the activity.
 */
package com.talvitia.barbersalcedo;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.model.ServiceItem;
import com.talvitia.barbersalcedo.model.ShiftSlotUnused;
import com.talvitia.barbersalcedo.tasks.FreeSlotsTask;
import com.talvitia.barbersalcedo.tasks.ReservationCreateTask;
import com.talvitia.barbersalcedo.util.HtmlText;
import com.talvitia.barbersalcedo.util.Preferences;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ReservasActivity extends AppCompatActivity implements Callback {
    private String employeeId;
    private ServiceItem service;
    private Preferences prefs;
    /**
     * The list starts empty, so any lookup made before the first result finds nothing.
     */
    private ArrayList<ShiftSlotUnused> slots = new ArrayList<>();

    private void showFreeHours(final String date) {
        final String[] freeHours = getFreeHours(date);
        // An empty array means no stored slot matched the date, which gives the toast instead of a
        // list.
        if (freeHours.length != 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Horas libres el " + date);
            alert.setItems(freeHours, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes the same sorted array that the dialog shows, so it maps
                    // straight to the chosen hour.
                    ReservasActivity.this.confirmBooking(date, freeHours[which]);
                }
            });
            alert.create().show();
            return;
        }
        Toast.makeText(this, "No hay horas libres para el " + date, Toast.LENGTH_SHORT).show();
    }

    private void confirmBooking(final String date, final String hour) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_reserva, null);
        ((TextView) dialogLayout.findViewById(R.id.TextView_informacion_reserva)).setText(new HtmlText("<B>Fecha</B>: " + date + "<BR><B>Hora</B>: " + hour + "<BR><B>Servicio</B>: " + this.service.name + "<BR><B>Precio</B>: " + this.service.getPrice() + "<BR><BR><I><B>¿Desea confirmar la reserva?</B></I>").toSpanned());
        alert.setTitle("Confirmar reserva");
        alert.setView(dialogLayout);
        alert.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // An admin booking sends a fixed user id plus the client name and phone stored
                // earlier. A normal booking sends the user's own id.
                boolean booked = ReservasActivity.this.prefs.getBoolean("reserva_admin", false);
                ReservationCreateTask reservationCreateTask = new ReservationCreateTask(ReservasActivity.this, ReservasActivity.this, !booked);
                if (booked) {
                    reservationCreateTask.setParam("id_usuario", "999999999");
                    reservationCreateTask.setParam("cliente_nombre", ReservasActivity.this.prefs.getString("cliente_nombre", ""));
                    reservationCreateTask.setParam("cliente_telefono", ReservasActivity.this.prefs.getString("cliente_telefono", ""));
                } else {
                    reservationCreateTask.setParam("id_usuario", ReservasActivity.this.prefs.getString("id_usuario", ""));
                }
                reservationCreateTask.setParam("reserva_admin", Boolean.toString(booked));
                reservationCreateTask.setParam("fecha", date);
                reservationCreateTask.setParam("hora", hour);
                reservationCreateTask.setParam("id_servicio", ReservasActivity.this.service.id);
                reservationCreateTask.setParam("minutos", ReservasActivity.this.service.minutes);
                // This returns the first slot matching both date and hour, so when several
                // employees are free at that time the first in list order gets the booking. If
                // none match, it returns an empty string.
                reservationCreateTask.setParam("id_empleado", ReservasActivity.this.findEmployeeId(date, hour));
                reservationCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // These values are saved when the task starts, not when it succeeds. AppReceiver
                // reads them to schedule and word the reminder.
                ReservasActivity.this.prefs.putString("fecha_reserva", date);
                ReservasActivity.this.prefs.putString("hora_reserva", hour);
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

	private String formatTwoDigits(int value) {
        // The pattern pads to two digits: 3 becomes "03", while 12 stays "12".
        return new DecimalFormat("00").format(value);
    }

    private String findEmployeeId(String date, String time) {
        for (ShiftSlotUnused slot : this.slots) {
            if (slot.date.equals(date) && slot.time.equals(time)) {
                return slot.employeeId;
            }
        }
        return "";
    }

    private String[] getFreeHours(String date) {
        // A set collapses an hour offered by several employees into one entry.
        Set<String> hours = new HashSet<>();
        for (ShiftSlotUnused slot : this.slots) {
            if (slot.date.equals(date)) {
                hours.add(slot.time);
            }
        }
        String[] freeHours = hours.toArray(new String[hours.size()]);
        // The sort is by string, which follows clock order only when all time strings share the
        // same zero-padded width.
        Arrays.sort(freeHours);
        return freeHours;
    }

    private void showWeekdayNotice() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Información");
        alert.setMessage(new HtmlText("<B>Lunes y martes no se puede reservar.</B><BR><BR>Esos días puedes venir sin reserva y os atenderemos según el orden de llegada.").toSpanned());
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    private void setupCalendar() {
        CalendarView calendarView = (CalendarView) findViewById(R.id.calendar_view);
        // The minimum is now plus one day, so today cannot be picked. The maximum is fourteen days
        // ahead.
        calendarView.setMinDate(getMinDate());
        calendarView.setMaxDate(getMaxDate());
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // CalendarView months are zero-based, so month 0 and day 5 become "-01-05". The
                // string must equal slot.date exactly for getFreeHours to find anything.
                String selectedDate = year + "-" + ReservasActivity.this.formatTwoDigits(month + 1) + "-" + ReservasActivity.this.formatTwoDigits(dayOfMonth);
                ReservasActivity.this.showFreeHours(selectedDate);
            }
        });
    }

    private long getMinDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        // The current time of day is kept, so the limits are exactly one and fourteen days from
        // now.
        return calendar.getTime().getTime();
    }

    private String formatMinDate() {
        return new SimpleDateFormat("dd/MM/yyyy", new Locale("ES")).format(new Date(getMinDate()));
    }

    private String formatMaxDate() {
        return new SimpleDateFormat("dd/MM/yyyy", new Locale("ES")).format(new Date(getMaxDate()));
    }

    private long getMaxDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 14);
        return calendar.getTime().getTime();
    }

    @Override
    public void onResult(Object responseObject) {
        // A null result keeps the previous slots. The calendar is set up either way, so day taps
        // still work.
        if (responseObject != null) {
            this.slots = new ArrayList<>();
            // Elements that are not ShiftSlotUnused are skipped instead of failing the cast.
            for (Object slot : (ArrayList<?>) responseObject) {
                if (slot instanceof ShiftSlotUnused) {
                    this.slots.add((ShiftSlotUnused) slot);
                }
            }
        }
        setupCalendar();
    }

    @Override
    public void onSaved() {
        // This needs service to be set, since it reads service.id. It reloads the free slots,
        // which after a booking drops the slot just taken.
        new FreeSlotsTask(this, this, this.employeeId, this.service.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onFinish() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservas);
        this.prefs = new Preferences(this);
        Bundle bundle = getIntent().getExtras();
        // Without id_servicio, service stays null and both onSaved and the header below
        // dereference it. The activity must therefore be started with these extras.
        if (bundle != null && bundle.containsKey("id_servicio")) {
            this.employeeId = bundle.getString("id_empleado");
            int serviceId = bundle.getInt("id_servicio");
            String serviceName = bundle.getString("nombre");
            int minutes = bundle.getInt("minutos");
            double price = bundle.getDouble("precio");
            this.service = new ServiceItem(serviceId, serviceName, minutes, price);
        }
        onSaved();
        TextView tv = (TextView) findViewById(R.id.tv_informacion_cabecera);
        StringBuilder sb = new StringBuilder();
        sb.append("<B>Se pueden realizar reservas entre el <U><FONT COLOR=RED>");
        sb.append(formatMinDate());
        sb.append("</FONT></U> y el <U><FONT COLOR=RED>");
        sb.append(formatMaxDate());
        sb.append("</FONT></U></B>");
        sb.append("<BR><BR><B>Servicio</B>: ");
        sb.append(this.service.name);
        sb.append("<BR><B>Precio</B>: ");
        sb.append(this.service.getPrice());
        tv.setText(new HtmlText(sb.toString()).toSpanned());
        // The weekday notice appears each time the screen is created, on top of the calendar.
        showWeekdayNotice();
    }
}
