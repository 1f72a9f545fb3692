/*
 * Sends changed employee data to the server. The caller supplies the fields through addParam
 * before executing. doInBackground posts and polls for the reply, and onPostExecute shows a toast
 * and calls the listener's onSaved only on an OK 'respuesta'.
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

public class EmployeeUpdateTask extends AsyncTask<Void, Void, Void> {

    private Callback listener;
    private Context context;
    private PostRequest request;

    private boolean succeeded = false;

    public EmployeeUpdateTask(Callback listener, Context context) {
        this.listener = listener;
        this.context = context;

        request = new PostRequest(context, "empleado_modificar.php");

    }

    protected Void update(Void... none) {

        int retries = 0;

        // The request is sent at this point, so addParam belongs before execute.
        request.send();

        // Wait for response

        while (request.getResponse() == null) {
            SystemClock.sleep(500);

            // Waits in 500 ms steps and stops after six of them (about 3 s), leaving succeeded
            // false.
            if (retries == 5)
                return null;

            retries++;

        }

        String response = request.getResponse();

        if (response != null) {

            JSONObject responseJson = null;

            try {
                responseJson = new JSONObject(response);
                // Any reply that isn't JSON with 'respuesta' equal to OK counts as failure,
                // including parse errors, which are caught silently.
                String res = responseJson.getString("respuesta");

                if (res.equals("OK"))
                    succeeded = true;

            } catch (JSONException e) {
            }

        }

        return null;

    }

    public void addParam(String name, String value) {
        request.putParam(name, value);
    }

    protected void onUpdateFinished(Void result) {

        super.onPostExecute(result);

        if (succeeded) {
            Toast.makeText(context, "Empleado modificado correctamente", Toast.LENGTH_SHORT).show();
            // The listener hears only about success; failures reach the user through a toast
            // alone.
            listener.onSaved();
        } else
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected Void doInBackground(Void... none) {
        return update(none);
    }

    @Override
    protected void onPostExecute(Void result) {
        onUpdateFinished(result);
    }

}
