/*
 * Downloads the full service list from servicio_select_todos.php in the background and hands it to
 * a Callback on the UI thread. The constructor prepares the PostRequest with an empty
 * codigo_reserva. doInBackground runs loadServices, which sends the request, parses the JSON into
 * ServiceItem objects in services, and returns "OK" or null. onPostExecute runs handleResult,
 * which passes that list to callback.onResult or shows an error toast.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.model.ServiceItem;
import com.talvitia.barbersalcedo.util.PostRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesFetchTask extends AsyncTask<Void, Void, String> {

    private Context context;
    private PostRequest request;
    private Callback callback;
    /**
     * Filled on the background thread and read in handleResult; AsyncTask makes those writes
     * visible to onPostExecute.
     */
    private ArrayList<ServiceItem> services = new ArrayList<>();

    public ServicesFetchTask(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
        request = new PostRequest(context, "servicio_select_todos.php");
        request.putParam("codigo_reserva", "");
    }

    protected String loadServices(Void... data) {
        request.send();

        int tries = 0;

        // Polls with 500 ms sleeps, and the tries check comes after the sleep, so it returns null
        // after six sleeps, about 3 s.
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
                // Any answer other than OK falls through to the final return null, so the user
                // sees the same error toast as for a timeout or a parse failure.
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
                }
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
        if(result != null) {
            callback.onResult(services);
        } else {
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String doInBackground(Void... data) { return loadServices(data); }

    @Override
    protected void onPostExecute(String result) { handleResult(result); }
}
