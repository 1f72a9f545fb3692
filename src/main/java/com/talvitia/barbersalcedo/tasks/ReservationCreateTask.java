/*
 * createReservation runs on the background thread, posts the collected parameters, polls for the
 * reply and marks success on an OK status. showResult then shows a toast on the UI thread and
 * notifies the callback. When storeCode is true, the returned codigo_reserva is saved in
 * Preferences, where ReservationInfoTask and BarberPickTask read it.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.util.Preferences;
import com.talvitia.barbersalcedo.util.PostRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a reservation from the parameters set through setParam and reports success through
 * callback.onFinish, which closes the booking screen.
 */
public class ReservationCreateTask extends AsyncTask<Void, Void, Void> {

    private Callback callback;
    private Context context;
    private PostRequest request;
    private boolean success = false;
    /**
     * Set by the caller; when false, any code already in Preferences is left untouched.
     */
    private boolean storeCode = false;

    public ReservationCreateTask(Callback callback, Context context, boolean storeCode) {
        this.callback = callback;
        this.context = context;
        request = new PostRequest(context, "reserva_crear.php");
        this.storeCode = storeCode;
    }

    protected Void createReservation(Void... data) {
        int numberOfAttempts = 0;

        request.send();

        // Waits at most six 500 ms sleeps, about 3 seconds, and then leaves success false.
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
                    // If an OK reply has no codigo_reserva this throws, so success stays false and
                    // the error toast appears.
                    String code = jsonObject.getString("codigo_reserva");
                    if(storeCode) {
                        // Saved on the background thread, before the UI learns the result.
                        new Preferences(context).putString("codigo_reserva", code);
                    }
                    success = true;
                }
            }
            catch(JSONException e) {
                // respuesta no válida: se trata como error
            }
        }

        return null;
    }

    /**
     * Parameters must be set before execute, because the request is sent from doInBackground.
     */
    public void setParam(String key, int value) {
        request.putParam(key, value);
    }

    public void setParam(String key, String value) {
        request.putParam(key, value);
    }

    protected void showResult(Void v) {
        super.onPostExecute(v);

        if(success) {
            Toast.makeText(context, "RESERVA CONFIRMADA", Toast.LENGTH_SHORT).show();
            callback.onFinish();
        }
        else {
            // Failure uses a long toast and does not notify the callback.
            Toast.makeText(context, "Error interno, llámenos para corregirlo", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected Void doInBackground(Void... data) {
        return createReservation(data);
    }

    @Override
    protected void onPostExecute(Void v) {
        showResult(v);
    }

}
