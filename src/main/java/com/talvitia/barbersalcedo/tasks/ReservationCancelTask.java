/*
 * Cancels the reservation whose code is passed to the constructor. cancelReservation posts the
 * code, polls for the reply and sets cancelled only when the server answers OK. showResult, called
 * from onPostExecute, then shows a confirmation and removes the stored codigo_reserva from
 * Preferences, or shows an error toast.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.talvitia.barbersalcedo.util.Preferences;
import com.talvitia.barbersalcedo.util.PostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationCancelTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Preferences preferences;
    private PostRequest request;
    /**
     * Written on the background thread and read on the UI thread after the task finishes; it stays
     * false after a timeout, a non-OK status or bad JSON.
     */
    private boolean cancelled = false;

    public ReservationCancelTask(Context context, String reservationCode) {
        this.context = context;
        this.preferences = new Preferences(this.context);
        request = new PostRequest(this.context, "reserva_borrar.php");
        request.putParam("codigo_reserva", reservationCode);
    }

    protected Void cancelReservation(Void... data) {
        int numberOfAttempts = 0;

        request.send();

        // Waits at most six 500 ms sleeps, about 3 seconds.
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

                if(result.equals("OK")) {
                    cancelled = true;
                }
            }
            catch(JSONException e) {
                // respuesta no válida: se trata como error
            }
        }

        return null;
    }

    protected void showResult(Void v) {
        super.onPostExecute(v);

        if(cancelled) {
            Toast.makeText(context, "RESERVA ANULADA", Toast.LENGTH_SHORT).show();
            // The local code is dropped only after the server confirms, so after a failed cancel
            // ReservationInfoTask still finds the stored code.
            preferences.remove("codigo_reserva");
        }
        else {
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected Void doInBackground(Void... data) {
        return cancelReservation(data);
    }

    @Override
    protected void onPostExecute(Void v) {
        showResult(v);
    }

}
