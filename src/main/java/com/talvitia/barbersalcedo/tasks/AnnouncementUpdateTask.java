/*
 * Saves the announcement title and description on the server and reports the result with a toast.
 * Both values are fixed at construction, and empty strings are sent as they are, which the admin
 * menu uses to clear the announcement. No listener is involved, and the local Preferences cache is
 * not touched.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.talvitia.barbersalcedo.util.PostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementUpdateTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private PostRequest request;

    private boolean succeeded = false;

    public AnnouncementUpdateTask(Context context, String title, String description) {
        this.context = context;

        request = new PostRequest(context, "anuncio_actualizar.php");
        request.putParam("titulo", title);
        request.putParam("descripcion", description);

    }

    protected Void update(Void... none) {

        int retries = 0;

        request.send();

        // Wait for response

        while (request.getResponse() == null) {
            // Polls every 500 ms and gives up after six sleeps (about 3 s), leaving succeeded
            // false.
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
                String res = responseJson.getString("respuesta");

                // Success needs a JSON reply whose 'respuesta' is exactly OK. Anything else,
                // including a parse error, gives the error toast.
                if (res.equals("OK"))
                    succeeded = true;

            } catch (JSONException e) {
            }

        }

        return null;

    }

    protected void onUpdateFinished(Void result) {

        super.onPostExecute(result);

        if (succeeded)
            Toast.makeText(context, "Anuncio actualizado correctamente", Toast.LENGTH_SHORT).show();
        else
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
