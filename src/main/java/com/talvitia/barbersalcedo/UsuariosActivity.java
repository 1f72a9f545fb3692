/*
 * Registers the app user and confirms them with a code. onCrearUsuario validates the form, starts
 * UserCreateTask and stores the entered values in Preferences. onSaved enables the confirmation
 * controls once a non-empty "codigo_confirmacion" is stored, and onConfirmarCodigo compares the
 * typed code with it and records "usuario_registrado". All of these read preferencias, which
 * onCreate creates before anything else uses it.
 */
package com.talvitia.barbersalcedo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvitia.barbersalcedo.callback.Callback;
import com.talvitia.barbersalcedo.tasks.UserCreateTask;
import com.talvitia.barbersalcedo.util.Preferences;

public class UsuariosActivity extends AppCompatActivity implements Callback {
    /**
     * Created in onCreate. Every handler and callback reads or writes through it, so none may run
     * before onCreate.
     */
    private Preferences preferencias;

    private boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) return false;

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The creation result is ignored here; the screen reacts only through onSaved and onFinish.
     */
    @Override
    public void onResult(Object result) {

    }

    /**
     * With no stored code the three confirmation controls keep whatever enabled state the layout
     * gives them. Once a code is stored, each call enables all three.
     */
    @Override
    public void onSaved() {
        if (!preferencias.getString("codigo_confirmacion", "").equals("")) {
            TextView tvCodigoUsuario = (TextView) findViewById(R.id.TextView_codigo_usuario);
            EditText editTextCodigo = (EditText) findViewById(R.id.EditText_codigo_usuario);
            Button btnConfirmar = (Button) findViewById(R.id.btn_confirmar_usuario);

            tvCodigoUsuario.setEnabled(true);
            editTextCodigo.setEnabled(true);
            btnConfirmar.setEnabled(true);
        }
    }

    @Override
    public void onFinish() {
        finish();
    }

    /**
     * The typed text must equal the stored code exactly, with no trimming.
     */
    public void onConfirmarCodigo(View v) {
        EditText editTextCodigo = (EditText) findViewById(R.id.EditText_codigo_usuario);
        String codigo = preferencias.getString("codigo_confirmacion", "");

        if (editTextCodigo.getText().toString().equals(codigo)) {
            Toast.makeText(UsuariosActivity.this,
                    "Usuario confirmado, ya puede usar la APP",
                    Toast.LENGTH_SHORT).show();

            // The flag is written on every attempt, so a wrong code entered later sets it back to
            // false.
            preferencias.putBoolean("usuario_registrado", true);
        } else {
            Toast.makeText(UsuariosActivity.this,
                    "Código no válido",
                    Toast.LENGTH_SHORT).show();

            preferencias.putBoolean("usuario_registrado", false);
        }
    }

    /**
     * Checks run in order: email format, then a phone length of exactly 9 characters (any
     * characters, e.g. "612345678"), then a non-empty name. Only the first failing check shows a
     * toast.
     */
    public void onCrearUsuario(View v) {
        EditText editTextNombre = (EditText) findViewById(R.id.EditText_nombre_usuario);
        EditText editTextTelefono = (EditText) findViewById(R.id.EditText_telefono_usuario);
        EditText editTextEmail = (EditText) findViewById(R.id.EditText_email_usuario);

        String nombre = editTextNombre.getText().toString();
        String telefono = editTextTelefono.getText().toString();
        String email = editTextEmail.getText().toString();

        if (isValidEmail(email)) {
            if (telefono.length() == 9) {
                if (!nombre.equals("")) {
                    UserCreateTask task = new UserCreateTask(this, this);
                    task.addParam("nombre", nombre);
                    task.addParam("telefono", telefono);
                    task.addParam("email", email);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // The values are saved as soon as the task is started, without waiting for its
                    // result, and onCreate shows them again on the next visit.
                    preferencias.putString("nombre_usuario", nombre);
                    preferencias.putString("telefono_usuario", telefono);
                    preferencias.putString("email_usuario", email);
                } else {
                    Toast.makeText(UsuariosActivity.this,
                            "Nombre no válido",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(UsuariosActivity.this,
                        "Teléfono no válido",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(UsuariosActivity.this,
                    "Email no válido",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuarios);

        // Must precede onSaved, which reads the stored code.
        preferencias = new Preferences(this);
        onSaved();

        EditText editTextNombre = (EditText) findViewById(R.id.EditText_nombre_usuario);
        EditText editTextTelefono = (EditText) findViewById(R.id.EditText_telefono_usuario);
        EditText editTextEmail = (EditText) findViewById(R.id.EditText_email_usuario);

        editTextNombre.setText(preferencias.getString("nombre_usuario", ""));
        editTextTelefono.setText(preferencias.getString("telefono_usuario", ""));
        editTextEmail.setText(preferencias.getString("email_usuario", ""));
    }
}
