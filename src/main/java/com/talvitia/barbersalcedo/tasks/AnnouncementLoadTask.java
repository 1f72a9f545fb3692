/*
 * Fetches the current announcement. If the server has one with both a title and a description, it
 * shows it in a dialog and caches both texts in Preferences. The constructor clears the cached
 * texts first, load fills title and description on the worker thread, and onPostExecute decides on
 * the UI thread between the dialog and a toast.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.talvitia.barbersalcedo.util.HtmlText;
import com.talvitia.barbersalcedo.util.PostRequest;
import com.talvitia.barbersalcedo.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementLoadTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private PostRequest request;
    private Preferences localPrefs;

    private boolean found = false;

    private String title = "";
    private String description = "";

    public AnnouncementLoadTask(Context context) {
        this.context = context;

        localPrefs = new Preferences(context);
        request = new PostRequest(context, "anuncio_select.php");

        // Clearing at construction means a failed or empty load leaves no stale text for the admin
        // announcement dialog to prefill.
        localPrefs.remove("anuncio_titulo");
        localPrefs.remove("anuncio_descripcion");


    }

    private void showAnnouncement() {

        // Caching happens only when the dialog is actually shown.
        localPrefs.putString("anuncio_titulo", title);
        localPrefs.putString("anuncio_descripcion", description);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        // The description is converted by HtmlText into a Spanned for the message, so markup in it
        // is rendered rather than shown as text.
        builder.setMessage(new HtmlText(description).toSpanned());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    protected Void load(Void... none) {

        int retries = 0;

        request.send();

        // Wait for response

        while (request.getResponse() == null) {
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

                if (res.equals("OK")) {

                    // found is set before the texts are read. An OK reply missing titulo therefore
                    // still counts as found with title left empty, and nothing is shown later.
                    found = true;

                    title = responseJson.getString("titulo");
                    description = responseJson.getString("descripcion");

                }

            } catch (JSONException e) {
            }

        }

        return null;

    }

    protected void onLoadFinished(Void result) {

        super.onPostExecute(result);

        if (found) {
            // An OK reply with an empty title or description shows nothing; this is how a cleared
            // announcement stays hidden.
            if (!title.equals("") & !description.equals(""))
                showAnnouncement();
        } else
            Toast.makeText(context, "No tiene ninguna cita reservada", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected Void doInBackground(Void... none) {
        return load(none);
    }

    @Override
    protected void onPostExecute(Void result) {
        onLoadFinished(result);
    }

}
