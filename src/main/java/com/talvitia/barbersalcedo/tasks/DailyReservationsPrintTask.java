/*
 * Downloads the reservation list for one date as an HTML page and shows it in a dialog that can
 * send it to the Android print service. loadReservations posts the date, polls for a reply, keeps
 * the raw body in html and sets loaded. showResult then opens showPrintDialog or shows an error
 * toast. The dialog's print button passes its WebView to printWebView.
 */
package com.talvitia.barbersalcedo.tasks;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Toast;

import com.talvitia.barbersalcedo.R;
import com.talvitia.barbersalcedo.util.PostRequest;

public class DailyReservationsPrintTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private PostRequest request;
    private String date = "";
    /**
     * Set only on the background thread when a reply arrives, and read in showResult after
     * onPostExecute.
     */
    private boolean loaded = false;
    private String html = "";

    public DailyReservationsPrintTask(Context context, String date) {
        this.context = context;
        request = new PostRequest(this.context, "reservas_fecha.php");
        this.date = date;
        request.putParam("fecha", this.date);
    }

    private void showPrintDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Reservas día " + date);

        final WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(false);
        // The body is shown exactly as returned, with JavaScript off and an empty base URL; it is
        // not parsed as JSON.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        builder.setView(webView);

        builder.setPositiveButton("Imprimir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss is called only when printWebView reports that a print job was handed
                // over.
                boolean printed = printWebView(webView);
                if(printed) {
                    dialog.dismiss();
                }
            }
        });

        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean printWebView(WebView webView) {
        boolean printed = false;

        // Printing from a WebView needs API 19, so below that the method returns false and nothing
        // is printed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            String jobName = context.getString(R.string.app_name) + " Document";
            PrintDocumentAdapter printDocumentAdapter = null;
            // From API 21 the adapter takes the job name; on API 19 and 20 only the no-argument
            // form exists.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                printDocumentAdapter = webView.createPrintDocumentAdapter(jobName);
            }
            else {
                printDocumentAdapter = webView.createPrintDocumentAdapter();
            }
            // Default attributes leave page size and color to the system print dialog.
            printManager.print(jobName, printDocumentAdapter, new PrintAttributes.Builder().build());
            printed = true;
        }

        return printed;
    }

    protected Void loadReservations(Void... data) {
        int numberOfAttempts = 0;

        request.send();

        // Waits at most six 500 ms sleeps, about 3 seconds, and then returns with loaded still
        // false.
        while(request.getResponse() == null) {
            SystemClock.sleep(500);
            if(numberOfAttempts == 5) {
                return null;
            }
            numberOfAttempts++;
        }

        String response = request.getResponse();

        // Any non-null body counts as loaded, even an empty one, because the reply carries no
        // status to check.
        if(response != null) {
            loaded = true;
            html = response;
        }

        return null;
    }

    protected void showResult(Void v) {
        super.onPostExecute(v);

        if(loaded) {
            showPrintDialog();
        }
        else {
            Toast.makeText(context, "Error interno, contacte con el servicio técnico", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected Void doInBackground(Void... data) {
        return loadReservations(data);
    }

    @Override
    protected void onPostExecute(Void v) {
        showResult(v);
    }

}
