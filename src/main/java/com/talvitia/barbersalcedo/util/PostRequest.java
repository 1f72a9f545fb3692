/*
 * Sends a form-encoded HTTP POST to a backend script and keeps the reply text for the caller.
 * Callers set fields with putParam and then call send, which adds device fields, writes the
 * encoded map and reads the body. After that, getResponse returns the body, null if the status was
 * not 200, or ERROR after any exception. send blocks until the exchange finishes, so it must run
 * off the UI thread.
 */
package com.talvitia.barbersalcedo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PostRequest {

    private Context context;
    private HashMap<String, String> params = new HashMap<>();
    private String scriptName = "";
    /**
     * Taken from the url_base system property when it is set, otherwise the default. scriptName is
     * appended directly, so the base must end with a slash.
     */
    private String url_base = System.getProperty("url_base", "http://www.backend.example/pelus/");
    private String response = null;

    public PostRequest(Context context, String scriptName) {
        this.context = context;
        this.scriptName = scriptName;
    }

    private String encodeParams() throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // HashMap order is not fixed, so field order in the body can vary. Each key and value is
        // URL-encoded as UTF-8; for example, {a: "x y"} becomes a=x+y.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if(first) first = false;
            else result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    private void addDeviceParams() {
        int versionCode = 0;
        String packageName = "";
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            packageName = context.getApplicationContext().getPackageName();
        } catch (PackageManager.NameNotFoundException e) {}
        // These go into the same map as the caller's fields, so a caller key with one of these
        // names is overwritten on every send.
        this.putParam("versionCode", versionCode);
        this.putParam("packageName", packageName);
        this.putParam("dispositivo", Build.MANUFACTURER + " " + Build.MODEL);
        this.putParam("android", Build.VERSION.SDK_INT);
        this.putParam("id_negocio", 1);
    }

    public String getResponse() {
        return response;
    }

    public void putParam(String key, double value) {
        params.put(key, Double.toString(value));
    }

    public void putParam(String key, int value) {
        params.put(key, Integer.toString(value));
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public void send() {
        addDeviceParams();

        try {
            URL url = new URL(url_base + scriptName);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(this.encodeParams());
            writer.flush();
            writer.close();
            os.close();

            // Any other status leaves response as it was, which is null on a first send.
            if(connection.getResponseCode() == 200) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line=br.readLine()) != null) { sb.append(line); }
                br.close();
                response = sb.toString();
                if((response.length() > 0) && response.charAt(0) == '\uFEFF') { // BOM usado para indicar tipo de codificación
                    response = response.substring(1);
                }
            }
        } catch (Exception e) {
            response = "ERROR";
        }
    }
}
