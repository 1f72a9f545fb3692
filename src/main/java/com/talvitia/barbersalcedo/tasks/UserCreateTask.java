/*
 * Registers a user by posting the caller's fields to usuario_crear.php. On an OK answer, it saves
 * the returned confirmation code and user id in Preferences. The caller fills the request with
 * addParam before execute. createUser runs in the background and records the outcome only in
 * succeeded, which handleResult reads on the UI thread to either show a toast and call
 * callback.onSaved or show an error toast.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.util.PostRequest;
import com.talvitia.barbersalcedo.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCreateTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private PostRequest request;
    private Callback callback;
    /**
     * Stays false on a timeout, a non-OK answer or a JSON error, and each of these leads to the
     * error toast.
     */
    private boolean succeeded = false;

    public UserCreateTask(Callback callback, Context context) {
        this.callback = callback;
        this.context = context;
        request = new PostRequest(context, "usuario_crear.php");
    }

    protected Void createUser(Void... data) {
        int tries = 0;

        request.send();

        // Gives up after six 500 ms sleeps, about 3 s, leaving succeeded false.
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
                    succeeded = true;
                    // Guardar código de confirmación e id_usuario en las preferencias
                    String confirmation_code = response.getString("codigo_confirmacion");
                    String user_id = response.getString("id_usuario");
                    Preferences storage = new Preferences(context);
                    storage.putString("codigo_confirmacion", confirmation_code);
                    storage.putString("id_usuario", user_id);
                }
            } catch (JSONException e) {
            }
        }

        // The return value is unused, because handleResult reads succeeded instead; JSON errors
        // above are dropped without touching it.
        return null;
    }

    /**
     * Must be called before execute, since send reads the parameter map in the background.
     */
    public void addParam(String key, String value) {
        request.putParam(key, value);
    }

    protected void handleResult(Void result) {
        super.onPostExecute(result);
        if(succeeded) {
            Toast.makeText(context, "Se ha enviado el código de confirmación al email", Toast.LENGTH_SHORT).show();
            callback.onSaved();
        } else {
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Void doInBackground(Void... data) { return createUser(data); }

    @Override
    protected void onPostExecute(Void result) { handleResult(result); }
}
