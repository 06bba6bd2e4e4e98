/*
 * Routes each request by path: upload_image.php stores an image, a known script name runs its
 * registered handler, and the PNG paths serve stored uploads or an icon generated once per id;
 * anything else gets 404, and a runtime error gets 500. Script parameters come from the POST body
 * or the GET query. They are signed in request order, without any "h", against a URL built from
 * the Host header. A request whose "a_t" does not map to its "a_u_i" gets code 6 without running
 * the script. Users, meetings and intents take ids equal to their one-based list position, so
 * lookups read index id - 1.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's back-end server: a small HTTP server on loopback (127.0.0.1) that keeps
 * all data in memory. It answers every script the app calls under /scripts/version-18/,
 * the avatar upload, user images (/uploads/<id>.png) and meeting-activity icons
 * (/meeting_activities_icons/<id>.png). A script request whose "h" is not the app's HmacMaker
 * signature (same algorithm and key) is refused with HTTP 403.
 */
public class BackendServer {
    private static final String KEY = "ralratra-scripts-version-18";
    private static final String SCRIPTS = "/scripts/version-18/";

    /** A mail the server sent: codes to users, and the users' mail to the developers. */
    public record Mail(String to, String subject, String text) {}

    /** Every mail sent so far, oldest first. */
    public final List<Mail> mails = new CopyOnWriteArrayList<>();

    private interface Script { Map<String, Object> run(Map<String, String> p, User me); }

    private static class User {
        int id, gender, resumptionTime;
        String login, snsLogin, password, name, birthDate, resetCode, confirmationCode;
        boolean emailConfirmed, removed;
        Set<Integer> interests = new HashSet<>();
        double[] location;
    }

    private static class Meeting {
        int id, submitter, activity, companionsCount, startTime, creationTime, gender, minAge, maxAge;
        String details;
        double latitude, longitude;
        boolean cancelled;
    }

    private static class Intent {
        int id, meeting, user;
        boolean approved, realized;
    }

    private record Message(int id, int meeting, int sender, String text, int creationTime) {}

    private record Delta(int intent, int source, double value) {}

    private final HttpServer server;
    private final Map<String, Script> scripts = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final List<Meeting> meetings = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Delta> deltas = new ArrayList<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private final Map<Integer, byte[]> icons = new HashMap<>();
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Back-end stand-in listening on http://127.0.0.1:" + backend.getPort());
    }

    /** Starts a server on 127.0.0.1 at port (0: any free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private BackendServer(int port) throws IOException {
        addAccountScripts();
        addProfileScripts();
        addMeetingScripts();
        System.setProperty("sun.net.httpserver.nodelay", "true"); // no delayed-ACK wait per reply
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void addAccountScripts() {
        scripts.put("register_user.php", (p, me) -> byLogin(p.get("u_l")) != null ? reply(1)
                : signedIn(newUser(p, p.get("u_p"))));
        scripts.put("sign_in.php", (p, me) -> {
            User u = byLogin(p.get("u_l"));
            return u == null ? reply(2) : u.password == null ? reply(3)
                    : u.password.equals(p.get("u_p")) ? signedIn(u) : reply(2);
        });
        scripts.put("login_through_third_party_SNS.php", (p, me) -> {
            User u = users.stream().filter(x -> p.get("u_l").equals(x.snsLogin)).findFirst().orElse(null);
            if (u != null) return u.removed ? reply(3) : signedIn(u);
            if (p.get("u_n").isEmpty() || !p.get("u_g").matches("[01]") || p.get("u_b_d").isEmpty()) return reply(5);
            u = newUser(p, null);
            u.snsLogin = u.login;
            return signedIn(u);
        });
        scripts.put("get_user_id.php", (p, me) -> {
            User u = byLogin(p.get("u_l"));
            return u == null ? reply(3) : reply(0, "u_i", u.id);
        });
        scripts.put("request_password_reset_code.php", (p, me) -> {
            User u = user(p.get("u_i"));
            if (u == null) return reply(3);
            u.resetCode = mail(u, "password reset code", p.get("l_c"));
            return reply(0);
        });
        scripts.put("submit_password_reset_code.php", (p, me) -> {
            User u = user(p.get("u_i"));
            return u == null ? reply(3) : p.get("p_r_c").equals(u.resetCode) ? reply(0) : reply(4);
        });
        scripts.put("update_credentials.php", (p, me) -> {
            if (p.containsKey("u_l")) {
                User other = byLogin(p.get("u_l"));
                if (other != null && other != me) return reply(1);
                me.login = p.get("u_l");
                me.emailConfirmed = false;
                return reply(0);
            }
            User u = user(p.get("u_i"));
            if (u == null) return reply(3);
            if (p.containsKey("p_r_c")) {
                if (!p.get("p_r_c").equals(u.resetCode)) return reply(4);
                u.resetCode = null;
            } else if (!p.get("u_p").equals(u.password)) {
                return reply(3);
            } else if (p.get("u_n_p").equals(u.password)) {
                return reply(2);
            }
            u.password = p.get("u_n_p");
            return reply(0);
        });
        scripts.put("is_email_confirmed.php", (p, me) -> reply(0, "e_c", me.emailConfirmed));
        scripts.put("request_email_confirmation_code.php", (p, me) -> {
            User u = user(p.get("u_i"));
            if (u == null) return reply(3);
            u.confirmationCode = mail(u, "e-mail confirmation code", p.get("l_c"));
            return reply(0);
        });
        scripts.put("submit_email_confirmation_code.php", (p, me) -> {
            User u = user(p.get("u_i"));
            if (u == null) return reply(3);
            if (!p.get("e_c_c").equals(u.confirmationCode)) return reply(4);
            u.emailConfirmed = true;
            u.confirmationCode = null;
            return reply(0);
        });
        scripts.put("request_profile_removal.php", (p, me) -> {
            me.removed = true;
            tokens.values().removeIf(id -> id == me.id);
            return reply(0);
        });
        scripts.put("mail_to_developers.php", (p, me) -> {
            mails.add(print(new Mail("developers", "subject " + p.get("m_s"), p.get("m_t"))));
            return reply(0);
        });
    }

    private void addProfileScripts() {
        scripts.put("update_user_basic_information.php", (p, me) -> {
            if (p.containsKey("u_n")) me.name = p.get("u_n");
            if (p.containsKey("u_g")) me.gender = n(p, "u_g");
            if (p.containsKey("u_b_d")) me.birthDate = p.get("u_b_d");
            return reply(0);
        });
        scripts.put("add_user_interests.php", (p, me) -> {
            me.interests.addAll(ids(p.get("u_int")));
            return reply(0);
        });
        scripts.put("remove_user_interests.php", (p, me) -> {
            me.interests.removeAll(ids(p.get("u_int")));
            return reply(0);
        });
        scripts.put("get_user.php", (p, me) -> {
            User u = user(p.get("u_i"));
            return u == null ? reply(3) : reply(0, "u_i", u.id, "u_n", u.name, "u_g", u.gender, "u_b_d", u.birthDate,
                    "u_int", u.interests.stream().sorted().map(String::valueOf).collect(Collectors.joining(",")));
        });
        scripts.put("set_app_session_resumption_time.php", (p, me) -> {
            me.resumptionTime = n(p, "c_u_t");
            return reply(0);
        });
        scripts.put("get_app_session_resumption_time.php", (p, me) -> {
            User u = user(p.get("u_i"));
            return u == null ? reply(3) : reply(0, "c_u_t", u.resumptionTime);
        });
        scripts.put("set_user_location.php", (p, me) -> {
            me.location = new double[] {Double.parseDouble(p.get("u_l_lat")), Double.parseDouble(p.get("u_l_long")),
                    n(p, "c_u_t")};
            return reply(0);
        });
        scripts.put("get_user_location.php", (p, me) -> {
            User u = user(p.get("u_i"));
            return u == null || u.location == null ? reply(3)
                    : reply(0, "u_l_lat", u.location[0], "u_l_long", u.location[1], "c_u_t", (int) u.location[2]);
        });
        scripts.put("get_potential_companions_ids.php", (p, me) -> reply(0, "u_I", users.stream()
                .filter(u -> u != me && !u.removed && !Collections.disjoint(u.interests, me.interests))
                .map(u -> String.valueOf(u.id)).collect(Collectors.joining(","))));
        scripts.put("remove_image.php", (p, me) -> {
            images.remove(me.id);
            return reply(0);
        });
        scripts.put("get_rating_deltas.php", (p, me) -> reply(0, "r_D", deltas.stream()
                .filter(d -> intents.get(d.intent - 1).user == n(p, "u_i"))
                .map(d -> map("r_d_v", d.value, "p_i_i", d.intent, "u_i", d.source)).toList()));
        scripts.put("add_rating_delta.php", (p, me) -> {
            Intent i = intent(p.get("p_i_i"));
            if (i == null) return reply(3);
            deltas.removeIf(d -> d.intent == i.id && d.source == me.id);
            deltas.add(new Delta(i.id, me.id, Double.parseDouble(p.get("r_d_v"))));
            return reply(0);
        });
    }

    private void addMeetingScripts() {
        scripts.put("submit_meeting.php", (p, me) -> {
            Meeting m = new Meeting();
            meetings.add(m);
            m.id = meetings.size();
            m.submitter = me.id;
            m.activity = n(p, "m_a_i");
            m.details = p.get("m_d");
            m.latitude = Double.parseDouble(p.get("m_p_lat"));
            m.longitude = Double.parseDouble(p.get("m_p_long"));
            m.companionsCount = n(p, "m_n_c_c");
            m.creationTime = n(p, "c_t");
            m.startTime = n(p, "m_s_t");
            m.gender = n(p, "p_c_g");
            m.minAge = n(p, "p_c_min_a");
            m.maxAge = n(p, "p_c_max_a");
            Intent i = newIntent(m.id, me.id);
            i.approved = true;
            return reply(0, "m_i", m.id, "p_i_i", i.id);
        });
        scripts.put("get_meeting.php", (p, me) -> {
            Meeting m = meeting(p.get("m_i"));
            if (m == null) return reply(3);
            Map<String, Object> reply = json(m);
            reply.put("s_r_c", 0);
            return reply;
        });
        scripts.put("get_actual_foreign_meetings.php", (p, me) -> reply(0, "M", meetings.stream()
                .filter(m -> m.id > n(p, "s_i") && m.submitter != me.id && !m.cancelled && intentOf(m.id, me.id) == null
                        && m.startTime >= now() && me.interests.contains(m.activity)
                        && (m.gender == -1 || m.gender == me.gender)
                        && (age(me) < 0 || age(me) >= m.minAge && age(me) <= m.maxAge))
                .map(this::json).toList()));
        scripts.put("get_not_actual_own_meetings.php", (p, me) -> notActual(p, m -> m.submitter == n(p, "u_i")));
        scripts.put("get_not_actual_intended_to_participate_foreign_meetings.php", (p, me) -> notActual(p,
                m -> m.submitter != n(p, "u_i") && intentOf(m.id, n(p, "u_i")) != null));
        scripts.put("is_meeting_cancelled.php", (p, me) -> {
            Meeting m = meeting(p.get("m_i"));
            return m == null ? reply(3) : reply(0, "c", m.cancelled);
        });
        scripts.put("add_cancelled_meeting.php", (p, me) -> {
            Meeting m = meeting(p.get("m_i"));
            if (m == null || m.submitter != me.id) return reply(3);
            m.cancelled = true;
            return reply(0);
        });
        scripts.put("add_participation_intent.php", (p, me) -> {
            Meeting m = meeting(p.get("m_i"));
            if (m == null || m.cancelled || m.startTime < now()) return reply(3);
            Intent i = intentOf(m.id, me.id);
            return reply(0, "p_i_i", (i != null ? i : newIntent(m.id, me.id)).id);
        });
        scripts.put("get_participation_intents_of.php", (p, me) -> reply(0, "p_I", intents.stream()
                .filter(i -> i.user == me.id).map(this::json).toList()));
        scripts.put("get_participation_intents_in.php", (p, me) -> reply(0, "p_I", intents.stream()
                .filter(i -> i.meeting == n(p, "m_i") && i.id > n(p, "s_i"))
                .map(this::json).toList()));
        scripts.put("is_participation_intent_approved.php", (p, me) -> {
            Intent i = intent(p.get("p_i_i"));
            return i == null ? reply(3) : reply(0, "a", i.approved);
        });
        scripts.put("add_approved_participation_intents.php", (p, me) -> {
            List<Intent> approved = ids(p.get("p_i_I")).stream().map(id -> intent("" + id)).toList();
            if (approved.stream().anyMatch(i -> i == null || meetings.get(i.meeting - 1).submitter != me.id)) {
                return reply(3);
            }
            approved.forEach(i -> i.approved = true);
            return reply(0);
        });
        scripts.put("is_participation_intent_realized.php", (p, me) -> {
            Intent i = intent(p.get("p_i_i"));
            return i == null ? reply(3) : reply(0, "r", i.realized);
        });
        scripts.put("add_realized_participation_intent.php", (p, me) -> {
            Intent i = intent(p.get("p_i_i"));
            if (i == null || i.user != me.id) return reply(3);
            i.realized = true;
            return reply(0);
        });
        scripts.put("add_message.php", (p, me) -> {
            Intent i = intentOf(n(p, "m_i"), me.id);
            if (i == null || !i.approved) return reply(3);
            messages.add(new Message(messages.size() + 1, i.meeting, me.id, p.get("msg_t"), n(p, "c_t")));
            return reply(0, "msg_i", messages.size());
        });
        scripts.put("get_messages.php", (p, me) -> reply(0, "MSG", messages.stream()
                .filter(m -> m.meeting == n(p, "m_i") && m.id > n(p, "s_i"))
                .map(m -> map("msg_i", m.id, "u_i", m.sender, "msg_t", m.text, "c_t", m.creationTime)).toList()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String raw = exchange.getRequestURI().toString().split("\\?")[0];
            String path = raw.replaceAll("/+", "/");
            String name = path.startsWith(SCRIPTS) ? path.substring(SCRIPTS.length()) : "";
            if (name.equals("upload_image.php")) {
                upload(exchange);
            } else if (scripts.containsKey(name)) {
                script(exchange, raw, scripts.get(name));
            } else if (path.matches("/uploads/\\d+\\.png")) {
                send(exchange, images.get(number(path)), "image/png");
            } else if (path.matches("/meeting_activities_icons/\\d+\\.png")) {
                send(exchange, icons.computeIfAbsent(number(path), BackendServer::png), "image/png");
            } else {
                send(exchange, null, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private void script(HttpExchange exchange, String path, Script script) throws IOException {
        String method = exchange.getRequestMethod();
        String query = method.equals("POST") ? new String(exchange.getRequestBody().readAllBytes(), UTF_8)
                : exchange.getRequestURI().getRawQuery();
        List<String[]> signed = new ArrayList<>();
        Map<String, String> p = new HashMap<>();
        String h = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            String key = URLDecoder.decode(keyAndValue[0], UTF_8);
            String value = URLDecoder.decode(keyAndValue.length > 1 ? keyAndValue[1] : "", UTF_8);
            if (!key.equals("h")) {
                signed.add(new String[] {key, value});
                p.put(key, value);
            } else if (h == null) {
                h = value;
            }
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
        if (!hmac(method, url, signed).equals(h)) {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        Integer owner = tokens.get(p.get("a_t"));
        User me = owner != null && owner.toString().equals(p.get("a_u_i")) ? users.get(owner - 1) : null;
        Map<String, Object> reply = p.containsKey("a_t") && me == null ? reply(6) : script.run(p, me);
        send(exchange, new JSONObject(reply).toString().getBytes(UTF_8), "application/json; charset=utf-8");
    }

    /** Stores the one file part of a multipart upload as the image of the user its name "<id>.png" gives. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Matcher file = Pattern.compile("filename=\"(\\d+)\\.png\"").matcher(body);
        if (type == null || !type.contains("boundary=") || !file.find()) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        int start = body.indexOf("\r\n\r\n", file.end()) + 4;
        int end = body.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
        images.put(Integer.parseInt(file.group(1)), body.substring(start, end).getBytes(ISO_8859_1));
        exchange.sendResponseHeaders(200, -1);
    }

    /** Sends bytes with status 200, or 404 when bytes is null. */
    private static void send(HttpExchange exchange, byte[] bytes, String type) throws IOException {
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The app's HmacMaker: HmacSHA256 hex over "METHOD\nURL\nk1=v1&k2=v2...". */
    private static String hmac(String method, String url, List<String[]> parameters) {
        String data = method + "\n" + url + "\n"
                + parameters.stream().map(pair -> pair[0] + "=" + pair[1]).collect(Collectors.joining("&"));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private User newUser(Map<String, String> p, String password) {
        User u = new User();
        users.add(u);
        u.id = users.size();
        u.login = p.get("u_l");
        u.password = password;
        u.name = p.get("u_n");
        u.gender = n(p, "u_g");
        u.birthDate = p.get("u_b_d");
        return u;
    }

    private Map<String, Object> signedIn(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return reply(0, "a_u_i", u.id, "a_t", token);
    }

    /** Makes a code, mails it to the user's login and returns it. */
    private String mail(User u, String subject, String language) {
        String code = String.format("%06d", random.nextInt(1000000));
        mails.add(print(new Mail(u.login, subject + " (" + language + ")", code)));
        return code;
    }

    private static Mail print(Mail mail) {
        System.out.println("Mail to " + mail.to() + ", " + mail.subject() + ": " + mail.text());
        return mail;
    }

    private Intent newIntent(int meeting, int user) {
        Intent i = new Intent();
        intents.add(i);
        i.id = intents.size();
        i.meeting = meeting;
        i.user = user;
        return i;
    }

    private Map<String, Object> notActual(Map<String, String> p, Predicate<Meeting> condition) {
        return reply(0, "M", meetings.stream()
                .filter(m -> m.id < n(p, "m_i") && (m.cancelled || m.startTime < now()) && condition.test(m))
                .sorted(Comparator.comparingInt((Meeting m) -> m.id).reversed())
                .limit(n(p, "m_c")).map(this::json).toList());
    }

    private User byLogin(String login) {
        return users.stream().filter(u -> !u.removed && login.equals(u.login)).findFirst().orElse(null);
    }

    /** The user of that id, or null when there is none or it is removed. */
    private User user(String id) {
        int i = Integer.parseInt(id);
        return i >= 1 && i <= users.size() && !users.get(i - 1).removed ? users.get(i - 1) : null;
    }

    private Meeting meeting(String id) {
        int i = Integer.parseInt(id);
        return i >= 1 && i <= meetings.size() ? meetings.get(i - 1) : null;
    }

    private Intent intent(String id) {
        int i = Integer.parseInt(id);
        return i >= 1 && i <= intents.size() ? intents.get(i - 1) : null;
    }

    private Intent intentOf(int meeting, int user) {
        return intents.stream().filter(i -> i.meeting == meeting && i.user == user).findFirst().orElse(null);
    }

    private Map<String, Object> json(Meeting m) {
        return map("m_i", m.id, "u_i", m.submitter, "m_d", m.details, "m_a_i", m.activity, "m_p_lat", m.latitude,
                "m_p_long", m.longitude, "m_n_c_c", m.companionsCount, "m_s_t", m.startTime, "c_t", m.creationTime);
    }

    private Map<String, Object> json(Intent i) {
        return map("p_i_i", i.id, "m_i", i.meeting, "u_i", i.user);
    }

    /** Age in whole years from a "Y-M-D" birth date, or -1 when that is unknown. */
    private static int age(User u) {
        try {
            String[] date = u.birthDate.split("-");
            return Period.between(LocalDate.of(Integer.parseInt(date[0]), Integer.parseInt(date[1]),
                    Integer.parseInt(date[2])), LocalDate.now(ZoneOffset.UTC)).getYears();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int n(Map<String, String> p, String key) {
        return Integer.parseInt(p.get(key));
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static List<Integer> ids(String csv) {
        return Arrays.stream(csv.split(",")).filter(id -> !id.isEmpty()).map(Integer::valueOf).toList();
    }

    private static int number(String path) {
        return Integer.parseInt(path.replaceAll("\\D", ""));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> reply(int code, Object... keysAndValues) {
        Map<String, Object> reply = map(keysAndValues);
        reply.put("s_r_c", code);
        return reply;
    }

    /** A 64x64 PNG of one colour, fixed per id. */
    private static byte[] png(int id) {
        int size = 64, rgb = (id * 0x9E3779B1) >>> 8;
        byte[] pixels = new byte[size * (1 + 3 * size)];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % (1 + 3 * size);
            pixels[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        Deflater deflater = new Deflater();
        deflater.setInput(pixels);
        deflater.finish();
        byte[] compressed = new byte[pixels.length + 64];
        int length = deflater.deflate(compressed);
        deflater.end();
        ByteBuffer png = ByteBuffer.allocate(8 + 25 + 12 + length + 12);
        png.put(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", Arrays.copyOf(compressed, length));
        chunk(png, "IEND", new byte[0]);
        return png.array();
    }

    private static void chunk(ByteBuffer png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        png.putInt(data.length).put(type.getBytes(ISO_8859_1)).put(data).putInt((int) crc.getValue());
    }
}
