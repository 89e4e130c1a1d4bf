// Stand-in for the app's API server, which can't be had here. It serves the three calls of
// com.brilanex.ApiService on 127.0.0.1:8080, the app's base_url, from the users and OMD
// applications in stubs/seed.tsv, and keeps the locations it is sent in memory.
// Start it from the project root: java stubs/ApiServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    static final String[] ROW_KEYS = {"r_id", "omd_id", "omd_unique", "omd_latitude", "omd_longitude",
            "omd_scrutiny_status", "omd_ae_status", "omd_zonal_status", "omd_competent_status",
            "omd_ae_post_status", "omd_app_address", "typology"};
    /** User name to {password, rId}. */
    static final Map<String, String[]> users = new HashMap<>();
    static final List<Map<String, String>> rows = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "seed.tsv"))) {
            String[] fields = line.split("\t", -1);
            if (fields[0].equals("user")) {
                users.put(fields[1], new String[] {fields[2], fields[3]});
            } else if (fields[0].equals("omd")) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < ROW_KEYS.length; i++) row.put(ROW_KEYS[i], fields[i + 1]);
                rows.add(row);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/login", exchange -> answer(exchange, login(form(exchange))));
        server.createContext("/omd_details", exchange -> answer(exchange, omdDetails(form(exchange))));
        server.createContext("/put_location", exchange -> answer(exchange, putLocation(form(exchange))));
        server.start();
        System.out.println("API server on http://127.0.0.1:8080/");
    }

    static String login(Map<String, String> form) {
        String[] user = users.get(form.get("username"));
        if (user == null || !user[0].equals(form.get("password"))) {
            return reply(1, "Wrong user name or password", "");
        }
        return reply(0, "Signed in", ",\"r_id\":" + quote(user[1]));
    }

    static String omdDetails(Map<String, String> form) {
        StringJoiner list = new StringJoiner(",", "[", "]");
        for (Map<String, String> row : rows) {
            if (!row.get("r_id").equals(form.get("r_id"))) continue;
            StringJoiner item = new StringJoiner(",", "{", "}");
            row.forEach((key, value) -> { if (!key.equals("r_id")) item.add(quote(key) + ":" + quote(value)); });
            list.add(item.toString());
        }
        if (list.length() == 2) return reply(1, "No OMD application found", "");
        return reply(0, "OMD applications", ",\"omd_application\":" + list);
    }

    static String putLocation(Map<String, String> form) {
        for (Map<String, String> row : rows) {
            if (row.get("omd_id").equals(form.get("omd_id"))) {
                row.put("omd_latitude", form.get("lat"));
                row.put("omd_longitude", form.get("lon"));
                row.put("omd_app_address", form.get("address"));
                return reply(0, "Location saved", "");
            }
        }
        return reply(1, "Unknown OMD application", "");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return form;
    }

    static String reply(int error, String message, String rest) {
        return "{\"error\":" + error + ",\"message\":" + quote(message) + rest + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
