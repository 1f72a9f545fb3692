/*
 * Sends a service's changed fields to the server and reports success through a Callback. The
 * fields are added with the setParam overloads before execute. updateService posts them, polls for
 * the reply and sets success on an OK status. showResult, on the UI thread, shows a toast and
 * calls callback.onSaved only when success is true.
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

public class ServiceUpdateTask extends AsyncTask<Void, Void, Void> {

    private Callback callback;
    private Context context;
    private PostRequest request;
    /**
     * Stays false after a timeout, bad JSON or any non-OK status.
     */
    private boolean success = false;

    public ServiceUpdateTask(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
        request = new PostRequest(context, "servicio_modificar.php");
    }

    protected Void updateService(Void... data) {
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

    /**
     * The int, double and String overloads must be called before execute, because the request is
     * sent from doInBackground.
     */
    public void setParam(String key, int value) {
        request.putParam(key, value);
    }

    public void setParam(String key, double value) {
        request.putParam(key, value);
    }

    public void setParam(String key, String value) {
        request.putParam(key, value);
    }

    protected void showResult(Void v) {
        super.onPostExecute(v);

        if(success) {
            Toast.makeText(context, "Servicio modificado correctamente", Toast.LENGTH_SHORT).show();
            callback.onSaved();
        }
        else {
            // A failure shows only the toast and does not call the callback.
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected Void doInBackground(Void... data) {
        return updateService(data);
    }

    @Override
    protected void onPostExecute(Void v) {
        showResult(v);
    }

}
