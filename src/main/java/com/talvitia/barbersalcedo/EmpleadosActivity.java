/*
 * Admin screen that lists employees and edits them and their absences through dialogs. Every
 * change runs a task on the thread pool with this activity passed in as its Callback. onSaved
 * reloads the whole list through EmployeeLoadTask. The load's onResult rebuilds empleados and
 * binds a fresh adapter. onCreate starts that same load, so the list stays empty until the first
 * result arrives. The employee dialog's weekly grid has seven rows in fixed order. Filling it and
 * reading it back both rely on the row index being the day number minus one.
 */
package com.talvitia.barbersalcedo;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvitia.barbersalcedo.adapters.EmpleadoAdapter;
import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.model.Absence;
import com.talvitia.barbersalcedo.model.Employee;
import com.talvitia.barbersalcedo.model.ShiftSlot;
import com.talvitia.barbersalcedo.tasks.AbsenceCreateTask;
import com.talvitia.barbersalcedo.tasks.AbsenceDeleteTask;
import com.talvitia.barbersalcedo.tasks.EmployeeCreateTask;
import com.talvitia.barbersalcedo.tasks.EmployeeDeleteTask;
import com.talvitia.barbersalcedo.tasks.EmployeeLoadTask;
import com.talvitia.barbersalcedo.tasks.EmployeeUpdateTask;
import com.talvitia.barbersalcedo.util.ValueParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmpleadosActivity extends AppCompatActivity implements Callback {
    /**
     * Indexed by day minus one, so day 1 is Lunes and day 7 is Domingo, the same numbering stored
     * in "dia".
     */
    private static final String[] DIAS = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"};
    // First shift from-to, second shift from-to: h1 to h4 of the horario
    private static final int[] HORAS = {R.id.EditText_h1, R.id.EditText_h2, R.id.EditText_h3, R.id.EditText_h4};

    /**
     * onResult replaces this list instead of changing it, and the adapter keeps the list it was
     * given. cargarLista must therefore run after every replacement, or the screen keeps showing
     * the old list.
     */
    private ArrayList<Employee> empleados = new ArrayList<>();

    /**
     * Builds the seven-row week grid and, for an existing employee, fills in the name and each
     * stored slot. For a new employee, item is null and every field stays blank.
     */
    private View crearDialogoEmpleado(Employee item) {
        final View d = getLayoutInflater().inflate(R.layout.dialog_empleado, null);
        LinearLayout layoutHorario = (LinearLayout) d.findViewById(R.id.layout_horario);

        for (int dia = 1; dia <= 7; dia++) {
            View fila = getLayoutInflater().inflate(R.layout.elemento_horario, layoutHorario, false);
            ((TextView) fila.findViewById(R.id.tv_dia)).setText(DIAS[dia - 1]);
            layoutHorario.addView(fila);
        }

        if (item != null) {
            ((EditText) d.findViewById(R.id.EditText_nombre)).setText(item.name);
            for (ShiftSlot slot : item.schedule) {
                // The row index is slot.day minus one. For example, a slot with day 3 (Miércoles)
                // fills row 2. Days without a slot keep empty fields.
                View fila = layoutHorario.getChildAt(slot.day - 1);
                // This order matches HORAS, so start1 goes to h1, end1 to h2, start2 to h3 and
                // end2 to h4.
                String[] horas = {slot.start1, slot.end1, slot.start2, slot.end2};
                for (int i = 0; i < 4; i++) {
                    ((EditText) fila.findViewById(HORAS[i])).setText(horas[i]);
                }
            }
        }
        return d;
    }

    /**
     * Reads the grid back into a JSON array with one object per day: dia plus h1 to h4. Days whose
     * four fields are all blank are left out. For example, Wednesday filled with
     * 09:00/14:00/16:00/20:00 and Saturday with only 10:00/13:00 produce two entries, dia 3 and
     * dia 6, and Saturday's h3 and h4 are sent as empty strings.
     */
    private void guardarEmpleado(View d, Employee item) {
        String nombre = ((EditText) d.findViewById(R.id.EditText_nombre)).getText().toString();
        LinearLayout layoutHorario = (LinearLayout) d.findViewById(R.id.layout_horario);
        JSONArray horario = new JSONArray();

        try {
            for (int dia = 1; dia <= 7; dia++) {
                View fila = layoutHorario.getChildAt(dia - 1);
                JSONObject turno = new JSONObject();
                boolean trabaja = false;
                turno.put("dia", dia);
                for (int i = 0; i < 4; i++) {
                    String hora = ((EditText) fila.findViewById(HORAS[i])).getText().toString();
                    turno.put("h" + (i + 1), hora);
                    // A day counts as worked if any one of its four fields is non-empty. The text
                    // of the times is not validated here.
                    trabaja |= !hora.equals("");
                }
                if (trabaja) {
                    horario.put(turno);
                }
            }
        } catch (JSONException e) {
        }

        // A null item means the dialog was opened for a new employee, so it creates. Otherwise it
        // updates by the employee's id, resending both the name and the whole week.
        if (item == null) {
            EmployeeCreateTask task = new EmployeeCreateTask(this, this);
            task.addParam("nombre", nombre);
            task.addParam("horario", horario.toString());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            EmployeeUpdateTask task = new EmployeeUpdateTask(this, this);
            task.addParam("id_empleado", item.employeeId);
            task.addParam("nombre", nombre);
            task.addParam("horario", horario.toString());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shared by create (item null) and edit. The positive button saves whatever is in the grid at
     * that moment, and no button is defined to cancel.
     */
    private void mostrarEmpleado(final Employee item) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View d = crearDialogoEmpleado(item);

        builder.setTitle(item == null ? "Nuevo empleado" : "Modificar empleado");
        builder.setView(d);
        builder.setPositiveButton(item == null ? "Crear" : "Modificar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                guardarEmpleado(d, item);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void mostrarOpciones(final int position) {
        // The positions in this array are the switch cases below, so reorder or insert entries in
        // both places together.
        final String[] opciones = {"Editar empleado", "Eliminar empleado", "Añadir ausencia", "Eliminar ausencia"};
        // The employee is taken from the list as it stands when the row is tapped. The dialogs
        // that follow keep working on that object even if a reload replaces the list.
        final Employee item = empleados.get(position);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Opciones");
        builder.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        mostrarEmpleado(item);
                        break;
                    case 1:
                        confirmarBorrado(item);
                        break;
                    case 2:
                        mostrarAusencia(item);
                        break;
                    case 3:
                        elegirAusencia(item);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void confirmarBorrado(final Employee item) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Borrar empleado");
        builder.setMessage("Nombre: " + item.name + "\n\n¿Desea borrar el empleado?");
        builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new EmployeeDeleteTask(EmpleadosActivity.this, EmpleadosActivity.this, item.employeeId)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", null);
        builder.create().show();
    }

    private void mostrarAusencia(final Employee item) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View d = getLayoutInflater().inflate(R.layout.dialog_ausencia, null);

        builder.setTitle("Añadir ausencia");
        builder.setView(d);
        builder.setPositiveButton("Añadir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String descripcion = ((EditText) d.findViewById(R.id.EditText_descripcion)).getText().toString();
                String fechaIni = ((EditText) d.findViewById(R.id.EditText_fecha_ini)).getText().toString();
                String fechaFin = ((EditText) d.findViewById(R.id.EditText_fecha_fin)).getText().toString();
                ValueParser parser = new ValueParser();

                // Both dates must pass the yyyy-MM-dd check, or no task runs and only a toast is
                // shown. The dialog closes either way, so the user has to reopen it to retry.
                if (parser.isValidDate(fechaIni, "yyyy-MM-dd") && parser.isValidDate(fechaFin, "yyyy-MM-dd")) {
                    AbsenceCreateTask task = new AbsenceCreateTask(EmpleadosActivity.this, EmpleadosActivity.this);
                    task.addParam("id_empleado", item.employeeId);
                    task.addParam("descripcion", descripcion);
                    task.addParam("fecha_ini", fechaIni);
                    task.addParam("fecha_fin", fechaFin);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(EmpleadosActivity.this, "Fecha no válida (aaaa-mm-dd)", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void elegirAusencia(final Employee item) {
        // Labels follow the order of item.absences, so the tapped index maps straight back to the
        // same Absence. An employee with no absences gets an empty list dialog.
        String[] ausencias = new String[item.absences.size()];
        for (int i = 0; i < ausencias.length; i++) {
            Absence absence = item.absences.get(i);
            ausencias[i] = absence.description + " (" + absence.startDate + " - " + absence.endDate + ")";
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Eliminar ausencia");
        builder.setItems(ausencias, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmarBorradoAusencia(item, item.absences.get(which));
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void confirmarBorradoAusencia(final Employee item, final Absence absence) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Borrar ausencia");
        builder.setMessage(absence.description + "\n" + absence.startDate + " - " + absence.endDate
                + "\n\n¿Desea borrar la ausencia?");
        builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The task receives both the employee and the chosen absence object, not only an
                // id.
                new AbsenceDeleteTask(EmpleadosActivity.this, EmpleadosActivity.this, item, absence)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", null);
        builder.create().show();
    }

    /**
     * Binds a new adapter over the current empleados on every call and re-attaches the click
     * handler. The click handler passes the tapped position on to mostrarOpciones.
     */
    private void cargarLista() {
        ListView listView = (ListView) findViewById(R.id.listado_empleados);
        listView.setAdapter(new EmpleadoAdapter(this, empleados));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mostrarOpciones(position);
            }
        });
    }

    @Override
    public void onResult(Object obj) {
        if (obj != null) {
            empleados = new ArrayList<>();

            ArrayList<Object> objects = (ArrayList<Object>) obj;
            for (Object o : objects) {
                if (o instanceof Employee) {
                    empleados.add((Employee) o);
                }
            }
        }
        cargarLista();
    }

    @Override
    public void onSaved() {
        // Every save, delete or absence change ends with a full reload from the server instead of
        // patching the local list.
        new EmployeeLoadTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onFinish() {
        finish();
    }

    /**
     * Takes a View, the shape of a click handler. It opens the employee dialog with no item, so
     * saving creates a new employee.
     */
    public void onCrearEmpleado(View v) {
        mostrarEmpleado(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empleados);

        // Starts the first load the same way a save does.
        onSaved();
    }
}
