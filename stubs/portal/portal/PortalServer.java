// Test stand-in for the payments portal server, which can't be had in tests.
// A small in-memory HTTPS server answering the portal endpoints the app
// calls, seeded from the JSON file named by the system property "portal.data".
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {

    private static final String STARTED = "portal.started";
    // Submitted queries are kept in this system property as a JSON array string, so
    // queries() also works from a class copy loaded by another Robolectric sandbox.
    private static final String QUERIES = "portal.queries";
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT);

    private static final class Retailer {
        String userId, userName, mobile, email, password;
        BigDecimal balance;
        final List<Entry> history = new ArrayList<>();
    }

    private static final class Provider {
        String id, text, kind;
    }

    private static final class Entry {
        boolean success;
        LocalDate date;
        String amount, number, txnId, payType;
    }

    /** Thrown by a handler to answer with a bare HTTP status. */
    private static final class Status extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Retailer> retailers = new LinkedHashMap<>(); // by UserId
    private static final Map<String, Provider> providers = new LinkedHashMap<>(); // by ID
    private static final Map<String, String> tokens = new HashMap<>();            // token -> UserId
    private static int txnCounter = 0;

    private PortalServer() {
    }

    /** Starts the server once per JVM (HTTPS on 127.0.0.1:443). */
    public static void start() {
        if (System.getProperties().putIfAbsent(STARTED, "true") != null) {
            return;
        }
        try {
            load(System.getProperty("portal.data"));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "portal-server");
                t.setDaemon(true);
                return t;
            });
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", new Handler());
            https.setExecutor(pool);
            // The server's dispatcher thread inherits daemon status from the thread
            // that starts it, so start it from a daemon thread.
            Thread starter = new Thread(https::start, "portal-starter");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            System.getProperties().remove(STARTED);
            throw new IllegalStateException("Could not start the portal stand-in", e);
        }
    }

    /** The support queries submitted so far, oldest first. */
    public static List<JSONObject> queries() {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(System.getProperty(QUERIES, "[]"));
            for (int i = 0; i < all.length(); i++) {
                out.add(all.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static void load(String path) throws IOException, JSONException {
        JSONObject data = new JSONObject(
                new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        synchronized (LOCK) {
            JSONArray rs = data.getJSONArray("retailers");
            for (int i = 0; i < rs.length(); i++) {
                JSONObject o = rs.getJSONObject(i);
                Retailer r = new Retailer();
                r.userId = o.getString("UserId");
                r.userName = o.getString("UserName");
                r.mobile = o.getString("MobileNumber");
                r.email = o.getString("Email");
                r.password = o.getString("Password");
                r.balance = new BigDecimal(o.getString("Balance"));
                retailers.put(r.userId, r);
            }
            JSONArray ps = data.getJSONArray("providers");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject o = ps.getJSONObject(i);
                Provider p = new Provider();
                p.id = o.getString("ID");
                p.text = o.getString("Text");
                p.kind = o.getString("Kind");
                providers.put(p.id, p);
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
        return ctx;
    }

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                int code = 200;
                String body;
                try {
                    body = dispatch(ex);
                } catch (Status s) {
                    code = s.code;
                    body = "{}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(code, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            } finally {
                ex.close();
            }
        }
    }

    private static String dispatch(HttpExchange ex) throws Status, IOException {
        String path = ex.getRequestURI().getPath();
        boolean known = path.equals("/API/Authintication/BasicAuthintication")
                || path.equals("/API/Recharges/GetProviders")
                || path.equals("/API/Recharges/RechargeORPay")
                || path.equals("/API/History/GetHistory")
                || path.equals("/API/QuerySupport/SubmitQuery")
                || path.equals("/API/UtilityServcies/ResetPassword");
        if (!known) {
            throw new Status(404);
        }
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            throw new Status(405);
        }
        JSONObject req;
        try (InputStream in = ex.getRequestBody()) {
            req = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Status(400);
        }
        try {
            synchronized (LOCK) {
                switch (path) {
                    case "/API/Authintication/BasicAuthintication": return login(req);
                    case "/API/Recharges/GetProviders": return getProviders(req);
                    case "/API/Recharges/RechargeORPay": return recharge(req);
                    case "/API/History/GetHistory": return history(req);
                    case "/API/QuerySupport/SubmitQuery": return submitQuery(req);
                    default: return resetPassword(req);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The retailer owning this token, if it is that UserId's (or any, when userId is null). */
    private static Retailer session(String token, String userId) {
        String owner = tokens.get(token);
        if (owner == null || (userId != null && !owner.equals(userId))) {
            return null;
        }
        return retailers.get(owner);
    }

    private static String login(JSONObject req) throws JSONException {
        String mobile = req.optString("MobileNumber");
        String pass = req.optString("PassKey");
        for (Retailer r : retailers.values()) {
            if (r.mobile.equals(mobile) && r.password.equals(pass)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, r.userId);
                return new JSONObject()
                        .put("Success", "1")
                        .put("MobileNumber", r.mobile)
                        .put("Email", r.email)
                        .put("UserName", r.userName)
                        .put("UserId", r.userId)
                        .put("RequestToken", token)
                        .toString();
            }
        }
        return new JSONObject()
                .put("Success", "0")
                .put("ErrorMessage", "Invalid mobile number or password")
                .toString();
    }

    private static String getProviders(JSONObject req) throws Status, JSONException {
        if (session(req.optString("RequestToken"), req.optString("UserId")) == null) {
            throw new Status(401);
        }
        String kind = req.optString("ProviderFor");
        JSONArray out = new JSONArray();
        for (Provider p : providers.values()) {
            if (p.kind.equals(kind)) {
                out.put(new JSONObject().put("Text", p.text).put("ID", p.id));
            }
        }
        return out.toString();
    }

    private static String recharge(JSONObject req) throws JSONException {
        Retailer r = session(req.optString("RequestToken"), req.optString("UserID"));
        if (r == null) {
            return rechargeError("Invalid session");
        }
        Provider p = providers.get(req.optString("ProviderId"));
        if (p == null) {
            return rechargeError("Unknown provider");
        }
        String amountText = req.optString("RecharegeAmount");
        if (!amountText.matches("\\d+")) {
            return rechargeError("Invalid amount");
        }
        BigDecimal amount = new BigDecimal(amountText);
        Entry e = new Entry();
        e.success = amount.compareTo(r.balance) <= 0;
        e.date = LocalDate.now();
        e.amount = amountText;
        e.number = req.optString("TELEPHONE".equals(p.kind) ? "AccountNumber" : "CustomerNumber");
        e.txnId = "TXN" + (++txnCounter);
        e.payType = p.text;
        r.history.add(e);
        if (!e.success) {
            return new JSONObject().put("Status", "failure").toString();
        }
        r.balance = r.balance.subtract(amount);
        return new JSONObject().put("Status", "success").put("TxnId", e.txnId).toString();
    }

    private static String rechargeError(String message) throws JSONException {
        return new JSONObject().put("Status", JSONObject.NULL).put("ErrorMessage", message).toString();
    }

    private static String history(JSONObject req) throws Status, JSONException {
        Retailer r = session(req.optString("RequestToken"), req.optString("UserId"));
        if (r == null) {
            throw new Status(401);
        }
        LocalDate start, end;
        try {
            start = LocalDate.parse(req.optString("StartDate"), DATE);
            end = LocalDate.parse(req.optString("EndDate"), DATE);
        } catch (DateTimeParseException e) {
            throw new Status(400);
        }
        JSONArray report = new JSONArray();
        for (Entry e : r.history) {
            if (e.date.isBefore(start) || e.date.isAfter(end)) {
                continue;
            }
            Object profit = e.success
                    ? new BigDecimal(e.amount).multiply(new BigDecimal("0.02"))
                            .setScale(2, RoundingMode.HALF_UP).toPlainString()
                    : JSONObject.NULL;
            report.put(new JSONObject()
                    .put("StatusMessage", e.success ? "Success" : "Failure")
                    .put("DateofRecharge", e.date.format(DATE))
                    .put("RechargeAmount", e.amount)
                    .put("MobileNumber", e.number)
                    .put("TxnId", e.txnId)
                    .put("PayType", e.payType)
                    .put("Profit", profit));
        }
        return new JSONObject().put("CombineReport", report).toString();
    }

    private static String submitQuery(JSONObject req) throws Status, JSONException {
        if (session(req.optString("RequestToken"), null) == null) {
            throw new Status(401);
        }
        JSONArray all = new JSONArray(System.getProperty(QUERIES, "[]"));
        all.put(req);
        System.setProperty(QUERIES, all.toString());
        return new JSONObject().put("Id", all.length()).toString();
    }

    private static String resetPassword(JSONObject req) throws JSONException {
        Retailer r = session(req.optString("RequestToken"), req.optString("UserId"));
        JSONObject out = new JSONObject();
        if (r == null) {
            return out.put("Success", "0").put("ErrorMessage", "Invalid session").toString();
        }
        if (!r.password.equals(req.optString("OldPassword"))) {
            return out.put("Success", "0").put("ErrorMessage", "Old password is incorrect").toString();
        }
        r.password = req.optString("NewPassword");
        return out.put("Success", "1").toString();
    }
}
