/*
 * Fetches an HTML listing of direct bookings from the server and shows it in a WebView inside a
 * dialog. load stores the raw reply on the worker thread. onPostExecute then shows it, or an error
 * toast when no reply arrived within the wait.
 */
package com.talvitia.barbersalcedo.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Toast;

import com.talvitia.barbersalcedo.util.PostRequest;

public class DirectBookingsTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private PostRequest request;

    private boolean succeeded = false;

    private String html = "";

    public DirectBookingsTask(Context context) {
        this.context = context;

        request = new PostRequest(context, "reservas_directas.php");

    }

    private void showBookings() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Reservas directas");

        WebView web = new WebView(context);
        // JavaScript and file access are off, so the page is shown only as static markup.
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        // The base and history URLs are empty, and the reply is loaded as UTF-8 HTML text rather
        // than fetched from a URL.
        web.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

        builder.setView(web);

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

            // Any non-null reply counts as success and is shown unparsed, whatever it contains.
            succeeded = true;
            html = response;

        }

        return null;

    }

    protected void onLoadFinished(Void result) {

        super.onPostExecute(result);

        if (succeeded)
            showBookings();
        else
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();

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
