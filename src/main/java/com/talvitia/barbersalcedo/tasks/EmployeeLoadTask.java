/*
 * Loads every employee from the server and passes them to a Callback. loadEmployees posts the
 * request, polls for the reply and turns each entry of the empleados array into an Employee.
 * showResult, run from onPostExecute on the UI thread, then calls callback.onResult with the list
 * or shows an error toast.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.ArrayList;

import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.model.Employee;
import com.talvitia.barbersalcedo.util.PostRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeLoadTask extends AsyncTask<Void, Void, String> {

    private Callback callback;
    private Context context;
    private PostRequest request;
    /**
     * Written on the background thread and handed to the callback only after a successful parse.
     */
    private ArrayList<Employee> employees = new ArrayList<>();

    public EmployeeLoadTask(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
        request = new PostRequest(context, "empleado_select_todos.php");
    }

    protected String loadEmployees(Void... data) {
        int numberOfAttempts = 0;
        String result = null;

        request.send();

        // Waits at most six 500 ms sleeps, about 3 seconds, then returns null, which leads to the
        // error toast.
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
                result = jsonObject.getString("respuesta");

                // Only an OK status keeps a non-null result; any other status becomes null, so
                // showResult cannot tell a refusal from a timeout.
                if(result.equals("OK")) {
                    // getString turns a nested array into its JSON text, so empleados is accepted
                    // either as an array or as an encoded string.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("empleados"));

                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // Each element goes to Employee as JSON text; an empty array gives the
                        // callback an empty list.
                        Employee employee = new Employee(json.toString());
                        employees.add(employee);
                    }

                    result = "OK";
                }
                else {
                    result = null;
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
            callback.onResult(employees);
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
