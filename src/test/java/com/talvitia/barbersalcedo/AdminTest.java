/*
 * Drives the admin flows end to end: login, employees, services, one day's bookings, direct
 * bookings and the announcement. Each test starts MainActivity, logs in with AppTest.login and
 * picks an admin menu entry by index. It then acts on the dialogs and activities that follow and
 * checks toasts, list rows and the server's state read back through post. The indices used are 0
 * employees, 1 services, 2 bookings by day, 4 direct bookings and 5 announcement, so reordering
 * the menu breaks these tests. Every interaction helper settles first, so each assertion sees the
 * finished task and its UI update.
 */
package com.talvitia.barbersalcedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The admin's login and menu. */
public class AdminTest extends AppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Assumes each row view returned by the adapter is itself a TextView, as in the employee and
     * service lists.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /**
     * Passes 0 as the id; EmpleadosActivity's listener uses only the position.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        settle();
    }

    /**
     * Takes the WebView that is the first child of the AlertDialog's custom panel. It returns the
     * HTML last loaded into it with a base URL, so it only works for dialogs shown that way.
     */
    private static String html(AlertDialog dialog) {
        WebView web = (WebView) ((android.view.ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void loginOpensTheAdminMenuOnlyWithTheRightPassword() {
        startMain();
        login("admin", "mal");
        // A wrong password gives only a toast, with no admin menu.
        assertEquals("Usuario/password no válido", toast());

        choose("Administración");
        // The reopened login dialog still holds the wrong password that was typed before.
        assertEquals("mal", text(dialog().getWindow().getDecorView(), R.id.EditText_password));
        dialog().dismiss();
        login("admin", "secreto");
        assertEquals("Menú administración", title(dialog()));
        ListView options = dialog().getListView();
        // The admin menu has six entries, and the last one is the announcement.
        assertEquals(6, options.getAdapter().getCount());
        assertEquals("Informar anuncio", options.getAdapter().getItem(5).toString());
    }

    @Test
    public void employeesCreatedWithTheirHoursEditedAbsentAndDeleted() throws Exception {
        startMain();
        login("admin", "secreto");
        pick(dialog(), 0);
        EmpleadosActivity employees = started(EmpleadosActivity.class);
        ListView list = (ListView) employees.findViewById(R.id.listado_empleados);
        // The server is fresh for every test, so the list starts empty.
        assertEquals(0, list.getAdapter().getCount());

        tap(employees, "Nuevo empleado");
        View form = dialog().getWindow().getDecorView();
        type(form, R.id.EditText_nombre, "Ana");
        LinearLayout week = (LinearLayout) form.findViewById(R.id.layout_horario);
        // Row 2 is Wednesday because rows follow DIAS.
        assertEquals("Miércoles", text(week.getChildAt(2), R.id.tv_dia));
        String[] hours = {"09:00", "14:00", "16:00", "20:00"};
        int[] ids = {R.id.EditText_h1, R.id.EditText_h2, R.id.EditText_h3, R.id.EditText_h4};
        for (int i = 0; i < 4; i++) {
            type(week.getChildAt(2), ids[i], hours[i]);
        }
        // Saturday is row 5 (day 6) and gets only the first shift.
        type(week.getChildAt(5), R.id.EditText_h1, "10:00");
        type(week.getChildAt(5), R.id.EditText_h2, "13:00");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Empleado creado correctamente", toast());
        assertEquals("Ana", row(list, 0));
        JSONObject ana = post("empleado_select_todos.php").getJSONArray("empleados").getJSONObject(0);
        // Only the two days with times are stored. Wednesday is dia 3, and Saturday's unused
        // second shift is kept as empty strings.
        assertEquals("[{\"dia\":3,\"h1\":\"09:00\",\"h2\":\"14:00\",\"h3\":\"16:00\",\"h4\":\"20:00\"},"
                + "{\"dia\":6,\"h1\":\"10:00\",\"h2\":\"13:00\",\"h3\":\"\",\"h4\":\"\"}]", ana.getJSONArray("horario").toString());

        tapRow(list, 0);
        pick(dialog(), 0);
        form = dialog().getWindow().getDecorView();
        week = (LinearLayout) form.findViewById(R.id.layout_horario);
        // The edit dialog is refilled from the loaded employee, name and times included.
        assertEquals("Ana", text(form, R.id.EditText_nombre));
        assertEquals("20:00", text(week.getChildAt(2), R.id.EditText_h4));
        assertEquals("13:00", text(week.getChildAt(5), R.id.EditText_h2));
        // Only the name changes, but the save resends the whole week read from the grid.
        type(form, R.id.EditText_nombre, "Ana María");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Empleado modificado correctamente", toast());
        assertEquals("Ana María", row(list, 0));

        tapRow(list, 0);
        // Entry 2 is "Añadir ausencia".
        pick(dialog(), 2);
        form = dialog().getWindow().getDecorView();
        type(form, R.id.EditText_descripcion, "Vacaciones");
        type(form, R.id.EditText_fecha_ini, "2026-12-20");
        type(form, R.id.EditText_fecha_fin, "2026-12-24");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ausencia añadida correctamente", toast());

        tapRow(list, 0);
        pick(dialog(), 3);
        // Entry 3 lists absences as "description (start - end)".
        assertEquals("Vacaciones (2026-12-20 - 2026-12-24)", dialog().getListView().getAdapter().getItem(0).toString());
        pick(dialog(), 0);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ausencia borrada correctamente", toast());
        // The deletion is checked on the server as well as by the toast.
        assertEquals(0, post("empleado_select_todos.php").getJSONArray("empleados").getJSONObject(0).getJSONArray("ausencias").length());

        tapRow(list, 0);
        // Entry 1 asks for confirmation, and the positive button is "Sí".
        pick(dialog(), 1);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Empleado borrado correctamente", toast());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void anAbsenceWithDatesNotYearMonthDayIsRefused() throws Exception {
        // The employee is created on the server before the app starts, so the first load already
        // shows it.
        post("empleado_crear.php", "nombre", "Ana", "horario", "[]");
        startMain();
        login("admin", "secreto");
        pick(dialog(), 0);
        EmpleadosActivity employees = started(EmpleadosActivity.class);
        // The first pair fails on its format. The second has a well-formed but nonexistent end
        // date (February 30th), which is refused too.
        String[][] dates = {{"20/12/2026", "2026-12-24"}, {"2026-12-20", "2026-02-30"}};
        for (String[] date : dates) {
            // The absence dialog closes even on refusal, so each round reopens it from the list.
            tapRow((ListView) employees.findViewById(R.id.listado_empleados), 0);
            pick(dialog(), 2);
            View form = dialog().getWindow().getDecorView();
            type(form, R.id.EditText_descripcion, "Vacaciones");
            type(form, R.id.EditText_fecha_ini, date[0]);
            type(form, R.id.EditText_fecha_fin, date[1]);
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals("Fecha no válida (aaaa-mm-dd)", toast());
        }
        assertEquals(0, post("empleado_select_todos.php").getJSONArray("empleados").getJSONObject(0).getJSONArray("ausencias").length());
    }

    @Test
    public void servicesCreatedEditedAndDeleted() {
        startMain();
        login("admin", "secreto");
        pick(dialog(), 1);
        ServiciosActivity services = started(ServiciosActivity.class);
        ListView list = (ListView) services.findViewById(R.id.listado_servicios);

        tap(services, "Nuevo servicio");
        View form = dialog().getWindow().getDecorView();
        type(form, R.id.EditText_nombre, "Corte");
        type(form, R.id.EditText_precio, "12.5");
        ((RadioGroup) form.findViewById(R.id.rgrp_tiempo)).check(R.id.rbtn_30);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Servicio creado correctamente", toast());
        // The row shows the price as the stored double ("12.5"), not in ServiceItem.getPrice's
        // two-decimal form.
        assertEquals("Nombre: Corte\nPrecio: 12.5\nTiempo: 30 minutos", row(list, 0));

        tapRow(list, 0);
        pick(dialog(), 0);
        form = dialog().getWindow().getDecorView();
        // The edit dialog reselects the radio button for the stored 30 minutes.
        assertEquals(R.id.rbtn_30, ((RadioGroup) form.findViewById(R.id.rgrp_tiempo)).getCheckedRadioButtonId());
        type(form, R.id.EditText_precio, "14");
        ((RadioGroup) form.findViewById(R.id.rgrp_tiempo)).check(R.id.rbtn_60);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Servicio modificado correctamente", toast());
        // Changing the price from "14" shows "14.0", and the duration follows the newly checked
        // 60-minute button.
        assertEquals("Nombre: Corte\nPrecio: 14.0\nTiempo: 60 minutos", row(list, 0));

        tapRow(list, 0);
        pick(dialog(), 1);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Servicio borrado correctamente", toast());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A booking for tomorrow at 09:00, the user's or a walk-in client's. */
    private String book(String user, boolean direct) throws Exception {
        // getDayOfWeek().getValue() runs from Monday 1 to Sunday 7, the same numbering as "dia".
        // If tomorrow is Wednesday, Luis works dia 3 from 09:00 to 10:00, so a 60-minute booking
        // at 09:00 fits exactly.
        post("empleado_crear.php", "nombre", "Luis", "horario", "[{\"dia\":" + LocalDate.now().plusDays(1).getDayOfWeek().getValue()
                + ",\"h1\":\"09:00\",\"h2\":\"10:00\",\"h3\":\"\",\"h4\":\"\"}]");
        // Index 0 is Luis, because the fresh server has no other employee.
        String employee = post("empleado_select_todos.php").getJSONArray("empleados").getJSONObject(0).getString("id_empleado");
        post("servicio_crear.php", "nombre", "Tinte", "precio", "30", "minutos", "60");
        String service = post("servicio_select_todos.php").getJSONArray("servicios").getJSONObject(0).getString("id_servicio");
        // The direct flag is sent as "true" or "false". The walk-in client's name and phone are
        // sent in both cases, and the booking code is returned for later cancellation.
        return post("reserva_crear.php", "id_usuario", user, "fecha", LocalDate.now().plusDays(1).toString(), "hora", "09:00",
                "id_servicio", service, "minutos", "60", "id_empleado", employee, "reserva_admin", String.valueOf(direct),
                "cliente_nombre", "Pepe Ruiz", "cliente_telefono", "600333444").getString("codigo_reserva");
    }

    @Test
    public void aDaysBookingsShownAndHandedToPrint() throws Exception {
        // A registered user, so the day's list can show her name and phone.
        String user = post("usuario_crear.php", "nombre", "Lucía", "telefono", "600111222", "email", "l@correo.example").getString("id_usuario");
        book(user, false);
        startMain();
        login("admin", "secreto");
        pick(dialog(), 2);
        assertEquals("Seleccione un día", title(dialog()));
        // The first day offered is today, so entry 1 is tomorrow, the day of the booking.
        assertEquals(LocalDate.now().toString(), dialog().getListView().getAdapter().getItem(0).toString());
        pick(dialog(), 1);
        assertEquals("Reservas día " + LocalDate.now().plusDays(1), title(dialog()));
        // A registered user's row shows hour, service, employee, and user name with phone.
        assertTrue(html(dialog()).contains("<td>09:00</td><td>Tinte</td><td>Luis</td><td>Lucía (600111222)</td>"));
        AlertDialog shown = dialog();
        // The positive button closes the dialog; the test checks only that it is no longer
        // showing.
        press(shown, AlertDialog.BUTTON_POSITIVE);
        assertFalse(shown.isShowing());
    }

    @Test
    public void directBookingsListedEachWithItsCancelLink() throws Exception {
        String code = book("999999999", true);
        startMain();
        login("admin", "secreto");
        pick(dialog(), 4);
        assertEquals("Reservas directas", title(dialog()));
        String page = html(dialog());
        assertTrue(page.contains("<td>09:00</td><td>Tinte</td><td>Pepe Ruiz (600333444)</td>"));
        // The first href found in the page is taken as the cancel link.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        assertTrue(link.group(1).endsWith("reserva_borrar.php?codigo_reserva=" + code));

        // The link followed, as a tap in the page would
        try (InputStream in = new URL(link.group(1)).openStream()) {
            // The server answers the link with JSON whose "respuesta" is "OK".
            assertEquals("OK", new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("respuesta"));
        }
        login("admin", "secreto");
        pick(dialog(), 4);
        // A fresh login and list show that the cancelled booking is gone.
        assertFalse(html(dialog()).contains("Pepe Ruiz"));
    }

    @Test
    public void announcementSavedShownAtStartThenCleared() {
        startMain();
        login("admin", "secreto");
        pick(dialog(), 5);
        assertEquals("Informar anuncio", title(dialog()));
        type(dialog().getWindow().getDecorView(), R.id.EditText_titulo_anuncio, "Navidad");
        // The description carries an HTML tag.
        type(dialog().getWindow().getDecorView(), R.id.EditText_descripcion_anuncio, "Cerrado el <b>25</b>");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Anuncio actualizado correctamente", toast());

        resumeMain();
        assertEquals("Navidad", title(dialog()));
        // The start screen shows the tag rendered, leaving only "Cerrado el 25" as text.
        assertEquals("Cerrado el 25", message(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        login("admin", "secreto");
        pick(dialog(), 5);
        assertEquals("Navidad", text(dialog().getWindow().getDecorView(), R.id.EditText_titulo_anuncio));
        // The negative button clears the announcement and still shows the same "actualizado"
        // toast.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Anuncio actualizado correctamente", toast());
        // Forgets earlier dialogs, so the null below proves that the resume showed none.
        ShadowDialog.reset();
        resumeMain();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
