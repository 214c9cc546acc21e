// Stand-in for the app's REST server (absensi_lite), used by the start command and the tests.
// It is not the real server: it keeps its state in memory, seeded from stubs/server/seed.json
// (dates relative to today) and the photo files in stubs/server/files/, and computes every reply
// from that state and the request. Under Robolectric org.json is Android's, so only members that
// Android's org.json has are used here (no keySet, toMap, similar, toList; arrays by index).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's REST calls over HTTP on the loopback address, with every route under
 * /absensi_lite/. Each request is read in full, and paths below filesupload/ are answered from the
 * in-memory byte map. Any other request has its query and form or multipart fields merged into one
 * map and is dispatched by route() while holding the state lock. Handlers read and change the
 * shared JSON tree in place and return JSON with error "no". A Refusal becomes an error "yes"
 * reply that still has status 200, an unknown route gets 404, and any other exception gets 500.
 */
public class StubServer {
    /**
     * The single date format for stored and generated dates; dateKey depends on its fixed
     * positions (day 0-2, month 3-5, year 6-10).
     */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final String JSON_TYPE = "application/json; charset=utf-8";
    /**
     * The keys each member row of data_member carries; copy gives JSON null for any key a member
     * lacks.
     */
    static final String[] MEMBER_FIELDS = {"id", "first_name", "email", "status", "foto", "foto_ktp", "alamat", "jk", "hp"};
    /**
     * Every seeded ijin gets all of these keys (JSON null when absent), and data_ijin copies
     * exactly these out.
     */
    static final String[] IJIN_FIELDS = {"id_ijin", "tipe", "date", "time", "status", "notes", "notes_admin",
            "date_start", "date_end", "foto", "time_khusus"};
    /**
     * The only keys info_perusahaan returns and the only ones edit_perusahaan may overwrite.
     */
    static final String[] COMPANY_FIELDS = {"pNama", "pAlamat", "pTelp", "pFax", "pEmail", "pWebsite"};

    /**
     * One JSON tree holding every list (hrd, members, companies, ijin, absensi, ...), mutated in
     * place by the handlers; it is also the lock for route handling and for the files map.
     */
    private final JSONObject state;
    /**
     * Keys are paths relative to filesupload/, for example "foto_profile/hrd3_a.png"; after start
     * it is only read or written while holding the state lock.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Used only by newKode for company codes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * A cached pool handles exchanges on several threads at once, which is why route handling
     * locks state.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer server;

    /** A refusal: answered as {"error":"yes","error_detail":message}. */
    static class Refusal extends Exception {
        /**
         * The message becomes error_detail in a reply that keeps HTTP status 200.
         */
        Refusal(String message) { super(message); }
    }

    /** A file part of a multipart body. */
    static class Upload {
        /**
         * As sent by the client; it passes through safeName before it becomes part of a stored
         * file name.
         */
        final String filename;
        final byte[] data;
        Upload(String filename, byte[] data) { this.filename = filename; this.data = data; }
    }

    /**
     * Everything is ready before the server starts: seed parsed, files read, socket bound. The
     * server is already accepting requests when the constructor returns.
     */
    private StubServer(int port, File seed) throws IOException {
        try {
            state = load(seed);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad seed file " + seed + ": " + e, e);
        }
        // The absolute path makes sure a bare relative seed name still has a parent folder; the
        // files folder sits next to the seed.
        File dir = new File(seed.getAbsoluteFile().getParentFile(), "files");
        readFiles(dir, "");
        // Binds the loopback interface only; a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context catches every path; handle does all routing itself.
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on the port (0 = a free one), seeded from stubs/server/seed.json under the working directory. */
    public static StubServer start(int port) throws IOException {
        // Resolved against the process working directory, so callers must run from the project
        // root.
        return start(port, new File("stubs/server/seed.json"));
    }

    public static StubServer start(int port, File seed) throws IOException {
        return new StubServer(port, seed);
    }

    /**
     * The port actually bound, which is how a caller learns the port when 0 was passed.
     */
    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        // A delay of 0 does not wait for exchanges in progress; shutdownNow then interrupts the
        // worker threads.
        server.stop(0);
        pool.shutdownNow();
    }

    /** The live state; lock it (synchronized) while reading it from another thread. */
    public JSONObject state() { return state; }

    /** The stored bytes of a served file (path below filesupload/), or null. */
    public byte[] file(String path) {
        // Shares the lock that route handlers hold while they add uploaded files.
        synchronized (state) { return files.get(path); }
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the port and the optional args[1] a seed path; the printed base URL is what a
        // client should use.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer s = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println(s.baseUrl());
    }

    // ---- seed ----

    private static JSONObject load(File seed) throws Exception {
        JSONObject s = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        // Drops the descriptive entry so it never shows up as part of the state.
        s.remove("_about");
        // Only these lists are created when missing; hrd, members, companies, bidang, versions and
        // texts must be in the seed, or the handlers that use them throw and the request gets a
        // 500.
        String[] lists = {"ijin", "absensi", "feedback", "bug_reports"};
        for (String name : lists) {
            if (!s.has(name)) s.put(name, new JSONArray());
            JSONArray a = s.getJSONArray(name);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // Relative days become real dates, for example day_offset -2 becomes the date two
                // days before today in dd-MM-yyyy.
                dated(o, "day_offset", "date");
                dated(o, "start_offset", "date_start");
                dated(o, "end_offset", "date_end");
                if (name.equals("ijin")) fill(o, IJIN_FIELDS);
            }
        }
        return s;
    }

    /**
     * The offset key is removed once converted; a non-numeric offset throws, which the constructor
     * reports as a bad seed file.
     */
    private static void dated(JSONObject o, String offsetKey, String dateKey) throws Exception {
        if (o.has(offsetKey)) {
            o.put(dateKey, LocalDate.now().plusDays(o.getInt(offsetKey)).format(DATE));
            o.remove(offsetKey);
        }
    }

    /**
     * Walks the folder recursively and builds keys from the subfolder path, so
     * files/foto_profile/a.png is stored as "foto_profile/a.png".
     */
    private void readFiles(File dir, String prefix) throws IOException {
        File[] list = dir.listFiles();
        // A missing folder gives null here, so a seed without a files folder simply serves no
        // files.
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) readFiles(f, prefix + f.getName() + "/");
            else files.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The body is consumed before any routing, even for requests that end in a 404.
            byte[] body = readAll(ex.getRequestBody());
            if (!path.startsWith("/absensi_lite/")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String route = path.substring("/absensi_lite/".length());
            // File downloads skip the trailing-slash trim and parameter parsing, and any HTTP
            // method is answered.
            if (route.startsWith("filesupload/")) {
                byte[] data = file(route.substring("filesupload/".length()));
                if (data == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, type(route), data);
                return;
            }
            // Drops a single trailing slash, so "rest_lite/login_hrd/" reaches the same handler as
            // "rest_lite/login_hrd".
            if (route.endsWith("/")) route = route.substring(0, route.length() - 1);
            Map<String, String> params = new HashMap<>();
            Map<String, Upload> uploads = new HashMap<>();
            // Query fields go in first and body fields are put afterwards, so a body value wins
            // when a key appears in both.
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            // The type is matched case-insensitively; any other body, JSON included, is parsed as
            // a urlencoded form.
            if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, params, uploads);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Object reply;
            // The whole handler runs under the lock, so a request sees no partial change from
            // another request and tests that lock state see consistent data.
            synchronized (state) {
                try {
                    reply = route(route, params, uploads);
                } catch (Refusal r) {
                    reply = refusal(r.getMessage());
                }
            }
            // route() returns null only when no case matched.
            if (reply == null) send(ex, 404, JSON_TYPE, bytes(refusal("Unknown endpoint: " + route)));
            else send(ex, 200, JSON_TYPE, bytes(reply));
        } catch (Exception e) {
            try {
                send(ex, 500, JSON_TYPE, bytes(refusal("Server error: " + e)));
            } catch (Exception ignored) {
                // the reply could not be written; the connection is closed below
            }
        } finally {
            // Closing in finally ends the exchange on every path, including early returns and
            // failed writes.
            ex.close();
        }
    }

    private static byte[] bytes(Object json) { return json.toString().getBytes(StandardCharsets.UTF_8); }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange that no body follows, so empty data sends only
        // headers.
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(data); }
        }
    }

    private static String type(String path) {
        // The content type is chosen from the file extension alone.
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /**
     * Keys without '=' get an empty value, a later duplicate key overwrites an earlier one, and
     * URLDecoder turns '+' into a space.
     */
    private static void parseForm(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /**
     * Captures the boundary with or without quotes, stopping at a quote or semicolon.
     */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, Upload> uploads) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) return;
        // ISO-8859-1 maps each char to exactly one byte, so the delimiter matches the raw body
        // bytes.
        byte[] delim = ("--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            // A delimiter followed directly by "--" is the closing one, which ends the parse.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) start++;
            // Headers end at a blank line; CRLF is tried first and bare LF second, and gap records
            // which one was found so data starts right after it.
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int gap = 4;
            if (headEnd < 0) {
                headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                gap = 2;
            }
            if (headEnd < 0) break;
            // A part with no delimiter after it is dropped rather than read to the end of the
            // body.
            int next = indexOf(body, delim, headEnd + gap);
            if (next < 0) break;
            int end = next;
            // The line break before a delimiter belongs to the delimiter, so up to one LF and one
            // CR are cut from the data.
            if (end > 0 && body[end - 1] == '\n') end--;
            if (end > 0 && body[end - 1] == '\r') end--;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            // Math.max stops the range from turning negative: with "\r\n\r\n--b" the next
            // delimiter sits at headEnd+4, end steps back to headEnd+2, and the part becomes empty
            // instead of copyOfRange throwing.
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + gap, Math.max(end, headEnd + gap));
            String name = attr(head, "name");
            String filename = attr(head, "filename");
            if (name != null) {
                // Any filename attribute, even an empty one, makes the part an upload; parts
                // without a name are ignored, and a repeated name keeps the last one.
                if (filename != null) uploads.put(name, new Upload(filename, data));
                else params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        // The key must follow the start, a ';' or whitespace, so looking up "name" does not match
        // inside "filename"; only quoted values are recognised, and case is ignored.
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /**
     * A plain byte search from the given offset (negative is treated as 0); it returns -1 when the
     * pattern is not there or is longer than what is left.
     */
    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- routes ----

    private Object route(String route, Map<String, String> p, Map<String, Upload> up) throws Exception {
        switch (route) {
            case "rest_lite/check_version": return checkVersion(p);
            case "rest_lite/login_hrd": return login(p);
            case "rest_lite/cek_status_member": return statusHrd(p);
            case "rest_lite/logout_hrd": return logout(p);
            case "rest_lite/privacy_policy":
            case "rest_lite/terms_of_service":
            // The text key is the route without its prefix, for example "contact_us".
            case "rest_lite/contact_us": return text(route.substring("rest_lite/".length()));
            case "rest_lite/data_member": return dataMember(p);
            case "rest_lite/status_member_by_hrd": return statusMember(p);
            case "rest_lite/delete_member": return deleteMember(p);
            case "rest_lite/change_password_member": return changePasswordMember(p);
            case "rest_lite/data_ijin": return dataIjin(p);
            case "rest_lite/approve": return approve(p);
            case "rest_lite/data_absensi": return dataAbsensi(p);
            case "rest_lite/absen_hari_ini": return absenToday(p);
            case "rest_shift": return shift(p);
            case "rest_shift/edit_shift": return editShift(p);
            case "rest_lite/bidang": return bidang();
            case "rest_lite/daftar_member_hrd": return register(p, up);
            case "rest_lite/upload_profile": return uploadProfile(p, up);
            case "rest_lite/change_password_hrd": return changePasswordHrd(p);
            case "rest_lite/info_hrd": return infoHrd(p);
            case "rest_lite/edit_info_hrd": return editInfoHrd(p);
            case "rest_lite/info_perusahaan": return infoCompany(p);
            case "rest_lite/edit_perusahaan": return editCompany(p);
            case "rest_lite/save_feedback": return saveFeedback(p);
            case "rest_lite/save_bug_report": return saveBugReport(p);
            case "rest_lite/save_token": return saveToken(p);
            default: return null;
        }
    }

    /**
     * The versions object maps a level to its minimum version; an unknown level or an older client
     * is refused.
     */
    private JSONObject checkVersion(Map<String, String> p) throws Exception {
        String versi = need(p, "versi");
        String level = need(p, "level");
        String min = str(state.getJSONObject("versions"), level);
        if (min == null) throw new Refusal("Level tidak dikenal: " + level);
        if (compareVersions(versi, min) < 0) {
            throw new Refusal("Versi " + versi + " sudah tidak didukung, perbarui aplikasi (minimal " + min + ")");
        }
        return ok().put("versi", versi).put("minimum", min);
    }

    /**
     * Compares numerically part by part, with missing parts counted as 0: "1.2" vs "1.10" compares
     * 2 with 10 and gives a negative result; "1.2" vs "1.2.0" gives 0.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(i < x.length ? x[i] : "0"), number(i < y.length ? y[i] : "0"));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String part) {
        // Skips leading non-digits and takes the first run of digits: "3-beta" gives 3, "v12a"
        // gives 12, "rc" gives 0.
        String digits = part.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * The email is trimmed and matched case-insensitively, and the last matching account wins
     * because the loop never stops early; the password must match exactly.
     */
    private JSONObject login(Map<String, String> p) throws Exception {
        String email = need(p, "email");
        String password = need(p, "password");
        JSONObject hrd = null;
        JSONArray all = state.getJSONArray("hrd");
        for (int i = 0; i < all.length(); i++) {
            if (email.trim().equalsIgnoreCase(str(all.getJSONObject(i), "email"))) hrd = all.getJSONObject(i);
        }
        if (hrd == null || !password.equals(str(hrd, "password"))) throw new Refusal("Email atau password salah");
        if (!"active".equals(str(hrd, "status"))) throw new Refusal("Akun tidak aktif");
        JSONObject company = find("companies", "id_perusahaan", str(hrd, "id_perusahaan"));
        // nama_perusahaan and kode come out as JSON null when the account's company is missing.
        return copy(hrd, ok(), "id", "email", "nama", "foto", "id_perusahaan")
                .put("nama_perusahaan", nv(company == null ? null : str(company, "pNama")))
                .put("kode", nv(company == null ? null : str(company, "kode")));
    }

    private JSONObject statusHrd(Map<String, String> p) throws Exception {
        // No need() here, so a missing id finds nothing and gets the same "not active" refusal as
        // an inactive account.
        JSONObject hrd = find("hrd", "id", p.get("id"));
        if (hrd == null || !"active".equals(str(hrd, "status"))) throw new Refusal("Akun tidak aktif");
        return copy(hrd, ok(), "nama", "foto");
    }

    private JSONObject logout(Map<String, String> p) throws Exception {
        JSONObject hrd = hrd(need(p, "id"));
        // Clears the stored push token that save_token sets.
        hrd.put("token", JSONObject.NULL);
        return ok();
    }

    private JSONObject text(String name) throws Exception {
        // The texts object itself must exist; only a missing entry inside it gives a refusal.
        JSONObject t = state.getJSONObject("texts").optJSONObject(name);
        if (t == null) throw new Refusal("Teks tidak ada: " + name);
        return copy(t, ok(), "title", "description_mobile");
    }

    /** The company id of the HR account, or null. */
    private String companyOf(String idHrd) {
        JSONObject hrd = find("hrd", "id", idHrd);
        return hrd == null ? null : str(hrd, "id_perusahaan");
    }

    private List<JSONObject> membersOf(String company) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = state.getJSONArray("members");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            // A null company matches no one, so membersOf(null) is empty.
            if (company != null && company.equals(str(m, "id_perusahaan"))) out.add(m);
        }
        return out;
    }

    private JSONArray dataMember(Map<String, String> p) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject m : membersOf(companyOf(p.get("idhrd")))) out.put(copy(m, new JSONObject(), MEMBER_FIELDS));
        return out;
    }

    private JSONObject statusMember(Map<String, String> p) throws Exception {
        JSONObject m = member(need(p, "id_account"));
        String status = need(p, "status");
        // Only these two values are accepted; anything else leaves the member unchanged.
        if (!status.equals("active") && !status.equals("inactive")) throw new Refusal("Status tidak dikenal: " + status);
        m.put("status", status);
        return ok().put("id", str(m, "id")).put("status", status);
    }

    private JSONObject deleteMember(Map<String, String> p) throws Exception {
        String id = need(p, "id");
        // Called only to refuse an unknown id before anything is removed; the member's ijin and
        // absensi rows are then deleted with it.
        member(id);
        removeWhere("members", "id", id);
        removeWhere("ijin", "id_member", id);
        removeWhere("absensi", "id_member", id);
        return ok();
    }

    private JSONObject changePasswordMember(Map<String, String> p) throws Exception {
        JSONObject m = member(need(p, "id"));
        m.put("password", need(p, "password"));
        return ok();
    }

    private JSONArray dataIjin(Map<String, String> p) throws Exception {
        // Restricts the rows to members of the caller's company and supplies the first_name each
        // row is given.
        Map<String, String> names = names(companyOf(p.get("idhrd")));
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = state.getJSONArray("ijin");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            String name = names.get(str(o, "id_member"));
            if (name != null) rows.add(copy(o, new JSONObject().put("first_name", name), IJIN_FIELDS));
        }
        // The key is "yyyyMMdd time", so newest requests come first; requests on the same day are
        // ordered by time, latest first.
        rows.sort(Comparator.comparing((JSONObject o) -> dateKey(str(o, "date")) + " " + str(o, "time")).reversed());
        return array(rows);
    }

    private JSONObject approve(Map<String, String> p) throws Exception {
        JSONObject ijin = find("ijin", "id_ijin", need(p, "id_ijin"));
        if (ijin == null) throw new Refusal("Pengajuan tidak ditemukan");
        String approval = need(p, "approval");
        if (!approval.equals("1") && !approval.equals("0")) throw new Refusal("Nilai approval salah: " + approval);
        // Only a waiting request can be decided; it becomes "approved" for "1" and "unapproved"
        // for "0".
        if (!"waiting".equals(str(ijin, "status"))) {
            throw new Refusal("Pengajuan sudah diputuskan (" + str(ijin, "status") + ")");
        }
        ijin.put("status", approval.equals("1") ? "approved" : "unapproved");
        // ket_unapp is optional; when it is absent, any earlier admin note is replaced by JSON
        // null.
        ijin.put("notes_admin", nv(p.get("ket_unapp")));
        return ok().put("id_ijin", str(ijin, "id_ijin")).put("status", str(ijin, "status"));
    }

    private JSONArray dataAbsensi(Map<String, String> p) throws Exception {
        Map<String, String> names = names(companyOf(p.get("idhrd")));
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = state.getJSONArray("absensi");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            String name = names.get(str(o, "id_member"));
            if (name != null) rows.add(copy(o, new JSONObject().put("name", name), "date", "time", "status"));
        }
        // Newest date first, then name and time ascending within a day.
        rows.sort(Comparator.comparing((JSONObject o) -> dateKey(str(o, "date"))).reversed()
                .thenComparing(o -> str(o, "name")).thenComparing(o -> str(o, "time")));
        return array(rows);
    }

    private JSONArray absenToday(Map<String, String> p) throws Exception {
        String today = LocalDate.now().format(DATE);
        Map<String, JSONObject> members = new HashMap<>();
        for (JSONObject m : membersOf(companyOf(p.get("idhrd")))) members.put(str(m, "id"), m);
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = state.getJSONArray("absensi");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            JSONObject m = members.get(str(o, "id_member"));
            // Only check-ins ("in") dated today count, for members of the caller's company.
            if (m != null && today.equals(str(o, "date")) && "in".equals(str(o, "status"))) {
                rows.add(new JSONObject().put("nama", str(m, "first_name")).put("jam_in", str(o, "time"))
                        .put("foto", nv(str(m, "foto"))));
            }
        }
        // Sorting the zero-padded time strings as text gives chronological order.
        rows.sort(Comparator.comparing((JSONObject o) -> str(o, "jam_in")));
        return array(rows);
    }

    private JSONObject shift(Map<String, String> p) throws Exception {
        return copy(company(need(p, "id_perusahaan")), ok(), "time_start", "time_end", "pTelat", "pRest_start", "pRest_end");
    }

    private JSONObject editShift(Map<String, String> p) throws Exception {
        JSONObject c = company(need(p, "id_perusahaan"));
        // Every input is checked before the first put, so a refusal leaves the company unchanged.
        String start = time(need(p, "time_start")), end = time(need(p, "time_end"));
        String restStart = time(need(p, "rest_start")), restEnd = time(need(p, "rest_end"));
        String telat = need(p, "telat").trim();
        if (!telat.matches("\\d{1,4}")) throw new Refusal("Toleransi telat harus angka menit");
        // Parsing normalises the tolerance, so "015" is stored as "15".
        c.put("time_start", start).put("time_end", end).put("pTelat", String.valueOf(Integer.parseInt(telat)))
                .put("pRest_start", restStart).put("pRest_end", restEnd);
        return copy(c, ok(), "time_start", "time_end", "pTelat", "pRest_start", "pRest_end");
    }

    /** "8:05", "08:05" or "08:05:00" as "08:05:00". */
    private static String time(String value) throws Refusal {
        // "8:05" gives "08:05:00" and "24:00" is refused; only the hour is reformatted, while
        // minutes and seconds keep the digits sent.
        Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?").matcher(value.trim());
        if (!m.matches() || Integer.parseInt(m.group(1)) > 23 || Integer.parseInt(m.group(2)) > 59
                || (m.group(3) != null && Integer.parseInt(m.group(3)) > 59)) {
            throw new Refusal("Format jam salah: " + value);
        }
        return String.format("%02d:%s:%s", Integer.parseInt(m.group(1)), m.group(2), m.group(3) == null ? "00" : m.group(3));
    }

    private JSONArray bidang() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = state.getJSONArray("bidang");
        for (int i = 0; i < all.length(); i++) rows.add(copy(all.getJSONObject(i), new JSONObject(), "id", "nama_bidang"));
        return array(rows);
    }

    /**
     * All required fields and the email check come before any write, and nothing after that
     * refuses, so a refused sign-up leaves no partial company or account.
     */
    private JSONObject register(Map<String, String> p, Map<String, Upload> up) throws Exception {
        String email = need(p, "email").trim();
        String password = need(p, "password");
        String nama = need(p, "nama");
        String pNama = need(p, "pNama");
        for (String list : new String[]{"hrd", "members"}) {
            JSONArray all = state.getJSONArray(list);
            for (int i = 0; i < all.length(); i++) {
                // The email must be new across both HR accounts and members, compared
                // case-insensitively after trimming.
                if (email.equalsIgnoreCase(str(all.getJSONObject(i), "email"))) throw new Refusal("Email sudah terdaftar");
            }
        }
        String kode = newKode();
        String idCompany = nextId("companies", "id_perusahaan");
        JSONObject c = new JSONObject().put("id_perusahaan", idCompany).put("pNama", pNama).put("kode", kode);
        // Optional fields are stored as JSON null when not sent; pBidang is stored under "bidang"
        // below.
        for (String k : new String[]{"pAlamat", "pTelp", "pFax", "pEmail", "pWebsite", "bidang_other", "latitude", "longitude", "pLoc"}) {
            c.put(k, nv(p.get(k)));
        }
        c.put("bidang", nv(p.get("pBidang")));
        // A new company starts with a fixed default schedule that edit_shift can change later.
        c.put("time_start", "08:00:00").put("time_end", "17:00:00").put("pTelat", "15")
                .put("pRest_start", "12:00:00").put("pRest_end", "13:00:00");
        state.getJSONArray("companies").put(c);
        String id = nextId("hrd", "id");
        JSONObject hrd = new JSONObject().put("id", id).put("email", email).put("password", password).put("nama", nama)
                .put("foto", JSONObject.NULL).put("status", "active").put("id_perusahaan", idCompany).put("token", JSONObject.NULL);
        for (String k : new String[]{"nik", "jk", "hp", "alamat", "lat", "long", "loc_detail"}) hrd.put(k, nv(p.get(k)));
        Upload ktp = up.get("ktp");
        String ktpName = null;
        if (ktp != null) {
            // An account with id 4 uploading "scan.jpg" stores "ktp_hrd4_scan.jpg", served under
            // filesupload/foto_ktp/.
            ktpName = "ktp_hrd" + id + "_" + safeName(ktp.filename);
            files.put("foto_ktp/" + ktpName, ktp.data);
        }
        hrd.put("foto_ktp", nv(ktpName));
        state.getJSONArray("hrd").put(hrd);
        return ok().put("kode_unik", kode).put("id", id).put("id_perusahaan", idCompany);
    }

    private JSONObject uploadProfile(Map<String, String> p, Map<String, Upload> up) throws Exception {
        JSONObject hrd = hrd(need(p, "id_account"));
        Upload foto = up.get("foto");
        // An empty or absent file part is refused before anything is stored.
        if (foto == null || foto.data.length == 0) throw new Refusal("File foto kosong");
        String name = "hrd" + str(hrd, "id") + "_" + safeName(foto.filename);
        // The same bytes are stored as both the photo and its thumbnail; uploading the same file
        // name again overwrites both.
        files.put("foto_profile/" + name, foto.data);
        files.put("foto_profile/thumb/" + name, foto.data);
        hrd.put("foto", name);
        return ok().put("foto", name);
    }

    private JSONObject changePasswordHrd(Map<String, String> p) throws Exception {
        JSONObject hrd = hrd(need(p, "id"));
        // The old password must match exactly before the new one is stored.
        if (!need(p, "old_password").equals(str(hrd, "password"))) throw new Refusal("Password lama salah");
        hrd.put("password", need(p, "new_password"));
        return ok();
    }

    private JSONObject infoHrd(Map<String, String> p) throws Exception {
        return copy(hrd(need(p, "id")), ok(), "nama", "jk", "hp", "alamat", "email");
    }

    private JSONObject editInfoHrd(Map<String, String> p) throws Exception {
        JSONObject hrd = hrd(need(p, "id"));
        String nama = need(p, "nama");
        String jk = p.get("jk");
        // jk may be left out, but if sent it must be L or P.
        if (jk != null && !jk.equals("L") && !jk.equals("P")) throw new Refusal("Jenis kelamin harus L atau P");
        hrd.put("nama", nama);
        // Only fields present in the request change, and an empty value present is stored as
        // empty.
        for (String k : new String[]{"jk", "hp", "alamat"}) if (p.containsKey(k)) hrd.put(k, p.get(k));
        return copy(hrd, ok(), "nama", "jk", "hp", "alamat");
    }

    private JSONObject infoCompany(Map<String, String> p) throws Exception {
        return copy(company(need(p, "id_perusahaan")), ok(), COMPANY_FIELDS);
    }

    private JSONObject editCompany(Map<String, String> p) throws Exception {
        JSONObject c = company(need(p, "id_perusahaan"));
        // pNama is only checked for presence; every COMPANY_FIELDS key in the request then
        // overwrites the stored value.
        need(p, "pNama");
        for (String k : COMPANY_FIELDS) if (p.containsKey(k)) c.put(k, p.get(k));
        return copy(c, ok(), COMPANY_FIELDS);
    }

    private JSONObject saveFeedback(Map<String, String> p) throws Exception {
        JSONObject f = new JSONObject().put("id", nextId("feedback", "id")).put("name", nv(p.get("name")))
                .put("email", nv(p.get("email"))).put("feedback", need(p, "feedback"))
                .put("date", LocalDate.now().format(DATE));
        state.getJSONArray("feedback").put(f);
        return ok();
    }

    private JSONObject saveBugReport(Map<String, String> p) throws Exception {
        // The account must exist; its id is stored, not the raw parameter.
        JSONObject r = new JSONObject().put("id", nextId("bug_reports", "id")).put("id_hrd", str(hrd(need(p, "id")), "id"))
                .put("report", need(p, "report")).put("date", LocalDate.now().format(DATE));
        state.getJSONArray("bug_reports").put(r);
        return ok();
    }

    private JSONObject saveToken(Map<String, String> p) throws Exception {
        // The token is stored on the HR account found by the id_karyawan parameter.
        JSONObject hrd = hrd(need(p, "id_karyawan"));
        hrd.put("token", need(p, "token"));
        return ok();
    }

    // ---- helpers ----

    private static JSONObject ok() throws Exception { return new JSONObject().put("error", "no"); }

    /**
     * Wraps the checked exception that put declares, so catch blocks can call this without a
     * throws clause.
     */
    private static JSONObject refusal(String reason) {
        try {
            return new JSONObject().put("error", "yes").put("error_detail", reason);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value as text, or null when missing or JSON null. */
    static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        // Numbers come back as text, so a seeded id 3 equals the request string "3" in
        // comparisons.
        return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
    }

    private static Object nv(String value) { return value == null ? JSONObject.NULL : value; }

    /** Copies the keys from src into dest (JSON null for a missing one) and returns dest. */
    private static JSONObject copy(JSONObject src, JSONObject dest, String... keys) throws Exception {
        for (String k : keys) {
            Object v = src.opt(k);
            dest.put(k, v == null ? JSONObject.NULL : v);
        }
        return dest;
    }

    /**
     * Keys that already exist are kept, explicit JSON nulls included.
     */
    private static void fill(JSONObject o, String... keys) throws Exception {
        for (String k : keys) if (!o.has(k)) o.put(k, JSONObject.NULL);
    }

    private static JSONArray array(List<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) a.put(o);
        return a;
    }

    /** dd-MM-yyyy as yyyyMMdd, for sorting. */
    private static String dateKey(String date) {
        // Null or shorter values give "", which sorts before every real key and so ends up last in
        // the reversed sorts.
        return date == null || date.length() < 10 ? "" : date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2);
    }

    private static String need(Map<String, String> p, String key) throws Refusal {
        String v = p.get(key);
        // A value of only spaces counts as missing, but an accepted value is returned untrimmed.
        if (v == null || v.trim().isEmpty()) throw new Refusal("Data " + key + " kosong");
        return v;
    }

    private JSONObject find(String list, String key, String value) {
        // optJSONArray makes a missing list act as "not found" instead of throwing; the first
        // match is returned.
        JSONArray all = state.optJSONArray(list);
        if (value == null || all == null) return null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && value.equals(str(o, key))) return o;
        }
        return null;
    }

    private JSONObject hrd(String id) throws Refusal {
        JSONObject o = find("hrd", "id", id);
        if (o == null) throw new Refusal("Akun tidak ditemukan");
        return o;
    }

    private JSONObject member(String id) throws Refusal {
        JSONObject o = find("members", "id", id);
        if (o == null) throw new Refusal("Karyawan tidak ditemukan");
        return o;
    }

    private JSONObject company(String id) throws Refusal {
        JSONObject o = find("companies", "id_perusahaan", id);
        if (o == null) throw new Refusal("Perusahaan tidak ditemukan");
        return o;
    }

    /** Member id to first_name, for the members of the company. */
    private Map<String, String> names(String company) throws Exception {
        Map<String, String> names = new HashMap<>();
        for (JSONObject m : membersOf(company)) names.put(str(m, "id"), str(m, "first_name"));
        return names;
    }

    private void removeWhere(String list, String key, String value) throws Exception {
        JSONArray all = state.getJSONArray(list);
        // Walking backwards keeps the indexes of rows not yet checked valid after each removal.
        for (int i = all.length() - 1; i >= 0; i--) {
            if (value.equals(str(all.getJSONObject(i), key))) all.remove(i);
        }
    }

    /**
     * The result is one more than the largest all-digit id, ignoring other ids: "2", "7", "x" give
     * "8", and an empty list gives "1".
     */
    private String nextId(String list, String key) throws Exception {
        int max = 0;
        JSONArray all = state.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            String v = str(all.getJSONObject(i), key);
            if (v != null && v.matches("\\d+")) max = Math.max(max, Integer.parseInt(v));
        }
        return String.valueOf(max + 1);
    }

    private String newKode() throws Exception {
        // Six characters from this 32-symbol alphabet, drawn again until the code differs from
        // every existing company code.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        Set<String> used = new HashSet<>();
        JSONArray all = state.getJSONArray("companies");
        for (int i = 0; i < all.length(); i++) used.add(str(all.getJSONObject(i), "kode"));
        while (true) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(chars.charAt(random.nextInt(chars.length())));
            if (!used.contains(b.toString())) return b.toString();
        }
    }

    private static String safeName(String filename) {
        // Removes everything up to the last slash or backslash and replaces other unsafe
        // characters with '_', so "a/b c.png" becomes "b_c.png"; an empty result or one starting
        // with '.' becomes "foto" + name + ".png", and null gives "foto.png".
        String n = filename == null ? "" : filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() || n.startsWith(".") ? "foto" + n + ".png" : n;
    }
}
