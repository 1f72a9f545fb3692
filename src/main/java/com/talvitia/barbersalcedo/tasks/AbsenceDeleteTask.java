/*
 * Deletes one absence of an employee on the server, matched by the employee id plus the absence's
 * description and both dates. The parameters are fixed in the constructor. doInBackground sends
 * and polls, and onPostExecute shows a toast and calls the listener's onSaved only when the
 * reply's 'respuesta' is OK.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.model.Absence;
import com.talvitia.barbersalcedo.model.Employee;
import com.talvitia.barbersalcedo.util.PostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AbsenceDeleteTask extends AsyncTask<Void, Void, Void> {

    private Callback listener;
    private Context context;
    private PostRequest request;

    private boolean succeeded = false;

    public AbsenceDeleteTask(Callback listener, Context context, Employee employee, Absence absence) {
        this.listener = listener;
        this.context = context;

        request = new PostRequest(context, "empleado_ausencia_borrar.php");
        // The absence is identified only by these four values together; no separate absence id is
        // sent.
        request.putParam("id_empleado", employee.employeeId);
        request.putParam("descripcion", absence.description);
        request.putParam("fecha_ini", absence.startDate);
        request.putParam("fecha_fin", absence.endDate);

    }

    protected Void delete(Void... none) {

        int retries = 0;

        request.send();

        // Wait for response

        while (request.getResponse() == null) {
            // Waits in 500 ms steps. If there is no reply after six sleeps (about 3 s), it returns
            // with succeeded false and the error toast follows.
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
                // Only a JSON reply whose 'respuesta' equals exactly OK counts as success; parse
                // errors are swallowed.
                String res = responseJson.getString("respuesta");

                if (res.equals("OK"))
                    succeeded = true;

            } catch (JSONException e) {
            }

        }

        return null;

    }

    protected void onDeleteFinished(Void result) {

        super.onPostExecute(result);

        if (succeeded) {
            Toast.makeText(context, "Ausencia borrada correctamente", Toast.LENGTH_SHORT).show();
            // onSaved runs on the UI thread, since onPostExecute does, so the listener may update
            // views directly.
            listener.onSaved();
        } else
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected Void doInBackground(Void... none) {
        return delete(none);
    }

    @Override
    protected void onPostExecute(Void result) {
        onDeleteFinished(result);
    }

}
