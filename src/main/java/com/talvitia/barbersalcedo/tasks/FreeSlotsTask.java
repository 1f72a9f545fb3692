/*
 * Asks the server for the free appointment times of one employee and one service, and returns them
 * through a Callback. loadSlots posts both ids, polls for the reply and turns each entry of
 * citas_libres into a ShiftSlotUnused. showResult, on the UI thread, then calls callback.onResult
 * with the list, or shows a toast and calls callback.onFinish.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.ArrayList;

import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.model.ShiftSlotUnused;
import com.talvitia.barbersalcedo.util.PostRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeSlotsTask extends AsyncTask<Void, Void, String> {

    private Callback callback;
    private Context context;
    private PostRequest request;
    private ArrayList<ShiftSlotUnused> slots = new ArrayList<>();

    public FreeSlotsTask(Callback callback, Context context, String employeeId, int serviceId) {
        this.callback = callback;
        this.context = context;
        request = new PostRequest(context, "reservas_select_posibles.php");
        request.putParam("id_servicio", serviceId);
        request.putParam("id_empleado", employeeId);
    }

    protected String loadSlots(Void... data) {
        int numberOfAttempts = 0;
        String result = null;

        request.send();

        // Waits at most six 500 ms sleeps, about 3 seconds, before giving up with a null result.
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

                if(result.equals("OK")) {
                    // Read as a string and parsed again, so citas_libres can arrive as a nested
                    // array or as encoded JSON text.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("citas_libres"));

                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // A missing fecha, hora or id_empleado throws and makes the whole result
                        // null, even if earlier slots were already added.
                        String reservationDate = json.getString("fecha");
                        String reservationTime = json.getString("hora");
                        String reservationIdEmployee = json.getString("id_empleado");
                        // Only the date, time and employee id come from the reply; the other slot
                        // fields get empty strings.
                        ShiftSlotUnused slot = new ShiftSlotUnused("", "", "", reservationDate, reservationTime, reservationIdEmployee, "");
                        slots.add(slot);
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
            callback.onResult(slots);
        }
        else {
            Toast.makeText(context, "Error interno, contáctenos para informar del error", Toast.LENGTH_SHORT).show();
            // On failure the caller gets onFinish instead of onResult, so it learns that the
            // search ended without slots.
            callback.onFinish();
        }

    }

    @Override
    protected String doInBackground(Void... data) {
        return loadSlots(data);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

}
