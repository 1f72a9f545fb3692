/*
 * Stand-in for the salon's server, which can't be had (see shared/BACKEND.md and README.md).
 * A small working replacement written from the app's callers (util/PostRequest and the tasks):
 * the scripts they call, with their fields and replies, state kept in memory and empty at start,
 * served on 127.0.0.1 only. Not part of the app.
 *
 * Start: server.SalonServer PORT ADMIN_USER ADMIN_PASSWORD
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class SalonServer {

    private final HttpServer http;
    private final String adminUser;
    private final String adminPassword;
    private final Random random = new Random();

    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> employees = new LinkedHashMap<>();
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    private final Map<String, JSONObject> bookings = new LinkedHashMap<>();
    private String title = "";
    private String description = "";
    private int nextId = 1;

    public SalonServer(int port, String adminUser, String adminPassword) throws IOException {
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SalonServer server = new SalonServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Salon server stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), p);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        parseForm(body.toString(StandardCharsets.UTF_8), p);
        String path = exchange.getRequestURI().getPath();
        String script = path.substring(path.lastIndexOf('/') + 1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";

        String reply;
        String type = "application/json";
        try {
            if (script.equals("reservas_fecha.php")) {
                reply = dayPage(p.getOrDefault("fecha", ""));
                type = "text/html";
            } else if (script.equals("reservas_directas.php")) {
                reply = directPage(base);
                type = "text/html";
            } else {
                JSONObject answer = answer(script, p);
                reply = (answer == null ? new JSONObject().put("respuesta", "KO") : answer.put("respuesta", "OK")).toString();
            }
        } catch (JSONException | RuntimeException e) {
            reply = "{\"respuesta\":\"KO\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The JSON reply of a script without its respuesta, or null for KO. */
    private JSONObject answer(String script, Map<String, String> p) throws JSONException {
        JSONObject ok = new JSONObject();
        switch (script) {
            case "usuario_crear.php": {
                String id = String.valueOf(nextId++);
                String code = String.format("%06d", random.nextInt(1000000));
                users.put(id, new JSONObject().put("nombre", p.get("nombre")).put("telefono", p.get("telefono"))
                        .put("email", p.get("email")));
                System.out.println("Confirmation code for " + p.get("email") + ": " + code);
                return ok.put("id_usuario", id).put("codigo_confirmacion", code);
            }
            case "admin_verify.php":
                return adminUser != null && adminUser.equals(p.get("usuario"))
                        && adminPassword != null && adminPassword.equals(p.get("password")) ? ok : null;
            case "anuncio_select.php":
                return ok.put("titulo", title).put("descripcion", description);
            case "anuncio_actualizar.php":
                title = p.getOrDefault("titulo", "");
                description = p.getOrDefault("descripcion", "");
                return ok;
            case "empleado_select_todos.php":
                return pending(p.get("codigo_reserva")) ? null : ok.put("empleados", new JSONArray(employees.values()));
            case "empleado_crear.php": {
                String id = String.valueOf(nextId++);
                employees.put(id, new JSONObject().put("id_empleado", id).put("ausencias", new JSONArray()));
                return saveEmployee(id, p);
            }
            case "empleado_modificar.php":
                return employees.containsKey(p.get("id_empleado")) ? saveEmployee(p.get("id_empleado"), p) : null;
            case "empleado_borrar.php":
                return employees.remove(p.get("id_empleado")) != null ? ok : null;
            case "empleado_ausencia_crear.php": {
                JSONObject employee = employees.get(p.get("id_empleado"));
                if (employee == null) return null;
                employee.getJSONArray("ausencias").put(new JSONObject().put("descripcion", p.get("descripcion"))
                        .put("fecha_ini", p.get("fecha_ini")).put("fecha_fin", p.get("fecha_fin")));
                return ok;
            }
            case "empleado_ausencia_borrar.php": {
                JSONObject employee = employees.get(p.get("id_empleado"));
                if (employee == null) return null;
                JSONArray absences = employee.getJSONArray("ausencias");
                for (int i = 0; i < absences.length(); i++) {
                    JSONObject a = absences.getJSONObject(i);
                    if (a.getString("descripcion").equals(p.get("descripcion")) && a.getString("fecha_ini").equals(p.get("fecha_ini"))
                            && a.getString("fecha_fin").equals(p.get("fecha_fin"))) {
                        absences.remove(i);
                        return ok;
                    }
                }
                return null;
            }
            case "servicio_select_todos.php":
                return pending(p.get("codigo_reserva")) ? null : ok.put("servicios", new JSONArray(services.values()));
            case "servicio_crear.php": {
                String id = String.valueOf(nextId++);
                return saveService(id, p);
            }
            case "servicio_modificar.php":
                return services.containsKey(p.get("id_servicio")) ? saveService(p.get("id_servicio"), p) : null;
            case "servicio_borrar.php":
                return services.remove(p.get("id_servicio")) != null ? ok : null;
            case "reservas_select_posibles.php": {
                JSONArray slots = new JSONArray();
                for (String[] slot : freeSlots(p.get("id_servicio"), p.get("id_empleado"))) {
                    slots.put(new JSONObject().put("fecha", slot[0]).put("hora", slot[1]).put("id_empleado", p.get("id_empleado")));
                }
                return ok.put("citas_libres", slots);
            }
            case "reserva_crear.php": {
                boolean free = false;
                for (String[] slot : freeSlots(p.get("id_servicio"), p.get("id_empleado"))) {
                    free |= slot[0].equals(p.get("fecha")) && slot[1].equals(p.get("hora"));
                }
                if (!free) return null;
                String code;
                do {
                    code = String.format("%08d", random.nextInt(100000000));
                } while (bookings.containsKey(code));
                JSONObject service = services.get(p.get("id_servicio"));
                JSONObject booking = new JSONObject(p).put("codigo_reserva", code)
                        .put("servicio", service.getString("nombre")).put("precio", service.getDouble("precio"))
                        .put("minutos", service.getInt("minutos"));
                bookings.put(code, booking);
                return ok.put("codigo_reserva", code);
            }
            case "reserva_select_codigo.php": {
                JSONObject booking = bookings.get(p.get("codigo_reserva"));
                if (booking == null || !booking.getString("id_usuario").equals(p.get("id_usuario"))) return null;
                return ok.put("fecha", booking.getString("fecha")).put("hora", booking.getString("hora"))
                        .put("servicio", booking.getString("servicio"))
                        .put("precio", String.format(Locale.ROOT, "%.2f", booking.getDouble("precio")));
            }
            case "reserva_borrar.php":
                return bookings.remove(p.get("codigo_reserva")) != null ? ok : null;
            default:
                return null;
        }
    }

    private JSONObject saveEmployee(String id, Map<String, String> p) throws JSONException {
        JSONArray schedule = new JSONArray(p.get("horario"));
        employees.get(id).put("nombre", p.get("nombre")).put("horario", schedule);
        return new JSONObject();
    }

    private JSONObject saveService(String id, Map<String, String> p) throws JSONException {
        services.put(id, new JSONObject().put("id_servicio", Integer.parseInt(id)).put("nombre", p.get("nombre"))
                .put("minutos", Integer.parseInt(p.get("minutos"))).put("precio", Double.parseDouble(p.get("precio"))));
        return new JSONObject();
    }

    private boolean pending(String code) throws JSONException {
        JSONObject booking = code == null ? null : bookings.get(code);
        return booking != null && !LocalDate.parse(booking.getString("fecha")).isBefore(LocalDate.now());
    }

    /** Date and hour of each start that the employee's shifts hold for the service, tomorrow to 14 days on. */
    private List<String[]> freeSlots(String serviceId, String employeeId) throws JSONException {
        JSONObject service = services.get(serviceId);
        JSONObject employee = employees.get(employeeId);
        int minutes = service.getInt("minutos");
        List<String[]> slots = new ArrayList<>();
        for (int d = 1; d <= 14; d++) {
            LocalDate date = LocalDate.now().plusDays(d);
            String day = date.toString();
            if (absent(employee, day)) continue;
            JSONArray schedule = employee.getJSONArray("horario");
            for (int i = 0; i < schedule.length(); i++) {
                JSONObject shifts = schedule.getJSONObject(i);
                if (shifts.getInt("dia") != date.getDayOfWeek().getValue()) continue;
                for (String[] shift : new String[][]{{"h1", "h2"}, {"h3", "h4"}}) {
                    if (shifts.optString(shift[0]).isEmpty() || shifts.optString(shift[1]).isEmpty()) continue;
                    LocalTime end = LocalTime.parse(shifts.getString(shift[1]));
                    for (LocalTime t = LocalTime.parse(shifts.getString(shift[0]));
                         minutes > 0 && !t.plusMinutes(minutes).isAfter(end) && !t.plusMinutes(minutes).isBefore(t);
                         t = t.plusMinutes(minutes)) {
                        if (!booked(employeeId, day, t, minutes)) slots.add(new String[]{day, t.toString()});
                    }
                }
            }
        }
        return slots;
    }

    private boolean absent(JSONObject employee, String day) throws JSONException {
        JSONArray absences = employee.getJSONArray("ausencias");
        for (int i = 0; i < absences.length(); i++) {
            JSONObject a = absences.getJSONObject(i);
            if (a.getString("fecha_ini").compareTo(day) <= 0 && day.compareTo(a.getString("fecha_fin")) <= 0) return true;
        }
        return false;
    }

    private boolean booked(String employeeId, String day, LocalTime start, int minutes) throws JSONException {
        for (JSONObject b : bookings.values()) {
            if (!b.getString("id_empleado").equals(employeeId) || !b.getString("fecha").equals(day)) continue;
            LocalTime bStart = LocalTime.parse(b.getString("hora"));
            if (bStart.isBefore(start.plusMinutes(minutes)) && start.isBefore(bStart.plusMinutes(b.getInt("minutos")))) {
                return true;
            }
        }
        return false;
    }

    private String client(JSONObject booking) throws JSONException {
        if (booking.optString("reserva_admin").equals("true")) {
            return booking.optString("cliente_nombre") + " (" + booking.optString("cliente_telefono") + ")";
        }
        JSONObject user = users.get(booking.getString("id_usuario"));
        return user == null ? "" : user.getString("nombre") + " (" + user.getString("telefono") + ")";
    }

    private String employeeName(JSONObject booking) throws JSONException {
        JSONObject employee = employees.get(booking.getString("id_empleado"));
        return employee == null ? "" : employee.getString("nombre");
    }

    private String dayPage(String day) throws JSONException {
        TreeMap<String, JSONObject> byHour = new TreeMap<>();
        for (JSONObject b : bookings.values()) {
            if (b.getString("fecha").equals(day)) byHour.put(b.getString("hora") + b.getString("codigo_reserva"), b);
        }
        StringBuilder html = new StringBuilder("<html><body><h3>Reservas " + day + "</h3><table>");
        for (JSONObject b : byHour.values()) {
            html.append("<tr><td>").append(b.getString("hora")).append("</td><td>").append(b.getString("servicio"))
                    .append("</td><td>").append(employeeName(b)).append("</td><td>").append(client(b)).append("</td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    private String directPage(String base) throws JSONException {
        StringBuilder html = new StringBuilder("<html><body><h3>Reservas directas</h3><table>");
        for (JSONObject b : bookings.values()) {
            if (!b.optString("reserva_admin").equals("true") || !pending(b.getString("codigo_reserva"))) continue;
            html.append("<tr><td>").append(b.getString("fecha")).append("</td><td>").append(b.getString("hora"))
                    .append("</td><td>").append(b.getString("servicio")).append("</td><td>").append(client(b))
                    .append("</td><td><a href=\"").append(base).append("reserva_borrar.php?codigo_reserva=")
                    .append(b.getString("codigo_reserva")).append("\">Anular</a></td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }
}
