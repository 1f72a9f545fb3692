/*
 * Builds an employee from a JSON string. It reads the id and name, then turns each 'horario' entry
 * into a ShiftSlot and each 'ausencias' entry into an Absence, keeping the server's order. All
 * parsing happens in the constructor. The public lists start empty, so they are never null even
 * when parsing fails.
 */
package com.talvitia.barbersalcedo.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Employee {

    public String employeeId;
    public String name;
    public ArrayList<ShiftSlot> schedule = new ArrayList<ShiftSlot>();
    public ArrayList<Absence> absences = new ArrayList<Absence>();

    public Employee(String employeeDataJsonString) {

        JSONObject employeeDataJson;

        try {

            employeeDataJson = new JSONObject(employeeDataJsonString);

            // A missing key or a wrong type throws JSONException and jumps to the catch. Fields
            // and list entries read before the failure stay set; later ones stay null or empty.
            employeeId = employeeDataJson.getString("id_empleado");
            name = employeeDataJson.getString("nombre");

            // 'horario' is fetched with getString and then parsed as its own JSONArray;
            // 'ausencias' is read the same way below.
            JSONArray employeeSchedule = new JSONArray(employeeDataJson.getString("horario"));

            for (int i = 0; i < employeeSchedule.length(); i++) {

                JSONObject day = employeeSchedule.getJSONObject(i);

                int dia = day.getInt("dia");
                String h1 = day.getString("h1");
                String h2 = day.getString("h2");
                String h3 = day.getString("h3");
                String h4 = day.getString("h4");

                // h1 and h2 become the first start/end pair, and h3 and h4 the second.
                ShiftSlot shiftSlot = new ShiftSlot(dia, h1, h2, h3, h4);

                schedule.add(shiftSlot);

            }

            JSONArray employeeAbsences = new JSONArray(employeeDataJson.getString("ausencias"));

            for (int i = 0; i < employeeAbsences.length(); i++) {

                JSONObject absencesJSON = employeeAbsences.getJSONObject(i);

                String description = absencesJSON.getString("descripcion");
                String startDate = absencesJSON.getString("fecha_ini");
                String endDate = absencesJSON.getString("fecha_fin");

                Absence absence = new Absence(description, startDate, endDate);

                absences.add(absence);

            }

        } catch (JSONException e) {
            // Errors are only logged, so the caller gets a partly filled object and no exception.
            Log.v("gsearch", "JSON Exception: " + e.getMessage());
        }

    }

}
