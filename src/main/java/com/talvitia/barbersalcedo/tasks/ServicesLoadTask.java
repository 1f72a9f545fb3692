/*
 * Fetches the services for the reservation code saved in Preferences, lets the user pick one in a
 * dialog, and opens ReservasActivity with that choice. loadServices runs in the background and
 * returns "OK", "NOK" for a non-OK answer, or null for a timeout or bad JSON. handleResult runs on
 * the UI thread and maps these results to the dialog, an already-booked toast, or an error toast.
 * On OK, the stored codigo_reserva is removed before the dialog opens. setEmployeeId must be
 * called before the user picks a service, because its value is read only in the click handler.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.widget.Toast;

import com.talvitia.barbersalcedo.ReservasActivity;
import com.talvitia.barbersalcedo.model.ServiceItem;
import com.talvitia.barbersalcedo.util.HtmlText;
import com.talvitia.barbersalcedo.util.PostRequest;
import com.talvitia.barbersalcedo.util.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesLoadTask extends AsyncTask<Void, Void, String> {

    private Context context;
    private PostRequest request;
    private Preferences storage;
    private ArrayList<ServiceItem> services = new ArrayList<>();
    /**
     * Passed unchanged as the id_empleado extra, and stays null if setEmployeeId is never called.
     */
    private String employeeId;

    public ServicesLoadTask(Context context) {
        this.context = context;
        storage = new Preferences(context);
        request = new PostRequest(context, "servicio_select_todos.php");
        request.putParam("codigo_reserva", storage.getString("codigo_reserva", ""));
    }

    private void showServiceDialog() {
        // Labels are built in the same order as services, so the dialog's which index selects the
        // matching ServiceItem in the click handler.
        Spanned[] fromHtml = new Spanned[services.size()];
        for(int i = 0; i < services.size(); i++) {
            // For example, a service named Corte gives "<B>Corte</B> (" followed by getDuration()
            // and ")", so only the name is shown in bold.
            String html = "<B>" + services.get(i).name + "</B> (" + services.get(i).getDuration() + ")";
            fromHtml[i] = new HtmlText(html).toSpanned();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("¿Qué servicio desea?");
        builder.setItems(fromHtml, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(context != null) {
                    Intent intent = new Intent(context, ReservasActivity.class);
                    intent.putExtra("id_empleado", employeeId);
                    intent.putExtra("id_servicio", services.get(which).id);
                    intent.putExtra("nombre", services.get(which).name);
                    intent.putExtra("minutos", services.get(which).minutes);
                    intent.putExtra("precio", services.get(which).price);
                    context.startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected String loadServices(Void... data) {
        request.send();

        int tries = 0;

        // Same wait as in ServicesFetchTask: six 500 ms sleeps, about 3 s, before returning null.
        while(request.getResponse() == null) {
            SystemClock.sleep(500);
            if(tries == 5) {
                return null;
            }
            tries++;
        }

        String responseText = request.getResponse();
        if(responseText != null) {
            try {
                JSONObject response = new JSONObject(responseText);
                String answer = response.getString("respuesta");
                if(answer.equals("OK")) {
                    JSONArray jsonArray = new JSONArray(response.getString("servicios"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        int id = json.getInt("id_servicio");
                        String nombre = json.getString("nombre");
                        int minutos = json.getInt("minutos");
                        double precio = json.getDouble("precio");
                        ServiceItem service = new ServiceItem(id, nombre, minutos, precio);
                        services.add(service);
                    }
                    return "OK";
                } else {
                    // NOK is kept apart from null so that handleResult can tell a server refusal
                    // from a failure and show the already-booked toast instead of the error toast.
                    return "NOK";
                }
            } catch (JSONException e) {
                // A PostRequest exception leaves the text ERROR, which is not JSON, so that case
                // also ends here as null.
                return null;
            }
        }
        return null;
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
        if(result != null) {
            if(result.equals("OK")) {
                // Si cargó el servicio, eliminar la reserva que había en el almacenamiento
                storage.remove("codigo_reserva");
                showServiceDialog();
            } else {
                Toast.makeText(context, "Usted ya ha reservado cita", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();
        }
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    @Override
    protected String doInBackground(Void... data) { return loadServices(data); }

    @Override
    protected void onPostExecute(String result) { handleResult(result); }
}
