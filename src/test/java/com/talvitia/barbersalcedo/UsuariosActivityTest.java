/*
 * Exercises the registration screen opened from the start screen's Usuario entry. Filling the form
 * and tapping Crear usuario either toasts about an invalid field or sends a six-character code and
 * enables the code field and the confirm button. Only the matching code sets usuario_registrado,
 * and the tests read the expected code back from prefs.
 */
package com.talvitia.barbersalcedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.util.Arrays;

/** Registering, from the start screen's Usuario entry. */
public class UsuariosActivityTest extends AppTest {

    private UsuariosActivity openUsers() {
        startMain();
        choose("Usuario");
        return started(UsuariosActivity.class);
    }

    private void fill(UsuariosActivity users, String name, String phone, String email) {
        View form = users.getWindow().getDecorView();
        type(form, R.id.EditText_nombre_usuario, name);
        type(form, R.id.EditText_telefono_usuario, phone);
        type(form, R.id.EditText_email_usuario, email);
        tap(users, "Crear usuario");
    }

    @Test
    public void registerWithTheEmailedCode() {
        UsuariosActivity users = openUsers();
        // Confirming stays disabled until a code has been sent.
        assertFalse(users.findViewById(R.id.btn_confirmar_usuario).isEnabled());
        fill(users, "Lucía", "600111222", "lucia@correo.example");
        assertEquals("Se ha enviado el código de confirmación al email", toast());
        String code = prefs.getString("codigo_confirmacion", "");
        assertEquals(6, code.length());
        assertTrue(users.findViewById(R.id.EditText_codigo_usuario).isEnabled());
        assertTrue(users.findViewById(R.id.btn_confirmar_usuario).isEnabled());

        // Appending one digit gives a seven-character wrong code, which must leave the user
        // unregistered.
        type(users.getWindow().getDecorView(), R.id.EditText_codigo_usuario, code + "9");
        tap(users, "Confirmar código");
        assertEquals("Código no válido", toast());
        assertFalse(prefs.getBoolean("usuario_registrado", false));

        type(users.getWindow().getDecorView(), R.id.EditText_codigo_usuario, code);
        tap(users, "Confirmar código");
        assertTrue(prefs.getBoolean("usuario_registrado", false));

        // Once registered, the start screen shows the booking entries after a resume.
        resumeMain();
        assertEquals(Arrays.asList("Reservar cita", "Mi cita", "Productos", "Facebook", "Instagram", "YouTube", "Salir"), menu());
    }

    @Test
    public void badEmailPhoneOrNameEachGetsItsToast() {
        UsuariosActivity users = openUsers();
        // An email without a domain is refused.
        fill(users, "Lucía", "600111222", "lucia@");
        assertEquals("Email no válido", toast());
        // Eight digits are refused as a phone.
        fill(users, "Lucía", "60011122", "lucia@correo.example");
        assertEquals("Teléfono no válido", toast());
        // An empty name is refused.
        fill(users, "", "600111222", "lucia@correo.example");
        assertEquals("Nombre no válido", toast());
        // None of the refused forms leaves a code in prefs.
        assertEquals("", prefs.getString("codigo_confirmacion", ""));
    }
}
