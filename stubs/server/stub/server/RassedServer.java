// Stand-in for the app's server (not the real one): answers the PHP scripts the app calls,
// keeping users, reports, comments and uploaded files in memory while it runs.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RassedServer {

    static final String AES_KEY = System.getProperty("rassed.aes_key", "YOUR_AES_KEY_PLACEHOLDER");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String PREFIX = "/rassed/";

    static class Gouvernorat {
        String label;
        List<String> delegations;
    }

    static class Etab {
        int id;
        String label;
        String gouvernorat;
        String delegation;
        String type;
    }

    static class Data {
        List<Gouvernorat> gouvernorats;
        List<String> types_etab;
        List<Etab> etablissements;
        List<String> types_probleme;
        List<String> places_probleme;
        List<String> attributs;
        List<String> domaines;
    }

    static class User {
        int id;
        String nom, prenom, attribut, domaine, email, pw, gouvernorat, delegation, date_creation;
        int tel;
    }

    static class Report {
        int id, id_utilisateur, id_etablissement;
        String place_p, type_p, video, photo1, photo2, photo3, photo4, texte, pseudonyme;
        String date_creation, etat;
        double longitude, latitude;
    }

    static class Comment {
        int id_notification, id_utilisateur;
        String texte;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final Map<Integer, Etab> etabs = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> links = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final List<String> proposals = new ArrayList<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private int nextUserId = 1;
    private int nextReportId = 1;

    private HttpServer server;
    private ExecutorService executor;

    private RassedServer() {
        try (InputStream in = RassedServer.class.getResourceAsStream("/rassed-data.json")) {
            if (in == null) {
                throw new IllegalStateException("rassed-data.json is not on the class path");
            }
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Etab e : data.etablissements) {
            etabs.put(e.id, e);
        }
    }

    public static RassedServer start(int port) {
        RassedServer s = new RassedServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rassed-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        RassedServer s = start(port);
        System.out.println("Rassed stand-in server listening on http://127.0.0.1:" + s.port() + PREFIX);
    }

    /** The stored bytes of an uploaded file, or null. */
    public synchronized byte[] uploaded(String name) {
        return uploads.get(name);
    }

    /** The text last "mailed" to that address by pw_mail.php, or null. */
    public synchronized String lastMailTo(String email) {
        return email == null ? null : outbox.get(email.trim().toLowerCase());
    }

    /** The names of the proposed establishments, oldest first. */
    public synchronized List<String> proposals() {
        return new ArrayList<>(proposals);
    }

    /** Makes these scripts answer HTTP 500, as a failing server does, until heal(). */
    public void fail(String... scripts) {
        failing.addAll(List.of(scripts));
    }

    public void heal() {
        failing.clear();
    }

    /**************** HTTP ****************/

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String name = path != null && path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";

            if (failing.contains(name)) {
                trySend(ex, 500, "Server error");
            } else if (name.startsWith("uploads/")) {
                byte[] file = uploaded(name.substring("uploads/".length()));
                if (file == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, mediaType(name), file);
                }
            } else if (name.equals("about.html") || name.equals("conditions.html")) {
                try (InputStream in = RassedServer.class.getResourceAsStream("/" + name)) {
                    send(ex, 200, "text/html; charset=utf-8", in.readAllBytes());
                }
            } else {
                JsonElement answer;
                if (name.equals("upload_file.php")) {
                    answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                } else {
                    answer = answer(name, parseForm(body));
                }
                if (answer == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IllegalArgumentException e) {
            trySend(ex, 400, "Bad request");
        } catch (Exception e) {
            e.printStackTrace();
            trySend(ex, 500, "Server error");
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private void trySend(HttpExchange ex, int code, String text) {
        try {
            send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the headers were already sent or the client left
        }
    }

    static String mediaType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /**************** scripts ****************/

    private synchronized JsonElement answer(String script, Map<String, String> f) {
        switch (script) {
            case "gouvernorats.php": {
                List<String> list = new ArrayList<>();
                for (Gouvernorat g : data.gouvernorats) list.add(g.label);
                return labels(list);
            }
            case "delegations.php": {
                for (Gouvernorat g : data.gouvernorats) {
                    if (g.label.equals(trim(f.get("gouv")))) return labels(g.delegations);
                }
                return labels(new ArrayList<>());
            }
            case "types_etab.php": return labels(data.types_etab);
            case "type_probleme.php": return labels(data.types_probleme);
            case "place_probleme.php": return labels(data.places_probleme);
            case "attributs.php": return labels(data.attributs);
            case "domaines.php": return labels(data.domaines);
            case "etablissements.php": {
                List<String> list = new ArrayList<>();
                for (Etab e : etabs.values()) {
                    if (matches(f.get("gouv"), e.gouvernorat) && matches(f.get("dele"), e.delegation)
                            && matches(f.get("typeetab"), e.type)) {
                        list.add(e.label);
                    }
                }
                // no match: an answer without labels, which the app turns into one blank entry
                return list.isEmpty() ? new JsonObject() : labels(list);
            }
            case "addJardinEnfants.php": return new JsonPrimitive(addJardinEnfants(f));
            case "register.php": return register(f);
            case "login.php": {
                User u = userByEmail(f.get("email"));
                String pw = f.get("pw") == null ? null : PasswordCipher.decrypt(AES_KEY, f.get("pw"));
                if (u == null || pw == null || !pw.equals(u.pw)) {
                    return error("البريد الإلكتروني أو كلمة العبور غير صحيحة");
                }
                return userJson(u);
            }
            case "userById.php": {
                User u = users.get(intOf(f.get("id"), -1));
                return u == null ? error("المستخدم غير موجود") : userJson(u);
            }
            case "update.php": {
                User u = users.get(intOf(f.get("id"), -1));
                if (u == null) return error("المستخدم غير موجود");
                u.nom = text(f.get("nom"));
                u.prenom = text(f.get("prenom"));
                u.attribut = text(f.get("attribut"));
                u.domaine = text(f.get("domaine"));
                u.tel = intOf(f.get("tel"), 0);
                u.gouvernorat = text(f.get("gouvernorat"));
                u.delegation = text(f.get("delegation"));
                return userJson(u);
            }
            case "updatepw.php": {
                User u = users.get(intOf(f.get("id"), -1));
                if (u == null) return error("المستخدم غير موجود");
                String pw = f.get("pw") == null ? null : PasswordCipher.decrypt(AES_KEY, f.get("pw"));
                if (pw == null) return error("كلمة العبور غير صالحة");
                u.pw = pw;
                return userJson(u);
            }
            case "pw_mail.php": {
                User u = userByEmail(f.get("email"));
                if (u == null) return validation(false, "هذا البريد الإلكتروني غير مسجّل");
                outbox.put(u.email.toLowerCase(), "مرحبا " + u.prenom + "، كلمة العبور الخاصة بك هي: " + u.pw);
                System.out.println("pw_mail.php: password mailed to " + u.email);
                return validation(true, "تم إرسال كلمة العبور إلى بريدك الإلكتروني");
            }
            case "isUser.php": {
                boolean known = userByEmail(f.get("email")) != null;
                return validation(known, known ? "البريد الإلكتروني مسجّل" : "البريد الإلكتروني غير مسجّل");
            }
            case "add_etab_user.php": return addEtabUser(f);
            case "delete_etab_user.php": {
                List<Integer> list = links.get(intOf(f.get("id_utilisateur"), -1));
                Integer etabId = intOf(f.get("id_etablissement"), -1);
                if (list == null || !list.remove(etabId)) {
                    return validation(false, "هذه المؤسسة غير مرتبطة بحسابك");
                }
                return validation(true, "تم حذف المؤسسة بنجاح");
            }
            case "liste_etabs.php": {
                JsonArray array = new JsonArray();
                for (int id : links.getOrDefault(intOf(f.get("id_utilisateur"), -1), new ArrayList<>())) {
                    Etab e = etabs.get(id);
                    JsonObject o = new JsonObject();
                    o.addProperty("id", e.id);
                    o.addProperty("label", e.label);
                    o.addProperty("gouvernorat", e.gouvernorat);
                    o.addProperty("delegation", e.delegation);
                    array.add(o);
                }
                JsonObject o = ok();
                o.add("etablissements", array);
                return o;
            }
            case "nb_etab_user.php": {
                JsonObject o = new JsonObject();
                o.addProperty("count", links.getOrDefault(intOf(f.get("id_utilisateur"), -1), new ArrayList<>()).size());
                return o;
            }
            case "propose_etab_email.php": {
                proposals.add(text(f.get("etablissement")));
                System.out.println("propose_etab_email.php: " + text(f.get("etablissement")) + " proposed by " + text(f.get("email")));
                return validation(true, "شكرا، تم إرسال مقترحك بنجاح");
            }
            case "notification.php": return addReport(f);
            case "notifications.php": {
                List<Report> list = new ArrayList<>();
                boolean byUser = f.get("no") == null && f.get("id_utilisateur") != null;
                int userId = intOf(f.get("id_utilisateur"), -1);
                for (Report r : reports) {
                    if (!byUser || r.id_utilisateur == userId) list.add(r);
                }
                return reportsJson(list);
            }
            case "filternotifications.php": {
                List<Report> list = new ArrayList<>();
                for (Report r : reports) {
                    Etab e = etabs.get(r.id_etablissement);
                    if (sameDay(f.get("date_creation"), r.date_creation)
                            && matches(f.get("gouvernorat"), e.gouvernorat)
                            && matches(f.get("delegation"), e.delegation)
                            && matches(f.get("etablissement"), e.label)
                            && matches(f.get("typeEtab"), e.type)
                            && matches(f.get("type_p"), r.type_p)
                            && matches(f.get("place_p"), r.place_p)) {
                        list.add(r);
                    }
                }
                return reportsJson(list);
            }
            case "comments.php": {
                int reportId = intOf(f.get("id_notification"), -1);
                JsonArray array = new JsonArray();
                for (Comment c : comments) {
                    if (c.id_notification == reportId) {
                        JsonObject o = new JsonObject();
                        o.addProperty("prenom", prenomOf(c.id_utilisateur));
                        o.addProperty("texte", c.texte);
                        array.add(o);
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("error", false);
                o.add("comments", array);
                return o;
            }
            case "add_comment.php": {
                int reportId = intOf(f.get("id_notification"), -1);
                if (blank(f.get("texte"))) return validation(false, "التعليق فارغ");
                if (reportById(reportId) == null) return validation(false, "الإشعار غير موجود");
                Comment c = new Comment();
                c.id_notification = reportId;
                c.id_utilisateur = intOf(f.get("id_utilisateur"), -1);
                c.texte = f.get("texte");
                comments.add(c);
                return validation(true, "تمت إضافة التعليق بنجاح");
            }
            default:
                return null;
        }
    }

    private boolean addJardinEnfants(Map<String, String> f) {
        String gouv = trim(f.get("gouvernorat"));
        String dele = trim(f.get("delegation"));
        String label = trim(f.get("label"));
        if (label.isEmpty()) return false;
        int maxId = 0;
        for (Etab e : etabs.values()) {
            if (e.label.equals(label) && e.gouvernorat.equals(gouv) && e.delegation.equals(dele)) return false;
            maxId = Math.max(maxId, e.id);
        }
        Etab e = new Etab();
        e.id = maxId + 1;
        e.label = label;
        e.gouvernorat = gouv;
        e.delegation = dele;
        e.type = "روضة أطفال";
        etabs.put(e.id, e);
        return true;
    }

    private JsonObject register(Map<String, String> f) {
        String email = trim(f.get("email"));
        if (email.isEmpty()) return error("أدخل البريد الإلكتروني");
        if (userByEmail(email) != null) {
            return error("البريد الإلكتروني " + email + " مسجّل من قبل");
        }
        String pw = f.get("pw") == null ? null : PasswordCipher.decrypt(AES_KEY, f.get("pw"));
        if (pw == null) return error("كلمة العبور غير صالحة");
        User u = new User();
        u.id = nextUserId++;
        u.nom = text(f.get("nom"));
        u.prenom = text(f.get("prenom"));
        u.attribut = text(f.get("attribut"));
        u.domaine = text(f.get("domaine"));
        u.email = email;
        u.pw = pw;
        u.tel = intOf(f.get("tel"), 0);
        u.gouvernorat = text(f.get("gouvernorat"));
        u.delegation = text(f.get("delegation"));
        u.date_creation = LocalDateTime.now().format(DATE_TIME);
        users.put(u.id, u);
        return userJson(u);
    }

    private JsonObject addEtabUser(Map<String, String> f) {
        User u = users.get(intOf(f.get("id_utilisateur"), -1));
        if (u == null) return validation(false, "المستخدم غير موجود");
        for (Etab e : etabs.values()) {
            if (e.label.equals(trim(f.get("etablissement"))) && e.delegation.equals(trim(f.get("delegation")))
                    && e.gouvernorat.equals(trim(f.get("gouvernorat")))) {
                List<Integer> list = links.computeIfAbsent(u.id, k -> new ArrayList<>());
                if (list.contains(e.id)) return validation(false, "هذه المؤسسة مضافة من قبل");
                list.add(e.id);
                return validation(true, "تمت إضافة المؤسسة بنجاح");
            }
        }
        return validation(false, "المؤسسة غير موجودة");
    }

    private JsonObject addReport(Map<String, String> f) {
        int etabId = intOf(f.get("id_etablissement"), -1);
        if (!etabs.containsKey(etabId)) return validation(false, "المؤسسة غير موجودة");
        Report r = new Report();
        r.id = nextReportId++;
        r.id_utilisateur = intOf(f.get("id_utilisateur"), -1);
        r.id_etablissement = etabId;
        r.place_p = text(f.get("place_p"));
        r.type_p = text(f.get("type_p"));
        r.video = text(f.get("video"));
        r.photo1 = text(f.get("photo1"));
        r.photo2 = text(f.get("photo2"));
        r.photo3 = text(f.get("photo3"));
        r.photo4 = text(f.get("photo4"));
        r.texte = text(f.get("texte"));
        r.pseudonyme = text(f.get("pseudonyme"));
        r.longitude = doubleOf(f.get("longitude"));
        r.latitude = doubleOf(f.get("latitude"));
        r.date_creation = LocalDateTime.now().format(DATE_TIME);
        r.etat = "encours";
        reports.add(r);
        return validation(true, "تم إرسال إشعارك بنجاح");
    }

    private synchronized JsonObject upload(String contentType, byte[] body) {
        Multipart part = Multipart.fileOf(contentType, body);
        if (part == null || part.filename.isEmpty()) return validation(false, "لم يصل أي ملف");
        uploads.put(part.filename, part.content);
        return validation(true, "تم رفع الملف بنجاح");
    }

    /**************** helpers ****************/

    private User userByEmail(String email) {
        if (blank(email)) return null;
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private Report reportById(int id) {
        for (Report r : reports) {
            if (r.id == id) return r;
        }
        return null;
    }

    private String prenomOf(int userId) {
        User u = users.get(userId);
        return u == null ? " " : u.prenom;
    }

    private JsonObject reportsJson(List<Report> list) {
        list.sort(Comparator.comparing((Report r) -> r.date_creation).thenComparingInt(r -> r.id).reversed());
        JsonArray array = new JsonArray();
        for (Report r : list) {
            Etab e = etabs.get(r.id_etablissement);
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("etablissement", e.label);
            o.addProperty("delegation", e.delegation);
            o.addProperty("gouvernorat", e.gouvernorat);
            o.addProperty("video", r.video);
            o.addProperty("photo1", r.photo1);
            o.addProperty("photo2", r.photo2);
            o.addProperty("photo3", r.photo3);
            o.addProperty("photo4", r.photo4);
            o.addProperty("texte", r.texte);
            o.addProperty("date_creation", r.date_creation);
            o.addProperty("type_p", r.type_p);
            o.addProperty("place_p", r.place_p);
            o.addProperty("prenom", prenomOf(r.id_utilisateur));
            o.addProperty("pseudonyme", r.pseudonyme);
            o.addProperty("etat", r.etat);
            o.addProperty("longitude", r.longitude);
            o.addProperty("latitude", r.latitude);
            array.add(o);
        }
        JsonObject o = ok();
        o.add("notifications", array);
        return o;
    }

    private JsonObject userJson(User u) {
        JsonObject o = ok();
        o.addProperty("id", u.id);
        o.addProperty("nom", u.nom);
        o.addProperty("prenom", u.prenom);
        o.addProperty("attribut", u.attribut);
        o.addProperty("domaine", u.domaine);
        o.addProperty("email", u.email);
        o.addProperty("tel", u.tel);
        o.addProperty("gouvernorat", u.gouvernorat);
        o.addProperty("delegation", u.delegation);
        o.addProperty("date_creation", u.date_creation);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("error_msg", message);
        return o;
    }

    /** The envelope of a successful answer, which the caller fills. */
    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("error", false);
        o.addProperty("error_msg", "");
        return o;
    }

    private static JsonObject validation(boolean result, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject labels(List<String> list) {
        JsonArray array = new JsonArray();
        for (String s : list) array.add(s);
        JsonObject o = new JsonObject();
        o.add("labels", array);
        return o;
    }

    /** A blank or missing criterion matches anything. */
    private static boolean matches(String criterion, String value) {
        return blank(criterion) || criterion.trim().equals(value);
    }

    /** criterion is yyyy-M-d (blank matches anything), dateTime is yyyy-MM-dd HH:mm:ss. */
    private static boolean sameDay(String criterion, String dateTime) {
        if (blank(criterion)) return true;
        String[] parts = criterion.trim().split("-");
        try {
            LocalDate day = LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            return day.equals(LocalDate.parse(dateTime.substring(0, 10)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** What a field stores: its value, or " " when it was not posted. */
    private static String text(String s) {
        return s == null ? " " : s;
    }

    private static int intOf(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static double doubleOf(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
