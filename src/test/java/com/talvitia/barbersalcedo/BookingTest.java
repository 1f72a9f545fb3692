/*
 * Drives the booking flows through the app's screens and the server scripts it calls. Each test
 * first seeds two employees, one service and a registered client over post. It then walks the
 * barber and service dialogs into ReservasActivity, fires a calendar day, reads the hour list and
 * confirms. Results are checked three ways: the toast, the values left in prefs, and the HTML day
 * listing fetched back with reservas_fecha.php. The helpers must run in the order the screens
 * appear, since each one reads whatever dialog is showing at that moment.
 */
package com.talvitia.barbersalcedo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.CalendarView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talvitia.barbersalcedo.model.ShiftSlotUnused;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;

/** Booking, seeing and cancelling the booking, and the admin's direct booking. */
public class BookingTest extends AppTest {
    /**
     * Read once per test instance; LocalDate.toString gives the ISO yyyy-MM-dd form, the same text
     * later compared with prefs, the dialog title and the day listing.
     */
    private final String tomorrow = LocalDate.now().plusDays(1).toString();
    /**
     * Ids of the two seeded employees, set by hand below rather than read from the creation
     * replies.
     */
    private String ana;
    private String luis;

    @Before
    public void salon() throws Exception {
        // Seven entries, dia 1 to 7, each with one shift from 09:00 to 10:00 and an empty second
        // shift, so every day of the week opens for exactly one hour.
        JSONArray schedule = new JSONArray();
        for (int day = 1; day <= 7; day++) {
            schedule.put(new JSONObject().put("dia", day).put("h1", "09:00").put("h2", "10:00").put("h3", "").put("h4", ""));
        }
        post("empleado_crear.php", "nombre", "Ana", "horario", schedule.toString());
        post("empleado_crear.php", "nombre", "Luis", "horario", schedule.toString());
        // With this 30-minute service the one-hour shift holds two starts, 09:00 and 09:30, which
        // is the hour list the tests expect for tomorrow.
        post("servicio_crear.php", "nombre", "Corte", "precio", "12.5", "minutos", "30");
        // These literal ids, and the service id 3 posted in later tests, assume the three records
        // above are numbered 1, 2 and 3 in creation order.
        ana = "1";
        luis = "2";
        // The registered flag and the server-issued id together make the start screen offer the
        // booking entries, as MainActivityTest shows; without them only Usuario and the links
        // appear.
        prefs.putBoolean("usuario_registrado", true);
        prefs.putString("id_usuario", post("usuario_crear.php", "nombre", "Lucía", "telefono", "600111222", "email", "l@correo.example").getString("id_usuario"));
    }

    /** From the barber and service dialogs to the booking screen, past its weekday notice. */
    private ReservasActivity barberAndService(int barber) {
        // pick takes a list index, so barber 0 is the first employee offered and service 0 the
        // only seeded service.
        assertEquals("¿Qué barbero desea?", title(dialog()));
        pick(dialog(), barber);
        assertEquals("¿Qué servicio desea?", title(dialog()));
        pick(dialog(), 0);
        // The weekday notice opened by the booking screen must be dismissed before selectDay can
        // reach the calendar.
        ReservasActivity booking = started(ReservasActivity.class);
        assertEquals("Información", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        return booking;
    }

    /**
     * Simulates a tap on a calendar day and returns the texts of the hour list that follows, or an
     * empty array when no list dialog appears, as when the day has no free hours and only a toast
     * is shown.
     */
    private static String[] selectDay(ReservasActivity booking, String date) {
        CalendarView calendar = (CalendarView) booking.findViewById(R.id.calendar_view);
        // CalendarView has no public getter for its listener, so it is read through reflection
        // from the view's delegate; these are private field names of the platform class, and the
        // lookup fails if they differ.
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        LocalDate day = LocalDate.parse(date);
        // The listener takes a zero-based month, hence the minus one: a date in January is passed
        // as month 0.
        listener.onSelectedDayChange(calendar, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // The dialog is read only after settle, so the later asserts see the dialog that follows
        // the day change.
        settle();
        // When the current dialog has no list view, the result is an empty array rather than an
        // exception.
        ListAdapter hours = dialog().getListView() == null ? null : dialog().getListView().getAdapter();
        String[] shown = new String[hours == null ? 0 : hours.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = hours.getItem(i).toString();
        }
        return shown;
    }

    /**
     * hour is an index into the free-hours list, not a time; with the seeded schedule, 1 picks the
     * second entry, 09:30.
     */
    private void confirm(int hour) {
        pick(dialog(), hour);
        assertEquals("Confirmar reserva", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void bookABarberServiceDayAndHour() throws Exception {
        // ana is absent only on the day after tomorrow, so tomorrow still shows both of her hours.
        String absentDay = LocalDate.now().plusDays(2).toString();
        post("empleado_ausencia_crear.php", "id_empleado", ana, "descripcion", "Médico", "fecha_ini", absentDay, "fecha_fin", absentDay);
        startMain();
        choose("Reservar cita");
        ReservasActivity booking = barberAndService(0);
        assertTrue(((TextView) booking.findViewById(R.id.tv_informacion_cabecera)).getText().toString().contains("Corte"));

        // A day with no free hours ends in a toast and no list, so the returned array is ignored
        // here.
        selectDay(booking, absentDay);
        assertEquals("No hay horas libres para el " + absentDay, toast());

        // Barber 0 is ana; both starts of her 09:00 to 10:00 shift are free tomorrow.
        assertArrayEquals(new String[]{"09:00", "09:30"}, selectDay(booking, tomorrow));
        assertEquals("Horas libres el " + tomorrow, title(dialog()));
        confirm(1);
        assertEquals("RESERVA CONFIRMADA", toast());
        assertTrue(booking.isFinishing());
        // A confirmed booking leaves its eight-character code, its date and its hour in prefs; Mi
        // cita reads the code and the reminder reads all three.
        assertEquals(8, prefs.getString("codigo_reserva", "").length());
        assertEquals(tomorrow, prefs.getString("fecha_reserva", ""));
        assertEquals("09:30", prefs.getString("hora_reserva", ""));
        // The listing's row cells run hour, service, employee, client, so this substring ties the
        // booking to the right employee and user.
        assertTrue(post("reservas_fecha.php", "fecha", tomorrow).getString("html").contains("09:30</td><td>Corte</td><td>Ana</td><td>Lucía"));

        choose("Reservar cita");
        // With a code already in prefs, a second booking is refused with a toast.
        assertEquals("Usted ya ha reservado cita", toast());
    }

    @Test
    public void freeHoursOnceEachInOrderAndTheChosenHoursEmployeeBooked() throws Exception {
        startMain();
        choose("Reservar cita");
        ReservasActivity booking = barberAndService(0);
        // Feeds the free slots straight in: 09:30 appears for both employees and is listed before
        // 09:00, yet the dialog must show each hour once, in order.
        booking.onResult(new ArrayList<>(Arrays.asList(
                new ShiftSlotUnused("", "", "", tomorrow, "09:30", ana, ""),
                new ShiftSlotUnused("", "", "", tomorrow, "09:00", luis, ""),
                new ShiftSlotUnused("", "", "", tomorrow, "09:30", luis, ""))));
        assertArrayEquals(new String[]{"09:00", "09:30"}, selectDay(booking, tomorrow));

        // Taken meanwhile: the server refuses, nothing is stored and the screen stays
        post("reserva_crear.php", "id_usuario", "9", "fecha", tomorrow, "hora", "09:30", "id_servicio", "3", "minutos", "30", "id_empleado", ana, "reserva_admin", "false");
        // Index 1 is 09:30. The expected refusal shows the app books the employee of the first
        // slot listed for that hour, ana, even though luis was also free then.
        confirm(1);
        assertEquals("Error interno, llámenos para corregirlo", toast());
        assertEquals("", prefs.getString("codigo_reserva", ""));
        assertFalse(booking.isFinishing());

        // The list is reopened after the failure. 09:00 was offered only for luis, so booking it
        // must record luis even though barber 0 was chosen.
        selectDay(booking, tomorrow);
        confirm(0);
        assertEquals("RESERVA CONFIRMADA", toast());
        assertTrue(post("reservas_fecha.php", "fecha", tomorrow).getString("html").contains("09:00</td><td>Corte</td><td>Luis"));
    }

    @Test
    public void noFreeHoursFromTheServerClosesTheBookingScreen() throws Exception {
        startMain();
        choose("Reservar cita");
        // Picks the barber; the service list shown next is already open before the deletion below.
        pick(dialog(), 0);
        // Removes the only service, so the request for its free hours is answered with an error.
        post("servicio_borrar.php", "id_servicio", "3");
        pick(dialog(), 0);
        ReservasActivity booking = started(ReservasActivity.class);
        // A failed free-hours reply both toasts and finishes ReservasActivity, unlike a failed
        // booking, which leaves the screen open.
        assertEquals("Error interno, contáctenos para informar del error", toast());
        assertTrue(booking.isFinishing());
    }

    @Test
    public void seeAndCancelMyBooking() throws Exception {
        startMain();
        choose("Mi cita");
        // With no code in prefs the entry only toasts.
        assertEquals("No tiene ninguna cita reservada", toast());

        // The booking is made on the server directly and its code stored as the app would store
        // it, so Mi cita has a booking of this user to look up.
        prefs.putString("codigo_reserva", post("reserva_crear.php", "id_usuario", prefs.getString("id_usuario", ""), "fecha", tomorrow,
                "hora", "09:00", "id_servicio", "3", "minutos", "30", "id_empleado", ana, "reserva_admin", "false").getString("codigo_reserva"));
        choose("Mi cita");
        assertEquals("Información reserva", title(dialog()));
        String shown = ((TextView) dialog().findViewById(R.id.TextView_informacion_reserva)).getText().toString();
        // The price was posted as 12.5 and is shown with two decimals; only the start of the text
        // is checked.
        assertTrue(shown, shown.startsWith("Fecha: " + tomorrow + "\nHora: 09:00\nServicio: Corte\nPrecio: 12.50"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Confirmar anulación", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("RESERVA ANULADA", toast());
        // Cancelling clears the stored code and removes the booking from the day listing.
        assertEquals("", prefs.getString("codigo_reserva", ""));
        assertFalse(post("reservas_fecha.php", "fecha", tomorrow).getString("html").contains("Corte"));
    }

    @Test
    public void directBookingForAWalkInClient() throws Exception {
        startMain();
        // login is repeated for each attempt, since a refused client form ends the admin path;
        // entry 3 of the dialog that follows opens the client form.
        login("admin", "secreto");
        pick(dialog(), 3);
        AlertDialog client = dialog();
        type(client.getWindow().getDecorView(), R.id.EditText_nombre_cliente, "Pe");
        type(client.getWindow().getDecorView(), R.id.EditText_telefono_cliente, "600333444");
        press(client, AlertDialog.BUTTON_POSITIVE);
        // A two-letter name is refused with a toast, and no booking screen opens.
        assertEquals("Datos incorrectos", toast());

        login("admin", "secreto");
        pick(dialog(), 3);
        client = dialog();
        type(client.getWindow().getDecorView(), R.id.EditText_nombre_cliente, "Pepe Ruiz");
        type(client.getWindow().getDecorView(), R.id.EditText_telefono_cliente, "600333444");
        press(client, AlertDialog.BUTTON_POSITIVE);
        // Barber 1 is luis.
        ReservasActivity booking = barberAndService(1);
        selectDay(booking, tomorrow);
        confirm(0);
        assertEquals("RESERVA CONFIRMADA", toast());
        // The booking is for someone else, so no code is kept in this device's prefs.
        assertEquals("", prefs.getString("codigo_reserva", ""));
        // The client cell shows the typed name with the phone in brackets, in place of a
        // registered user.
        assertTrue(post("reservas_fecha.php", "fecha", tomorrow).getString("html").contains("09:00</td><td>Corte</td><td>Luis</td><td>Pepe Ruiz (600333444)"));
    }
}
