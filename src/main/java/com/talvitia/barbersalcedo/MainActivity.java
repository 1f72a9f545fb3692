/*
 * Main screen of the app. Each onResume rebuilds the drawer menu from preferences, loads
 * announcements in the background and starts AppService. The menu content depends on two flags:
 * whether the user is registered, and whether the admin entry has been unlocked. Each item's
 * numeric code routes a tap to a background task, another activity or a browser intent. The admin
 * entry opens a credential dialog that runs a login task and saves what was typed. The contact
 * dialog hands off to the dialer or to an email app.
 */
package com.talvitia.barbersalcedo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talvitia.barbersalcedo.adapters.MenuAdapter;
import com.talvitia.barbersalcedo.tasks.AdminLoginTask;
import com.talvitia.barbersalcedo.tasks.AnnouncementLoadTask;
import com.talvitia.barbersalcedo.tasks.BarberPickTask;
import com.talvitia.barbersalcedo.tasks.ReservationInfoTask;
import com.talvitia.barbersalcedo.util.HtmlText;
import com.talvitia.barbersalcedo.util.MenuItem;
import com.talvitia.barbersalcedo.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private Preferences prefs;
    /**
     * Counts long presses on menu rows for the life of this activity instance; it is not reset in
     * this code.
     */
    private int longPressCount = 0;

    /**
     * The catch also covers the case where no app can handle the view intent, such as a missing
     * browser.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "Se ha producido un error al abrir el navegador", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The third MenuItem argument is the code the click listener switches on. It stays fixed while
     * the row positions change between the two menu variants.
     */
    private void loadMenu() {
        ListView listView = (ListView) findViewById(R.id.lista_menu_opciones);
        List<MenuItem> menu = new ArrayList<>();
        if (this.prefs.getBoolean("usuario_registrado", false)) {
            menu.add(new MenuItem("Reservar cita", "Reserve hora cuando desee", 0, R.mipmap.icon_calendario));
            menu.add(new MenuItem("Mi cita", "Ver mi cita reservada", 1, R.mipmap.icon_citas));
            menu.add(new MenuItem("Productos", "Selección de productos recomendados", 6, R.mipmap.icon_productos));
            menu.add(new MenuItem("Facebook", "¡Recomiéndanos en las redes!", 2, R.mipmap.icon_facebook));
        } else {
            menu.add(new MenuItem("Usuario", "Regístrese como usuario", 5, R.mipmap.icon_user));
            menu.add(new MenuItem("Facebook", "Visita nuestro muro", 2, R.mipmap.icon_facebook));
        }
        menu.add(new MenuItem("Instagram", "Fotos de clientes", 7, R.mipmap.icon_instagram));
        menu.add(new MenuItem("YouTube", "Vea nuestro canal", 8, R.mipmap.icon_youtube));
        menu.add(new MenuItem("Salir", "Salir de la aplicación", 3, R.mipmap.icon_close));
        // The admin row is appended last, and only once the flag has been set by long presses.
        if (this.prefs.getBoolean("posible_admin", false)) {
            menu.add(new MenuItem("Administración", "Configuración negocio", 4, R.mipmap.icon_admin));
        }
        listView.setAdapter(new MenuAdapter(getApplicationContext(), R.layout.elemento_menu_opciones, menu));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The switch uses the row id rather than the position. Facebook, for example, sits
                // at position 3 for registered users and position 1 otherwise, but keeps code 2.
                // An unknown id does nothing.
                switch ((int) id) {
                    case 0:
                        MainActivity.this.resetBookingAndLoad();
                        return;
                    case 1:
                        MainActivity.this.openMyAppointment();
                        return;
                    case 2:
                        MainActivity.this.openFacebook();
                        return;
                    case 3:
                        MainActivity.this.finish();
                        return;
                    case 4:
                        MainActivity.this.showAdminLogin();
                        return;
                    case 5:
                        MainActivity.this.openUsers();
                        return;
                    case 6:
                        MainActivity.this.openShop();
                        return;
                    case 7:
                        MainActivity.this.openInstagram();
                        return;
                    case 8:
                        MainActivity.this.openYoutube();
                        return;
                    default:
                        return;
                }
            }
        });
        // Ten consecutive long presses unlock the admin entry
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every press before the tenth writes false, and every press from the tenth on
                // writes true. The menu only changes on the next loadMenu, which runs in onResume.
                MainActivity.this.longPressCount++;
                if (MainActivity.this.longPressCount >= 10) {
                    MainActivity.this.prefs.putBoolean("posible_admin", true);
                } else {
                    MainActivity.this.prefs.putBoolean("posible_admin", false);
                }
                // Returning true consumes the long press, so a normal click is not fired as well.
                return true;
            }
        });
    }

    private void openUsers() {
        startActivity(new Intent(this, UsuariosActivity.class));
    }

    /**
     * Clearing the admin-booking state matters because ReservasActivity reads reserva_admin to
     * decide whether to send the stored client name and phone or the user's own id.
     */
    private void resetBookingAndLoad() {
        this.prefs.remove("reserva_admin");
        this.prefs.remove("cliente_nombre");
        this.prefs.remove("cliente_telefono");
        new BarberPickTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openMyAppointment() {
        new ReservationInfoTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openFacebook() {
        openUrl("https://www.facebook.com/examplesalon/");
    }

    private void openShop() {
        openUrl("https://www.facebook.com/pg/examplesalon/shop/");
    }

    private void openInstagram() {
        openUrl("https://www.instagram.com/examplesalon/");
    }

    private void openYoutube() {
        openUrl("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
    }

    private void showAdminLogin() {
        // The fields are prefilled with the credentials saved by the last Acceder click.
        final String adminUser = this.prefs.getString("admin_usuario", "");
        String adminPassword = this.prefs.getString("admin_password", "");
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_admin, null);
        EditText etUser = (EditText) dialogLayout.findViewById(R.id.EditText_usuario);
        EditText etPassword = (EditText) dialogLayout.findViewById(R.id.EditText_password);
        etUser.setText(adminUser);
        etPassword.setText(adminPassword);
        build.setTitle("Administración");
        build.setView(dialogLayout);
        build.setPositiveButton("Acceder",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The entered text is read back through the dialog, because the inflated
                        // views are not kept in fields.
                        Dialog d = (Dialog) dialog;
                        if (d != null) {
                            EditText etAdminUser = (EditText) d.findViewById(R.id.EditText_usuario);
                            EditText etAdminPassword = (EditText) d.findViewById(R.id.EditText_password);
                            String enteredUser = etAdminUser.getText().toString();
                            String enteredPassword = etAdminPassword.getText().toString();
                            // The login task starts before the credentials are saved, and the
                            // typed values are stored whatever the login result.
                            new AdminLoginTask(MainActivity.this, enteredUser, enteredPassword).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            prefs.putString("admin_usuario", enteredUser);
                            prefs.putString("admin_password", enteredPassword);
                            d.dismiss();
                        }
                    }
                });
        build.create();
        build.show();
    }

    public void onActionBarMenuClick(View view) {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        if (drawerLayout != null) {
            // This opens the drawer that holds the option list built in loadMenu.
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    public void onContactarClick(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Información de contacto");
        alert.setMessage(new HtmlText("Puede contactarnos llamando al teléfono <B><U>600000000</U></B> o escribirnos al email <B><U>info@salon.example</U></B>.").toSpanned());
        alert.setPositiveButton("Llamar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // ACTION_DIAL only opens the dialer with the number filled in. It places no call,
                // so it needs no call permission.
                MainActivity.this.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "600000000")));
                dialog.cancel();
            }
        });
        alert.setNegativeButton("Email", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // SENDTO with a mailto URI limits the choice to email apps. The chooser lets the
                // user pick one even if a default is set.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@salon.example", null));
                email.putExtra(Intent.EXTRA_SUBJECT, "Información Salón Ejemplo");
                email.putExtra(Intent.EXTRA_TEXT, "Detalle aquí su consulta...");
                MainActivity.this.startActivity(Intent.createChooser(email, "Seleccione APP para enviar e-mail"));
                dialog.cancel();
            }
        });
        alert.create().show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // getSupportActionBar can return null, for example with a theme that has no action
            // bar, hence the guard.
            ab.hide();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // prefs must exist before onResume, which runs after onCreate and calls loadMenu.
        this.prefs = new Preferences(this);
    }

    public void onLocalizacionClick(View view) {
        openUrl("https://goo.gl/maps/EXAMPLE");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume makes registration or admin-flag changes made on other
        // screens show up when the user returns.
        loadMenu();
        new AnnouncementLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Calling startService on a service that is already running only delivers another start
        // request. It does not create a second instance.
        getApplicationContext().startService(new Intent(getApplicationContext(), AppService.class));
    }
}
