/*
 * Looks up the user's current reservation and shows its details with an option to cancel it. The
 * constructor reads the reservation code and the user id from Preferences. loadReservation posts
 * them, polls for the reply and, on an OK status, copies the date, time, service and price.
 * showResult then opens showReservationDialog, whose button leads to confirmCancel, and a
 * confirmed cancel starts ReservationCancelTask with the same code.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvitia.barbersalcedo.R;
import com.talvitia.barbersalcedo.util.HtmlText;
import com.talvitia.barbersalcedo.util.Preferences;
import com.talvitia.barbersalcedo.util.PostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationInfoTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private PostRequest request;
    /**
     * Kept so that the cancel step reuses the exact code that was looked up, even if Preferences
     * changes meanwhile.
     */
    private String reservationCode;
    private String date = "";
    private String time = "";
    private String service = "";
    private String price = "";
    /**
     * Set on the background thread only after all four fields were read; showResult checks it
     * after onPostExecute.
     */
    private boolean loaded = false;

    public ReservationInfoTask(Context context) {

        Preferences preferences = new Preferences(context);
        this.context = context;
        request = new PostRequest(context, "reserva_select_codigo.php");
        // Both values default to empty strings when nothing is stored, and the request is still
        // sent.
        reservationCode = preferences.getString("codigo_reserva", "");
        request.putParam("codigo_reserva", reservationCode);
        request.putParam("id_usuario", preferences.getString("id_usuario", ""));
    }

    private void showReservationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, because setView attaches the view to the dialog.
        View view = inflater.inflate(R.layout.dialog_reserva, null);

        TextView labelTextView = (TextView)view.findViewById(R.id.TextView_informacion_reserva);
        // HtmlText turns the markup into styled text; the server values go into the HTML
        // unchanged.
        labelTextView.setText(new HtmlText("<B>Fecha</B>: " + date + "<BR><B>Hora</B>: " + time + "<BR>" +
                "<B>Servicio</B>: " + service + "<BR><B>Precio</B>: " + price + "<BR><BR>" +
                "<FONT COLOR=BLUE><I>Si no llegas a tiempo, la reserva quedará anulada y se dará paso al siguiente.</I></FONT>").toSpanned());

        builder.setTitle("Información reserva");
        builder.setView(view);

        builder.setPositiveButton("Anular reserva", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The confirmation dialog is shown before this one is dismissed, and both use the
                // same context.
                confirmCancel();
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void confirmCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Confirmar anulación");
        builder.setMessage("¿Desea anular su reserva para el día " + date + " a las " + time + "?");
        builder.setPositiveButton("Anular", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new task is created on each confirm, because an AsyncTask instance can run
                // only once.
                ReservationCancelTask task = new ReservationCancelTask(context, reservationCode);
                task.executeOnExecutor(THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    protected Void loadReservation(Void... data) {
        int numberOfAttempts = 0;

        request.send();

        // Waits at most six 500 ms sleeps, about 3 seconds; a timeout ends in the same
        // no-reservation toast.
        while(request.getResponse() == null) {
            SystemClock.sleep(500);
            if(numberOfAttempts == 5) {
                return null;
            }
            numberOfAttempts++;
        }

        String response = request.getResponse();

        if(response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                String result = jsonObject.getString("respuesta");

                // If any of the four keys is missing, the exception skips loaded = true, though
                // earlier fields may already hold new values.
                if(result.equals("OK")) {
                    date = jsonObject.getString("fecha");
                    time = jsonObject.getString("hora");
                    service = jsonObject.getString("servicio");
                    price = jsonObject.getString("precio");
                    loaded = true;
                }
            }
            catch(JSONException e) {
                // respuesta no válida: se trata como sin reserva
            }
        }

        return null;
    }

    protected void showResult(Void v) {
        super.onPostExecute(v);

        if(loaded) {
            showReservationDialog();
        }
        else {
            // Timeouts, bad JSON and non-OK statuses all end here, so each of them reads as having
            // no reservation.
            Toast.makeText(context, "No tiene ninguna cita reservada", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected Void doInBackground(Void... data) {
        return loadReservation(data);
    }

    @Override
    protected void onPostExecute(Void v) {
        showResult(v);
    }

}
