/*
 * Stand-in for the company's field-service server, which can't be had here: the app's
 * https://<host>:290/api/... routes, answered from a JSON data file (technicians and salesmen,
 * service calls, bill-to customers, saved cards; stubs/data.json is a sample). Charges are a plain
 * payment stand-in, checked and kept in memory. Start it alone with the README's command.
 */
package fieldserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldServer {
    private final JSONObject data;
    private final List<JSONObject> charges = new ArrayList<>();
    private final HttpsServer server;

    /** Serves data on localhost:port over TLS with the key in a PKCS12 key store. */
    public FieldServer(JSONObject data, int port, String keyStore, String password) throws Exception {
        this.data = data;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore, password)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** TLS with the key in a PKCS12 key store. */
    public static SSLContext tls(String keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Arguments: the data file, then optionally the port (290) and the key store (target/stub.p12). */
    public static void main(String[] args) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 290;
        new FieldServer(data, port, args.length > 2 ? args[2] : "target/stub.p12", "changeit");
        System.out.println("Field server stand-in on https://localhost:" + port + "/api/");
    }

    public void stop() {
        server.stop(0);
    }

    /** The approved charges, in order: route, tech, amount, last4 and auth code. */
    public synchronized List<JSONObject> charges() {
        return new ArrayList<>(charges);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String route = String.join("/", Arrays.copyOf(path, path.length - 1));
            String who = path[path.length - 1];
            switch (route) {
                case "TechCredential/IsTechnicianValid":
                    reply = login(who, query.get("pPassword"), "T");
                    break;
                case "TechCredential/IsSalesmanValidNew":
                    reply = login(who, query.get("pPassword"), "S");
                    break;
                case "TechCalls/TechServiceCalls":
                    reply = select("calls", "tech", who, "date", query.get("pServiceDate"));
                    break;
                case "billTo":
                    reply = billTos(query.get("pSearchField"), query.get("pSearchCri"), query.get("pSearchValue"));
                    break;
                case "CreditCard/GetSavedCreditCards":
                    reply = select("cards", "billTo", query.get("pBillTo"), null, null);
                    break;
                case "CreditCard/CreateCardAndChargeCCNoStore":
                    reply = charge(route, who, body(exchange), "InvoiceAmount");
                    break;
                case "CreditCard/CreateCardNoStoreUnapplied_Salesman":
                case "CreditCard/CreateCardNoStoreUnapplied_Tech":
                    reply = charge(route, who, body(exchange), "AmountToCharge");
                    break;
                default:
                    status = 404;
                    reply = new JSONObject(Collections.singletonMap("Message", "No route " + exchange.getRequestURI().getPath()));
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = new JSONObject(Collections.singletonMap("Message", String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private JSONObject login(String id, String password, String type) throws JSONException {
        JSONObject user = find("users", "id", id);
        boolean valid = user != null && user.getString("password").equals(password)
                && user.getString("type").equals(type);
        String who = type.equals("T") ? "technician" : "salesman";
        return new JSONObject().put("isValid", valid)
                .put("ErrorMessage", valid ? "" : "Invalid " + who + " ID or password.");
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray rows = select(list, key, value, null, null);
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    /** The rows of a list whose key equals value (and key2 equals value2, when given). */
    private JSONArray select(String list, String key, String value, String key2, String value2) throws JSONException {
        JSONArray rows = data.getJSONArray(list);
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString(key).equals(value) && (key2 == null || row.getString(key2).equals(value2))) {
                found.put(row);
            }
        }
        return found;
    }

    private JSONArray billTos(String field, String criteria, String value) throws JSONException {
        JSONArray rows = data.getJSONArray("billTos");
        JSONArray found = new JSONArray();
        String wanted = value == null ? "" : value.toLowerCase(Locale.ROOT);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String text = row.getString(field).toLowerCase(Locale.ROOT);
            boolean match;
            switch (criteria) {
                case "StartsWith": match = text.startsWith(wanted); break;
                case "Contains": match = text.contains(wanted); break;
                case "Equals": match = text.equals(wanted); break;
                default: throw new IllegalArgumentException("Unknown criteria " + criteria);
            }
            if (match) {
                found.put(row);
            }
        }
        return found;
    }

    /** Checks the card and the amount; an approved charge gets a fresh auth code and is kept. */
    private synchronized JSONObject charge(String route, String tech, JSONObject request, String amountKey)
            throws JSONException {
        JSONObject card = request.getJSONObject("CreditCardInfo");
        double amount = request.optDouble(amountKey, 0);
        String decline = null;
        if (!"NEW".equals(card.optString("cardType"))) {
            JSONObject saved = savedCard(card);
            if (saved == null) {
                decline = "Saved card not found";
            } else {
                card = saved;
            }
        } else {
            // A swiped card is charged as the reader read it: "%B<number>^<name>^<YYMM>...".
            String track = card.optString("magstripe");
            if (track.indexOf('^') > 0) {
                String number = track.substring(track.indexOf('B') + 1, track.indexOf('^'));
                card.put("number", number).put("last4", number.substring(Math.max(number.length() - 4, 0)));
            }
            if (card.optString("number").isEmpty()) {
                decline = "Card number is required";
            }
        }
        if (decline == null) {
            decline = expiryProblem(card.optString("expiryYear"), card.optString("expiryMonth"));
        }
        if (decline == null && !(amount > 0)) {
            decline = "Amount must be more than zero";
        }
        if (decline != null) {
            return new JSONObject().put("AuthCode", "").put("Result", "Declined: " + decline);
        }
        String authCode = String.format(Locale.ROOT, "%06d", 100001 + charges.size());
        charges.add(new JSONObject().put("route", route).put("tech", tech).put("amount", amount)
                .put("last4", card.optString("last4")).put("AuthCode", authCode));
        return new JSONObject().put("AuthCode", authCode).put("Result", "Approved");
    }

    /** The saved card by its id, or else by its customer's bill-to number and last four digits. */
    private JSONObject savedCard(JSONObject card) throws JSONException {
        JSONArray cards = data.getJSONArray("cards");
        String billTo = card.getJSONObject("Customer").optString("number");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject saved = cards.getJSONObject(i);
            if (card.has("id") ? saved.getString("id").equals(card.getString("id"))
                    : saved.getString("billTo").equals(billTo) && saved.getString("last4").equals(card.optString("last4"))) {
                return saved;
            }
        }
        return null;
    }

    private static String expiryProblem(String year, String month) {
        YearMonth expiry;
        try {
            expiry = YearMonth.of(Integer.parseInt(year), Integer.parseInt(month));
        } catch (RuntimeException e) {
            return "Invalid expiry date";
        }
        return expiry.isBefore(YearMonth.now()) ? "Card expired" : null;
    }
}
