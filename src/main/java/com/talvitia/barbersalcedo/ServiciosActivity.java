/*
 * Manages the list of salon services: onCreate calls onSaved, which starts ServicesFetchTask, and
 * the fetched list comes back through onResult, which rebuilds the ListView. Tapping a row opens
 * an options dialog that leads either to a prefilled edit dialog or to a delete confirmation, and
 * a separate handler opens an empty create dialog. The create, update and delete tasks all receive
 * this activity as their Callback. Every row position used by the dialogs indexes into the shared
 * servicios list, so that list and the adapter showing it must stay the same instance between a
 * click and its dialog.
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
import android.widget.ListView;
import android.widget.RadioGroup;

import com.talvitia.barbersalcedo.adapters.ServicioAdapter;
import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.model.ServiceItem;
import com.talvitia.barbersalcedo.tasks.ServiceCreateTask;
import com.talvitia.barbersalcedo.tasks.ServiceDeleteTask;
import com.talvitia.barbersalcedo.tasks.ServiceUpdateTask;
import com.talvitia.barbersalcedo.tasks.ServicesFetchTask;
import com.talvitia.barbersalcedo.util.ValueParser;

import java.util.ArrayList;

public class ServiciosActivity extends AppCompatActivity implements Callback {
    /**
     * Backs the ServicioAdapter set in cargarLista. onResult replaces it with a new instance
     * rather than clearing it, which is why cargarLista must install a new adapter after every
     * result.
     */
    private ArrayList<ServiceItem> servicios = new ArrayList<>();

    /**
     * Reads the inputs from the dialog view d passed in, so d must be the inflated
     * dialog_servicio_crear layout that holds these ids.
     */
    private void crearServicio(View d) {
        EditText editTextNombre = (EditText) d.findViewById(R.id.EditText_nombre);
        EditText editTextPrecio = (EditText) d.findViewById(R.id.EditText_precio);
        RadioGroup rgrpTiempo = (RadioGroup) d.findViewById(R.id.rgrp_tiempo);

        String nombre = editTextNombre.getText().toString();
        double precio = new ValueParser().parseDouble(editTextPrecio.getText().toString(), 0d);
        // Stays 0 when no radio button is checked: getCheckedRadioButtonId then returns -1 and no
        // case matches.
        int minutos = 0;

        switch (rgrpTiempo.getCheckedRadioButtonId()) {
            case R.id.rbtn_10:
                minutos = 10;
                break;
            case R.id.rbtn_20:
                minutos = 20;
                break;
            case R.id.rbtn_30:
                minutos = 30;
                break;
            case R.id.rbtn_40:
                minutos = 40;
                break;
            case R.id.rbtn_50:
                minutos = 50;
                break;
            case R.id.rbtn_60:
                minutos = 60;
                break;
        }

        // The activity is passed as both constructor arguments. The thread pool executor lets this
        // task run alongside a fetch or delete instead of queuing behind it on the default serial
        // executor.
        ServiceCreateTask task = new ServiceCreateTask(this, this);
        task.setParam("nombre", nombre);
        task.setParam("precio", precio);
        task.setParam("minutos", minutos);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the same three values as crearServicio but also sends item.id, so the request names
     * the existing service; item is the entry captured when the edit dialog was opened.
     */
    private void editarServicio(View d, final ServiceItem item) {
        EditText editTextNombre = (EditText) d.findViewById(R.id.EditText_nombre);
        EditText editTextPrecio = (EditText) d.findViewById(R.id.EditText_precio);
        RadioGroup rgrpTiempo = (RadioGroup) d.findViewById(R.id.rgrp_tiempo);

        String nombre = editTextNombre.getText().toString();
        double precio = new ValueParser().parseDouble(editTextPrecio.getText().toString(), 0d);
        int minutos = 0;

        switch (rgrpTiempo.getCheckedRadioButtonId()) {
            case R.id.rbtn_10:
                minutos = 10;
                break;
            case R.id.rbtn_20:
                minutos = 20;
                break;
            case R.id.rbtn_30:
                minutos = 30;
                break;
            case R.id.rbtn_40:
                minutos = 40;
                break;
            case R.id.rbtn_50:
                minutos = 50;
                break;
            case R.id.rbtn_60:
                minutos = 60;
                break;
        }

        ServiceUpdateTask task = new ServiceUpdateTask(this, this);
        task.setParam("id_servicio", item.id);
        task.setParam("nombre", nombre);
        task.setParam("precio", precio);
        task.setParam("minutos", minutos);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each choice's index follows the order of opciones, so which 0 opens the editor and which 1
     * asks before deleting. Both receive the same list position.
     */
    private void mostrarOpciones(final int position) {
        final String[] opciones = {"Editar servicio", "Eliminar servicio"};

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Opciones");
        builder.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        mostrarEdicion(position);
                        break;
                    case 1:
                        confirmarBorrado(position);
                        break;
                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reuses the create layout, prefilled from the chosen item. The position must still be valid
     * in servicios when this runs.
     */
    private void mostrarEdicion(int position) {
        final ServiceItem item = servicios.get(position);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View d = getLayoutInflater().inflate(R.layout.dialog_servicio_crear,
                null);

        final EditText editTextNombre = (EditText) d.findViewById(R.id.EditText_nombre);
        final EditText editTextPrecio = (EditText) d.findViewById(R.id.EditText_precio);
        final RadioGroup rgrpTiempo = (RadioGroup) d.findViewById(R.id.rgrp_tiempo);

        editTextNombre.setText(item.name);
        // String.valueOf of a double always keeps a decimal part, so a price of 15 shows as
        // "15.0".
        editTextPrecio.setText(String.valueOf(item.price));

        // Only 10, 20, 30, 40, 50 or 60 selects a button. A stored value such as 45 leaves the
        // group unchecked, and saving without picking one then sends 0 minutes.
        switch (item.minutes) {
            case 10:
                rgrpTiempo.check(R.id.rbtn_10);
                break;
            case 20:
                rgrpTiempo.check(R.id.rbtn_20);
                break;
            case 30:
                rgrpTiempo.check(R.id.rbtn_30);
                break;
            case 40:
                rgrpTiempo.check(R.id.rbtn_40);
                break;
            case 50:
                rgrpTiempo.check(R.id.rbtn_50);
                break;
            case 60:
                rgrpTiempo.check(R.id.rbtn_60);
                break;
        }

        builder.setTitle("Modificar servicio");
        builder.setView(d);
        builder.setPositiveButton("Modificar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editarServicio(d, item);
                dialog.dismiss();
            }
        });
        builder.create();

        builder.show();
    }

    /**
     * Shows the item's details before deleting, e.g. "Nombre: Corte\nPrecio: 12.0\nTiempo: 30
     * minutos". Only "Sí" starts the delete task.
     */
    private void confirmarBorrado(int position) {
        final ServiceItem item = servicios.get(position);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Borrar servicio");
        builder.setMessage("Nombre: " + item.name + "\nPrecio: " + item.price
                + "\nTiempo: " + item.minutes + " minutos\n\n¿Desea borrar el servicio?");
        builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete is identified by item.id alone; the activity is again passed as both
                // context and callback.
                ServiceDeleteTask task = new ServiceDeleteTask(
                        ServiciosActivity.this,
                        ServiciosActivity.this,
                        item.id);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Installs a new adapter over the current servicios instance and rewires row clicks. The row
     * position is used directly as an index into servicios.
     */
    private void cargarLista() {
        ListView listView = (ListView) findViewById(R.id.listado_servicios);
        listView.setAdapter(new ServicioAdapter(this, servicios));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mostrarOpciones(position);
            }
        });
    }

    /**
     * obj must be an ArrayList, or the cast throws. Elements that are not ServiceItem are skipped.
     * A null result keeps the previous list, but the ListView is still rebuilt.
     */
    @Override
    public void onResult(Object obj) {
        if (obj != null) {
            servicios = new ArrayList<>();

            ArrayList<Object> objects = (ArrayList<Object>)obj;
            for (Object o : objects) {
                if (o instanceof ServiceItem) {
                    servicios.add((ServiceItem) o);
                }
            }
        }
        cargarLista();
    }

    /**
     * Starts a full reload of the service list, whose result arrives through onResult. onCreate
     * also uses this for the first load.
     */
    @Override
    public void onSaved() {
        ServicesFetchTask task = new ServicesFetchTask(this, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Closes the activity when a task reports it is finished.
     */
    @Override
    public void onFinish() {
        finish();
    }

    /**
     * The public (View) signature is the form android:onClick handlers need. A fresh dialog layout
     * is inflated on every call, so no earlier input carries over.
     */
    public void onCrearServicio(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View d = getLayoutInflater().inflate(R.layout.dialog_servicio_crear,
                null);

        builder.setTitle("Nuevo servicio");
        builder.setView(d);
        builder.setPositiveButton("Crear", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                crearServicio(d);
                dialog.dismiss();
            }
        });
        builder.create();

        builder.show();
    }

    /**
     * setContentView must come before the fetch is started, since cargarLista later looks up
     * listado_servicios in this layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicios);

        onSaved();
    }
}
