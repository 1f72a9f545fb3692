/*
 * Deletes one service, identified by the id given to the constructor, and reports success through
 * a Callback. deleteService posts the id, polls for the reply and sets success on an OK status.
 * showResult, run from onPostExecute on the UI thread, shows the outcome in a toast and calls
 * callback.onSaved only after a successful delete.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.util.PostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDeleteTask extends AsyncTask<Void, Void, Void> {

    private Callback callback;
    private Context context;
    private PostRequest request;
    /**
     * Written in the background; it stays false after a timeout, bad JSON or a non-OK status.
     */
    private boolean success = false;

    public ServiceDeleteTask(Callback callback, Context context, int serviceId) {
        this.callback = callback;
        this.context = context;
        request = new PostRequest(context, "servicio_borrar.php");
        request.putParam("id_servicio", serviceId);
    }

    protected Void deleteService(Void... data) {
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
                    success = true;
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

        if(success) {
            Toast.makeText(context, "Servicio borrado correctamente", Toast.LENGTH_SHORT).show();
            // Uses onSaved, the same hook that ServiceCreateTask and ServiceUpdateTask call on
            // success.
            callback.onSaved();
        }
        else {
            // A failure shows only the toast, and the callback is not called.
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected Void doInBackground(Void... data) {
        return deleteService(data);
    }

    @Override
    protected void onPostExecute(Void v) {
        showResult(v);
    }

}
