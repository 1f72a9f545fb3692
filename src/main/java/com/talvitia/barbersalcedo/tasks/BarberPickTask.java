/*
 * Fetches the barbers tied to the reservation code kept in Preferences and lets the user pick one.
 * doInBackground runs loadEmployees, which posts the request, polls for the reply and fills the
 * barbers list. onPostExecute passes the reply status to showResult on the UI thread. On OK,
 * showResult removes the stored code and shows showBarberDialog, where tapping a name starts
 * ServicesLoadTask for that employee id.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;

import com.talvitia.barbersalcedo.model.Employee;
import com.talvitia.barbersalcedo.util.Preferences;
import com.talvitia.barbersalcedo.util.PostRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarberPickTask extends AsyncTask<Void, Void, String> {

    private Context context;
    private PostRequest request;
    private Preferences preferences;
    /**
     * Filled on the background thread by loadEmployees and read only after onPostExecute, by
     * showBarberDialog and its click handler.
     */
    private ArrayList<Employee> barbers = new ArrayList<>();

    public BarberPickTask(Context context) {
        this.context = context;
        this.preferences = new Preferences(this.context);
        request = new PostRequest(this.context, "empleado_select_todos.php");
        // The code is read once, here, so a code stored after construction is not sent; when none
        // is stored an empty string is sent.
        String reservationCode = preferences.getString("codigo_reserva", "");
        request.putParam("codigo_reserva", reservationCode);
    }

    private void showBarberDialog() {
        String names[] = new String[barbers.size()];

        for(int i=0; i<barbers.size(); i++) {
            names[i] = barbers.get(i).name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("¿Qué barbero desea?");

        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(context != null) {
                    // which is the tapped row index, and it matches the barbers index because
                    // names was built from this list in the same order.
                    String employeeId = barbers.get(which).employeeId;
                    ServicesLoadTask task = new ServicesLoadTask(context);
                    task.setEmployeeId(employeeId);
                    task.executeOnExecutor(THREAD_POOL_EXECUTOR);
                }
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    protected String loadEmployees(Void... data) {
        int numberOfAttempts = 0;
        String result = null;

        request.send();

        // Polls every 500 ms and checks the count after each sleep, so it gives up after six
        // sleeps, about 3 seconds, and returns null.
        while(request.getResponse() == null) {
            SystemClock.sleep(500);
            if(numberOfAttempts == 5) {
                return result;
            }
            numberOfAttempts++;
        }

        String response = request.getResponse();

        if(response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing respuesta key throws JSONException and the result becomes null; any
                // other status string is returned unchanged for showResult to interpret.
                result = jsonObject.getString("respuesta");

                if(result.equals("OK")) {
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("empleados"));

                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        Employee employee = new Employee(json.toString());
                        barbers.add(employee);
                    }
                }
            }
            catch(JSONException e) {
                result = null;
            }
        }

        return result;
    }

    protected void showResult(String result) {
        super.onPostExecute(result);

        if(result != null) {
            // A non-null result other than OK came from a server reply and is reported as an
            // existing booking, while null means a timeout or unreadable JSON.
            if(result.equals("OK")) {
                // The stored code is cleared before the dialog opens, even if the user then picks
                // no barber.
                preferences.remove("codigo_reserva");
                showBarberDialog();
            }
            else {
                Toast.makeText(context, "Usted ya ha reservado cita", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected String doInBackground(Void... data) {
        return loadEmployees(data);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

}
