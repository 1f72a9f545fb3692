/*
 * Checks admin credentials with the server in the background. If they are accepted, it opens an
 * admin menu whose entries start activities, show dialogs or launch further tasks. Login runs on
 * the worker thread, then onPostExecute shows either the menu or an error toast, and every later
 * step runs from dialog click handlers on the UI thread. Follow-up tasks start on the thread-pool
 * executor, so they can run alongside other AsyncTasks instead of queueing on the default serial
 * one. The context must be able to host dialogs and start activities.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talvitia.barbersalcedo.EmpleadosActivity;
import com.talvitia.barbersalcedo.R;
import com.talvitia.barbersalcedo.ServiciosActivity;
import com.talvitia.barbersalcedo.util.PostRequest;
import com.talvitia.barbersalcedo.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminLoginTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private PostRequest request;

    private boolean succeeded = false;

    public AdminLoginTask(Context context, String user, String password) {
        this.context = context;

        // The credentials travel only as POST params of this request.
        request = new PostRequest(context, "admin_verify.php");
        request.putParam("usuario", user);
        request.putParam("password", password);

    }

    private void showMenu() {

        // The order of these labels must match the switch below: index 0 opens employees and index
        // 5 the announcement dialog, so inserting or reordering an entry means updating the cases.
        final String[] options = {"Empleados",
                "Servicios",
                "Ver citas reservadas",
                "Reserva directa",
                "Cancelar reserva directa",
                "Informar anuncio"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Menú administración");
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        openEmployees();
                        break;
                    case 1:
                        openServices();
                        break;
                    case 2:
                        showDayPicker();
                        break;
                    case 3:
                        showDirectBookingDialog();
                        break;
                    case 4:
                        showDirectBookings();
                        break;
                    case 5:
                        showNoticeDialog();
                        break;
                }

            }
        });

        AlertDialog adminMenuDialog = builder.create();
        adminMenuDialog.show();

    }

    private void openEmployees() {
        Intent intent = new Intent(context, EmpleadosActivity.class);
        context.startActivity(intent);
    }

    private void openServices() {
        Intent intent = new Intent(context, ServiciosActivity.class);
        context.startActivity(intent);
    }

    private void showDayPicker() {

        // Offers ten choices, today and the nine following days, as yyyy-MM-dd strings in the
        // device's default time zone.
        final String[] dates = new String[10];

        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", new Locale("ES"));

        Calendar calendar = Calendar.getInstance();

        // Generate the options

        for (int i = 0; i < 10; i++) {

            dates[i] = simpleDate.format(calendar.getTime());

            // Advancing after formatting makes the first entry today, and Calendar rolls over
            // month and year ends correctly.
            calendar.add(Calendar.DATE, 1);

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Seleccione un día");
        builder.setItems(dates, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The tapped index maps straight back to the formatted string that is passed to
                // DailyReservationsPrintTask.
                String selectedDate = dates[which];

                new DailyReservationsPrintTask(context, selectedDate)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void showNoticeDialog() {

        final Preferences localPrefs = new Preferences(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = lInflater.inflate(R.layout.dialog_anuncio, null);
        builder.setView(dialogView);

        final EditText titleInput = (EditText) dialogView.findViewById(R.id.EditText_titulo_anuncio);
        final EditText descriptionInput = (EditText) dialogView.findViewById(R.id.EditText_descripcion_anuncio);

        // The dialog is prefilled with the announcement cached under these keys.
        // AnnouncementLoadTask writes them when it shows an announcement and clears them when it
        // starts, so both may be empty here.
        String title = localPrefs.getString("anuncio_titulo", "");
        String description = localPrefs.getString("anuncio_descripcion", "");

        titleInput.setText(title);
        descriptionInput.setText(description);

        builder.setTitle("Informar anuncio");
        builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String inputTitle = titleInput.getText().toString();
                String inputDescription = descriptionInput.getText().toString();

                new AnnouncementUpdateTask(context, inputTitle, inputDescription).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
        // Borrar sends an empty title and description. AnnouncementLoadTask shows nothing when
        // either is empty, so this hides the announcement.
        builder.setNegativeButton("Borrar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                new AnnouncementUpdateTask(context, "", "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void showDirectBookingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = lInflater.inflate(R.layout.dialog_reserva_directa, null);
        builder.setView(dialogView);

        final EditText nameInput = (EditText) dialogView.findViewById(R.id.EditText_nombre_cliente);
        final EditText phoneInput = (EditText) dialogView.findViewById(R.id.EditText_telefono_cliente);

        builder.setTitle("Reserva directa");
        builder.setPositiveButton("Reservar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String name = nameInput.getText().toString();
                String phone = phoneInput.getText().toString();

                // Accepts a name of at least 3 characters and a phone of exactly 9 characters, so
                // an 8-character phone fails. Only lengths are checked, not whether the phone
                // holds digits.
                boolean correctInput = name.length() >= 3 & phone.length() == 9;

                if (correctInput) {

                    Preferences localPrefs = new Preferences(context);
                    // The client data and the reserva_admin flag are stored in Preferences before
                    // BarberPickTask is started.
                    localPrefs.putBoolean("reserva_admin", true);
                    localPrefs.putString("cliente_nombre", name);
                    localPrefs.putString("cliente_telefono", phone);

                    new BarberPickTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {

                    // On invalid input the typed values are discarded and only this toast appears;
                    // the button has already closed the dialog.
                    Toast.makeText(context, "Datos incorrectos", Toast.LENGTH_SHORT).show();

                }

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void showDirectBookings() {
        new DirectBookingsTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected Void login(Void... none) {

        int retries = 0;

        request.send();

        // Wait for response

        while (request.getResponse() == null) {
            // Uses the same wait as the other tasks: 500 ms sleeps, giving up after six (about 3
            // s) with succeeded false, which is then reported as invalid credentials.
            SystemClock.sleep(500);

            if (retries == 5)
                return null;

            retries++;

        }

        String response = request.getResponse();

        if (response != null) {

            JSONObject responseJson = null;

            try {
                responseJson = new JSONObject(response);
                // Login succeeds only on a JSON reply whose 'respuesta' equals OK. A timeout or a
                // malformed reply is reported the same way as wrong credentials.
                String res = responseJson.getString("respuesta");

                if (res.equals("OK"))
                    succeeded = true;

            } catch (JSONException e) {
            }

        }

        return null;

    }

    protected void onLoginFinished(Void result) {

        super.onPostExecute(result);

        if (succeeded) {

            // showMenu builds dialogs, so it must run here on the UI thread rather than inside
            // login.
            showMenu();

        } else {
            Toast.makeText(context, "Usuario/password no válido", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected Void doInBackground(Void... none) {
        return login(none);
    }

    @Override
    protected void onPostExecute(Void result) {
        onLoginFinished(result);
    }

}
