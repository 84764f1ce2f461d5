/*
 * Stand-in for the game's servers: the API server (rootURL: api/..., about/), the session server
 * (serverUrl: games/, results/, comments/, config/, settings/) and the addresses that the session
 * server's config/ answer names (trivia.db and lb.db downloads, player and team statistics JSON,
 * push registration, team images). One small HTTP server on 127.0.0.1, on a port chosen at start,
 * keeping accounts, tokens, teams, levels, categories and matches in memory and applying the game's
 * turn rules to the guesses it receives. Tests call GameServer.start(); main() starts it and prints
 * the URLs. The databases are built by Databases from questions.tsv beside this file.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public final class GameServer {

    public static final int ROUNDS = 6;
    public static final int PLAYERS = 2;
    public static final int QUESTIONS = 3;
    static final int FREE_OPEN_MATCHES = 5;
    static final int PREMIUM_OPEN_MATCHES = 30;
    static final ObjectMapper JSON = new ObjectMapper();
    static final ZoneId ZONE = ZoneId.of("Europe/Stockholm");

    private static GameServer instance;
    private static volatile boolean maintenance;

    // ---------------------------------------------------------------- state (guarded by lock)

    static final class Acc {
        int id, team;
        String username, email, password, displayName, firstName = "", lastName = "", fbUid;
        long joined = System.currentTimeMillis();
        boolean newsletter, soundDisabled, commentsEnabled = true, active = true, premium;
        boolean pushChallenge = true, pushTurn = true, pushReminder = true, pushEnded = true;
    }

    static final class Team {
        int id;
        String name, color;
    }

    static final class Level {
        int id, level, min, max;
        String name;
    }

    static final class Cat {
        int id;
        String name, color;
    }

    static final class Question {
        int id, cat;
        String text;
        final List<Answer> answers = new ArrayList<>();
    }

    static final class Answer {
        int id, question;
        String text;
        boolean correct;
    }

    /** One player's guess: the answer picked (0 when the time ran out), its question, 1 if right. */
    static final class Guess {
        int answer, question, correct;
    }

    static final class Round {
        int id, cat;
        final List<Integer> questions = new ArrayList<>();
    }

    static final class Seat {
        int id, team, status, readComments;
        boolean comments = true;
        final List<List<Guess>> guesses = new ArrayList<>();
    }

    static final class Comment {
        String id;
        int author;
        String content;
        long created;
    }

    static final class Match {
        String id;
        boolean random, finished, comments = true;
        int walkoverBy;
        long created, modified, completed, updated;
        final List<Seat> seats = new ArrayList<>();
        final List<Round> rounds = new ArrayList<>();
        final List<Comment> talk = new ArrayList<>();
        final Set<Integer> cleared = new HashSet<>();
    }

    final Object lock = new Object();
    final Map<Integer, Acc> accounts = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, String> facebookTokens = new HashMap<>();
    final Map<Integer, Team> teams = new LinkedHashMap<>();
    final List<Level> levels = new ArrayList<>();
    final Map<Integer, Cat> cats = new LinkedHashMap<>();
    final Map<Integer, Question> questions = new LinkedHashMap<>();
    final Map<Integer, Answer> answers = new LinkedHashMap<>();
    final Map<String, Match> matches = new LinkedHashMap<>();
    final List<Map<String, Object>> devices = new ArrayList<>();
    final List<Map<String, Object>> outbox = new ArrayList<>();
    final List<Map<String, Object>> inbox = new ArrayList<>();
    final Map<String, Integer> asked = new HashMap<>();
    int nextAccount = 1, nextMatch = 1, nextRound = 1, nextDevice = 1, nextComment = 1;
    final Random random = new Random(1958);
    final SecureRandom secure = new SecureRandom();

    private HttpServer http;
    private ExecutorService pool;
    private String base, rootUrl, serverUrl;
    private final Databases databases = new Databases(this);

    private GameServer() {
    }

    // ---------------------------------------------------------------- start, URLs, switches

    /**
     * Starts the server once per JVM (class loader) and returns it; later calls return the same one.
     * Sets the system properties fk.rootURL and fk.serverUrl to its API and session roots.
     */
    public static synchronized GameServer start() {
        if (instance == null) {
            GameServer server = new GameServer();
            server.seed();
            server.open();
            instance = server;
        }
        System.setProperty("fk.rootURL", instance.rootUrl);
        System.setProperty("fk.serverUrl", instance.serverUrl);
        return instance;
    }

    /** The API root, e.g. http://127.0.0.1:PORT/ (api/..., about/). */
    public String rootUrl() {
        return rootUrl;
    }

    /** The session root, e.g. http://127.0.0.1:PORT/sessions/ (games/, results/, ...). */
    public String serverUrl() {
        return serverUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Every request answers 503 while on (the app shows its maintenance message). */
    public static void setMaintenance(boolean on) {
        maintenance = on;
    }

    public static void main(String[] args) throws InterruptedException {
        GameServer server = start();
        System.out.println("fk.rootURL=" + server.rootUrl);
        System.out.println("fk.serverUrl=" + server.serverUrl);
        System.out.flush();
        Thread.currentThread().join();
    }

    private void open() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot listen on 127.0.0.1", e);
        }
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-game-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        // The dispatcher thread inherits the daemon flag of the thread that starts the server, so
        // it is started from a daemon thread: the server never keeps a JVM alive on its own.
        Thread starter = new Thread(http::start, "standin-game-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        rootUrl = base;
        serverUrl = base + "sessions/";
    }

    // ---------------------------------------------------------------- helpers for tests

    private static GameServer server() {
        return start();
    }

    /** Adds an account (as a player other people meet) and returns its id. */
    public static int addPlayer(String username, String password, String displayName, int teamId) {
        GameServer s = server();
        synchronized (s.lock) {
            return s.createAccount(username, username.toLowerCase(Locale.ROOT) + "@example.org", password, displayName, teamId).id;
        }
    }

    /** Makes an account premium, as a verified purchase does. */
    public static void setPremium(int accountId) {
        GameServer s = server();
        synchronized (s.lock) {
            s.accounts.get(accountId).premium = true;
        }
    }

    /** A team's points in the matches that ended this month, as lb.db lists them. */
    public static int teamPoints(int teamId) {
        GameServer s = server();
        synchronized (s.lock) {
            return Statistics.teamRecord(s, teamId, Statistics.MONTH).get(0)[3];
        }
    }

    /** The id of the account with this username or e-mail, or 0. */
    public static int accountId(String usernameOrEmail) {
        GameServer s = server();
        synchronized (s.lock) {
            Acc a = s.findLogin(usernameOrEmail);
            return a == null ? 0 : a.id;
        }
    }

    /** Connects an account to a Facebook user id (so the user's friends list finds it). */
    public static void linkFacebook(int accountId, String facebookUserId) {
        GameServer s = server();
        synchronized (s.lock) {
            Acc a = s.accounts.get(accountId);
            if (a != null) {
                a.fbUid = facebookUserId;
            }
        }
    }

    /** Adds an account connected to a Facebook user id and returns its id. */
    public static int addFacebookPlayer(String facebookUserId, String displayName) {
        GameServer s = server();
        synchronized (s.lock) {
            Acc a = s.createAccount("fb" + facebookUserId, null, null, displayName, 0);
            a.fbUid = facebookUserId;
            return a.id;
        }
    }

    /** A new API token for an account (as api/token/ would give), without the "token " prefix. */
    public static String tokenFor(int accountId) {
        GameServer s = server();
        synchronized (s.lock) {
            return s.accounts.containsKey(accountId) ? s.issueToken(accountId) : null;
        }
    }

    /** Sends a challenge from one account to another; returns the match id, or null if refused. */
    public static String challenge(int fromId, int toId) {
        GameServer s = server();
        synchronized (s.lock) {
            Object r = s.createChallenge(fromId, toId, true);
            return r instanceof Match ? ((Match) r).id : null;
        }
    }

    /** Asks for a random opponent for an account (joins a waiting random match or opens one); the match id. */
    public static String joinRandom(int accountId) {
        GameServer s = server();
        synchronized (s.lock) {
            Acc a = s.accounts.get(accountId);
            return a == null ? null : s.random(a, NullNode.getInstance()).id;
        }
    }

    /** Answers a challenge for the invited account. */
    public static boolean respond(String matchId, int playerId, boolean accept) {
        GameServer s = server();
        synchronized (s.lock) {
            return s.answerChallenge(s.matches.get(matchId), playerId, accept, null) == null;
        }
    }

    /**
     * Lets an account play its turn in a match like a player would: it picks one of three random
     * categories for a new round (or answers the round it is behind on) and answers the three
     * questions, getting {@code correct} of them right (-1: each right with even chance). Returns
     * false when it is not that account's turn.
     */
    public static boolean playTurn(String matchId, int playerId, int correct) {
        GameServer s = server();
        synchronized (s.lock) {
            Match m = s.matches.get(matchId);
            return m != null && s.autoPlay(m, playerId, correct) == null;
        }
    }

    /** The push messages the server has sent so far: {to, registration_ids, alert (JSON text)}. */
    public static List<Map<String, Object>> pushes() {
        GameServer s = server();
        synchronized (s.lock) {
            return new ArrayList<>(s.outbox);
        }
    }

    /** The push tokens registered for an account's devices. */
    public static List<Object> pushTokens(int accountId) {
        GameServer s = server();
        synchronized (s.lock) {
            return s.devices.stream().filter(d -> Integer.valueOf(accountId).equals(d.get("user"))).map(d -> d.get("token"))
                    .collect(Collectors.toList());
        }
    }

    /** Runs the action while the server holds back its answers, as a slow connection does; then answers them. */
    public static void held(Runnable action) {
        GameServer s = server();
        synchronized (s.lock) {
            action.run();
        }
    }

    /** What the server has received and kept: submitted questions, reports, contacts, receipts. */
    public static List<Map<String, Object>> received() {
        GameServer s = server();
        synchronized (s.lock) {
            return new ArrayList<>(s.inbox);
        }
    }

    /** The ids of the matches an account takes part in (finished or not). */
    public static List<String> matchesOf(int accountId) {
        GameServer s = server();
        synchronized (s.lock) {
            return s.matches.values().stream().filter(m -> s.seat(m, accountId) != null).map(m -> m.id)
                    .collect(Collectors.toList());
        }
    }

    /** The match's state as its players' apps read it ("ongoing", "finished", "walkover", ...), or null. */
    public static String state(String matchId) {
        GameServer s = server();
        synchronized (s.lock) {
            Match m = s.matches.get(matchId);
            return m == null ? null : s.state(m);
        }
    }

    /** How many rounds a player of the match has answered on the server. */
    public static int roundsPlayed(String matchId, int playerId) {
        GameServer s = server();
        synchronized (s.lock) {
            Seat p = s.seat(s.matches.get(matchId), playerId);
            return p == null ? 0 : p.guesses.size();
        }
    }

    /** Deletes an account, as api/v1/account/ DELETE does: its open matches end in its walkover. */
    public static void deleteAccount(int accountId) {
        GameServer s = server();
        synchronized (s.lock) {
            s.deleteAccount(s.accounts.get(accountId));
        }
    }

    /** How many requests for a path (e.g. /api/v1/players/7/) the server has answered out of maintenance. */
    public static int requests(String path) {
        GameServer s = server();
        synchronized (s.lock) {
            return s.asked.getOrDefault(path, 0);
        }
    }

    /** A player of the match writes a comment in it, as comments/{id}/ would take it. */
    public static void comment(String matchId, int playerId, String content) {
        GameServer s = server();
        synchronized (s.lock) {
            s.addComment(s.matches.get(matchId), playerId, content);
        }
    }

    /** Adds a player's comment to a match and marks the match changed. */
    Comment addComment(Match m, int author, String content) {
        Comment c = new Comment();
        c.id = String.valueOf(nextComment++);
        c.author = author;
        c.content = content;
        c.created = System.currentTimeMillis();
        m.talk.add(c);
        touch(m);
        return c;
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        String[][] teamSeed = {
                {"Malmö FF", "#6CB4EE"}, {"AIK", "#1C1C1C"}, {"IFK Göteborg", "#1F4E9C"},
                {"Hammarby IF", "#0B8F3A"}, {"Djurgårdens IF", "#0E2A5C"}, {"IF Elfsborg", "#F2C500"}};
        for (int i = 0; i < teamSeed.length; i++) {
            Team t = new Team();
            t.id = i + 1;
            t.name = teamSeed[i][0];
            t.color = teamSeed[i][1];
            teams.put(t.id, t);
        }
        Object[][] levelSeed = {
                {"Junior", 0, 99}, {"Reserve", 100, 249}, {"Regular", 250, 499}, {"Captain", 500, 999},
                {"Legend", 1000, 0}};
        for (int i = 0; i < levelSeed.length; i++) {
            Level l = new Level();
            l.id = i + 1;
            l.level = i + 1;
            l.name = (String) levelSeed[i][0];
            l.min = (Integer) levelSeed[i][1];
            l.max = (Integer) levelSeed[i][2];
            levels.add(l);
        }
        Databases.loadQuestions(this);
        // A few players who have already met, so that leaderboards and statistics have content.
        Acc anna = createAccount("anna", "anna@example.org", "password", "Anna Svensson", 1);
        Acc erik = createAccount("erik", "erik@example.org", "password", "Erik Lind", 2);
        Acc lisa = createAccount("lisa", "lisa@example.org", "password", "Lisa Berg", 3);
        int[][] games = {{anna.id, erik.id, 2, 1}, {lisa.id, anna.id, 2, 2}, {erik.id, lisa.id, 1, 3}};
        for (int[] g : games) {
            Match m = (Match) createChallenge(g[0], g[1], false);
            answerChallenge(m, g[1], true, null);
            for (int turn = 0; turn < 2 * ROUNDS && !m.finished; turn++) {
                Seat next = turnOf(m);
                autoPlay(m, next.id, next.id == g[0] ? g[2] : g[3]);
            }
        }
        outbox.clear();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Req {
        String method, path;
        List<String> seg;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        JsonNode json;
        Integer user;
        HttpExchange ex;

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JsonNode json() {
            if (json == null) {
                try {
                    json = body.length == 0 ? NullNode.getInstance() : JSON.readTree(body);
                } catch (IOException e) {
                    json = NullNode.getInstance();
                }
                if (json == null) {
                    json = NullNode.getInstance();
                }
            }
            return json;
        }

        String text(String field) {
            JsonNode n = json().get(field);
            return n == null || n.isNull() ? null : n.asText();
        }
    }

    static final class Resp {
        int status;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<>();
    }

    private void handle(HttpExchange ex) {
        try {
            Resp out;
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.path = ex.getRequestURI().getRawPath();
            r.seg = new ArrayList<>();
            for (String s : r.path.split("/")) {
                if (!s.isEmpty()) {
                    r.seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
                }
            }
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    r.query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            r.body = readBody(ex.getRequestBody());
            if (maintenance) {
                out = error(503, "The service is down for maintenance.");
            } else {
                synchronized (lock) {
                    asked.merge(r.path, 1, Integer::sum);
                    r.user = userOf(r.header("Authorization"));
                    out = route(r);
                }
            }
            send(ex, out);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, error(500, "Internal error: " + t));
            } catch (IOException ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int total = 0;
        int n;
        while ((n = in.read(chunk)) > 0 && total < (1 << 20)) {
            buffer.write(chunk, 0, n);
            total += n;
        }
        return buffer.toByteArray();
    }

    private static void send(HttpExchange ex, Resp out) throws IOException {
        for (Map.Entry<String, String> h : out.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean empty = out.status == 204 || out.status == 304 || "HEAD".equals(ex.getRequestMethod());
        if (!empty) {
            ex.getResponseHeaders().set("Content-Type", out.type);
        }
        ex.sendResponseHeaders(out.status, empty ? -1 : out.body.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out.body);
            }
        }
    }

    static Resp json(int status, Object body) {
        Resp r = new Resp();
        r.status = status;
        try {
            r.body = JSON.writeValueAsBytes(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    static Resp error(int status, String detail) {
        return json(status, obj("detail", detail));
    }

    static Resp fieldError(String field, String message) {
        return json(400, obj(field, List.of(message)));
    }

    static Resp bytes(int status, String type, byte[] body) {
        Resp r = new Resp();
        r.status = status;
        r.type = type;
        r.body = body;
        return r;
    }

    static Resp empty(int status) {
        Resp r = new Resp();
        r.status = status;
        return r;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static boolean is(Req r, String method, String... path) {
        if (!r.method.equals(method) || r.seg.size() != path.length) {
            return false;
        }
        for (int i = 0; i < path.length; i++) {
            if (!"*".equals(path[i]) && !path[i].equals(r.seg.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean at(Req r, String... path) {
        if (r.seg.size() != path.length) {
            return false;
        }
        for (int i = 0; i < path.length; i++) {
            if (!"*".equals(path[i]) && !path[i].equals(r.seg.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static Integer intOf(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int intField(JsonNode n, String field, int fallback) {
        JsonNode v = n.get(field);
        if (v == null || v.isNull()) {
            return fallback;
        }
        if (v.isBoolean()) {
            return v.asBoolean() ? 1 : 0;
        }
        Integer i = intOf(v.asText());
        return i == null ? fallback : i;
    }

    private static Boolean flag(JsonNode n, String field) {
        JsonNode v = n.get(field);
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isBoolean()) {
            return v.asBoolean();
        }
        String s = v.asText().trim();
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
    }

    String base() {
        return base;
    }

    // ---------------------------------------------------------------- routing

    private Resp route(Req r) {
        if (r.seg.isEmpty()) {
            return json(200, obj("api", rootUrl + "api/v1/", "sessions", serverUrl, "config", serverUrl + "config/"));
        }
        switch (r.seg.get(0)) {
            case "api":
                return api(r);
            case "about":
                return r.seg.size() == 1 && r.method.equals("GET") ? about() : error(404, "Not found.");
            case "sessions":
                return sessions(r);
            case "files":
                return files(r);
            case "stats":
                return stats(r);
            case "push":
                return push(r);
            case "media":
                return media(r);
            default:
                return error(404, "Not found.");
        }
    }

    private Resp needUser(Req r) {
        return r.user == null ? error(401, "Authentication credentials were not provided.") : null;
    }

    private Integer userOf(String authorization) {
        if (authorization == null) {
            return null;
        }
        String t = authorization.trim();
        int space = t.indexOf(' ');
        if (space > 0) {
            t = t.substring(space + 1).trim();
        }
        Integer id = tokens.get(t);
        return id != null && accounts.containsKey(id) ? id : null;
    }

    String issueToken(int accountId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            sb.append(String.format("%02x", secure.nextInt(256)));
        }
        tokens.put(sb.toString(), accountId);
        return sb.toString();
    }

    // ---------------------------------------------------------------- API root

    private Resp api(Req r) {
        List<String> s = r.seg;
        if (is(r, "POST", "api", "token")) {
            return login(r);
        }
        if (is(r, "POST", "api", "reset_password")) {
            return resetPassword(r);
        }
        if (s.size() < 3 || !s.get(1).equals("v1")) {
            return error(404, "Not found.");
        }
        if (at(r, "api", "v1", "account")) {
            switch (r.method) {
                case "POST":
                    return createAccount(r);
                case "GET":
                    return r.user == null ? needUser(r) : json(200, accountJson(accounts.get(r.user)));
                case "PATCH":
                case "PUT":
                    return r.user == null ? needUser(r) : updateAccount(r, accounts.get(r.user));
                case "DELETE":
                    return r.user == null ? needUser(r) : deleteAccount(accounts.get(r.user));
                default:
                    return error(405, "Method not allowed.");
            }
        }
        if (at(r, "api", "v1", "account", "social_auth", "facebook")) {
            if (r.user == null) {
                return needUser(r);
            }
            Acc a = accounts.get(r.user);
            if (r.method.equals("DELETE")) {
                a.fbUid = null;
                return json(200, accountJson(a));
            }
            if (!r.method.equals("POST")) {
                return error(405, "Method not allowed.");
            }
            String uid = facebookUser(r.text("access_token"));
            if (uid == null) {
                return fieldError("access_token", "The Facebook access token is not valid.");
            }
            for (Acc other : accounts.values()) {
                if (other != a && uid.equals(other.fbUid)) {
                    return error(400, "This Facebook account is already connected to another account.");
                }
            }
            a.fbUid = uid;
            return json(200, accountJson(a));
        }
        if (is(r, "GET", "api", "v1", "levels")) {
            return json(200, page(levels.stream().map(this::levelJson).collect(Collectors.toList()), null));
        }
        if (is(r, "GET", "api", "v1", "teams")) {
            // At most 4 teams a page, whatever limit asks for: the 6 teams come in two pages.
            int limit = Math.max(1, Math.min(4, intOr(r.query.get("limit"), 100)));
            int page = Math.max(1, intOr(r.query.get("page"), 1));
            List<Team> all = new ArrayList<>(teams.values());
            int from = (page - 1) * limit;
            if (from >= all.size() && page > 1) {
                return error(404, "Invalid page.");
            }
            List<Object> items = new ArrayList<>();
            for (int i = from; i < Math.min(all.size(), from + limit); i++) {
                items.add(teamJson(all.get(i)));
            }
            String next = from + limit < all.size() ? rootUrl + "api/v1/teams/?limit=" + limit + "&page=" + (page + 1) : null;
            String prev = page > 1 ? rootUrl + "api/v1/teams/?limit=" + limit + "&page=" + (page - 1) : null;
            return json(200, obj("count", all.size(), "next", next, "previous", prev, "results", items));
        }
        if (is(r, "GET", "api", "v1", "teams", "*")) {
            Team t = teams.get(intOr(s.get(3), -1));
            return t == null ? error(404, "Not found.") : json(200, teamJson(t));
        }
        if (is(r, "GET", "api", "v1", "categories")) {
            return json(200, page(cats.values().stream().map(this::categoryJson).collect(Collectors.toList()), null));
        }
        if (at(r, "api", "v1", "players") || at(r, "api", "v1", "players", "*") || at(r, "api", "v1", "players", "facebook_friends")) {
            Resp denied = needUser(r);
            return denied != null ? denied : players(r);
        }
        if (is(r, "GET", "api", "v1", "store", "play")) {
            return json(200, page(storeItems(), null));
        }
        if (is(r, "POST", "api", "v1", "transactions", "play")) {
            Resp denied = needUser(r);
            if (denied != null) {
                return denied;
            }
            keep("transaction", r.user, r.json());
            // The billing stand-in completes no purchase, so no receipt can be verified.
            return error(400, "The purchase receipt could not be verified.");
        }
        if (is(r, "POST", "api", "v1", "submit_question")) {
            Resp denied = needUser(r);
            return denied != null ? denied : submitQuestion(r);
        }
        if (is(r, "POST", "api", "v1", "contact")) {
            keep("contact", r.user, r.json());
            return json(201, obj("detail", "Thank you for your message."));
        }
        if (is(r, "POST", "api", "v1", "questions", "*", "report_as_invalid")) {
            Resp denied = needUser(r);
            if (denied != null) {
                return denied;
            }
            Question q = questions.get(intOr(s.get(3), -1));
            if (q == null) {
                return error(404, "Not found.");
            }
            keep("question_report", r.user, JSON.valueToTree(obj("question", q.id)));
            return json(201, obj("question", q.id, "detail", "The question has been reported."));
        }
        if (is(r, "POST", "api", "v1", "comment_reports")) {
            Resp denied = needUser(r);
            if (denied != null) {
                return denied;
            }
            if (r.text("comment") == null) {
                return fieldError("comment", "This field is required.");
            }
            keep("comment_report", r.user, r.json());
            return json(201, obj("author", intField(r.json(), "author", 0), "comment", r.text("comment")));
        }
        if (at(r, "api", "v1", "rounds", "*")) {
            Resp denied = needUser(r);
            return denied != null ? denied : round(r, intOr(s.get(3), -1));
        }
        return error(404, "Not found.");
    }

    private static int intOr(String s, int fallback) {
        Integer i = s == null ? null : intOf(s);
        return i == null ? fallback : i;
    }

    static Map<String, Object> page(List<?> items, String next) {
        return obj("count", items.size(), "next", next, "previous", null, "results", items);
    }

    private void keep(String kind, Integer user, JsonNode body) {
        inbox.add(obj("kind", kind, "user", user, "body", body, "at", iso(System.currentTimeMillis())));
    }

    private Resp about() {
        String html = "<html><head><meta charset=\"utf-8\"><title>About</title></head><body>"
                + "<h1>About the game</h1><p>The football quiz: meet a friend or a random opponent in six rounds of "
                + "three questions each, pick the category when it is your turn and play for your team.</p>"
                + "<p>" + questions.size() + " questions in " + cats.size() + " categories, " + teams.size()
                + " teams and " + accounts.size() + " players.</p></body></html>";
        return bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- accounts

    Acc createAccount(String username, String email, String password, String displayName, int team) {
        Acc a = new Acc();
        a.id = nextAccount++;
        a.username = username;
        a.email = email;
        a.password = password;
        a.displayName = displayName == null || displayName.isBlank() ? username : displayName;
        a.team = teams.containsKey(team) ? team : 0;
        accounts.put(a.id, a);
        return a;
    }

    private Acc findLogin(String name) {
        if (name == null) {
            return null;
        }
        for (Acc a : accounts.values()) {
            if (name.equalsIgnoreCase(a.username) || (a.email != null && name.equalsIgnoreCase(a.email))) {
                return a;
            }
        }
        return null;
    }

    private Acc byUsername(String name) {
        for (Acc a : accounts.values()) {
            if (a.username.equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    private Acc byEmail(String email) {
        for (Acc a : accounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private Resp login(Req r) {
        String provider = r.text("provider");
        if (provider != null || r.text("access_token") != null) {
            if (!"facebook".equals(provider)) {
                return fieldError("provider", "Unknown provider.");
            }
            String uid = facebookUser(r.text("access_token"));
            if (uid == null) {
                return json(400, obj("non_field_errors", List.of("The Facebook access token is not valid.")));
            }
            Acc a = null;
            for (Acc x : accounts.values()) {
                if (uid.equals(x.fbUid)) {
                    a = x;
                }
            }
            if (a == null) {
                String name = "fb" + uid;
                for (int i = 2; byUsername(name) != null && i < 1000; i++) {
                    name = "fb" + uid + "_" + i;
                }
                a = createAccount(name, null, null, "Facebook user " + uid.substring(Math.max(0, uid.length() - 4)), 0);
                a.fbUid = uid;
            }
            return json(200, obj("token", issueToken(a.id)));
        }
        Acc a = findLogin(r.text("username"));
        String password = r.text("password");
        if (a == null || a.password == null || password == null || !a.password.equals(password)) {
            return json(400, obj("non_field_errors", List.of("Unable to log in with provided credentials.")));
        }
        return json(200, obj("token", issueToken(a.id)));
    }

    /** The Facebook user id of an access token: one seen before, or the Facebook stand-in's current one. */
    private String facebookUser(String accessToken) {
        if (accessToken == null || accessToken.isBlank()) {
            return null;
        }
        String known = facebookTokens.get(accessToken);
        if (known != null) {
            return known;
        }
        try {
            Class<?> type = Class.forName("com.facebook.AccessToken");
            Object current = type.getMethod("getCurrentAccessToken").invoke(null);
            if (current != null && accessToken.equals(type.getMethod("getToken").invoke(current))) {
                String uid = (String) type.getMethod("getUserId").invoke(current);
                facebookTokens.put(accessToken, uid);
                return uid;
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // no Facebook stand-in in this JVM
        }
        return null;
    }

    private Resp resetPassword(Req r) {
        Acc a = findLogin(r.text("username_or_email"));
        if (a == null || a.email == null) {
            return error(404, "No account with that username or e-mail address.");
        }
        keep("password_reset_mail", a.id, JSON.valueToTree(obj("to", a.email)));
        return json(202, obj("detail", "Password reset e-mail has been sent."));
    }

    private Resp createAccount(Req r) {
        JsonNode b = r.json();
        String username = r.text("username");
        String email = r.text("email");
        String password = r.text("password");
        String display = r.text("displayname") != null ? r.text("displayname") : r.text("display_name");
        Map<String, Object> errors = new LinkedHashMap<>();
        if (username == null || username.isBlank()) {
            errors.put("username", List.of("This field is required."));
        } else if (!username.trim().matches("[\\w.@+\\-]{1,30}")) {
            errors.put("username", List.of("Enter a valid username."));
        } else if (byUsername(username.trim()) != null) {
            errors.put("username", List.of("A user with that username already exists."));
        }
        if (email == null || email.isBlank()) {
            errors.put("email", List.of("This field is required."));
        } else if (!validEmail(email.trim())) {
            errors.put("email", List.of("Enter a valid email address."));
        } else if (byEmail(email.trim()) != null) {
            errors.put("email", List.of("A user with that email address already exists."));
        }
        if (b.has("password") && (password == null || password.isEmpty())) {
            errors.put("password", List.of("This field may not be blank."));
        }
        if (!errors.isEmpty()) {
            return json(400, errors);
        }
        Acc a = createAccount(username.trim(), email.trim(), password, display, intField(b, "team", 0));
        return json(201, obj("access_token", issueToken(a.id), "id", a.id, "username", a.username));
    }

    private Resp updateAccount(Req r, Acc a) {
        JsonNode b = r.json();
        if (!b.isObject()) {
            return error(400, "A JSON object is expected.");
        }
        Map<String, Object> errors = new LinkedHashMap<>();
        String username = r.text("username");
        if (username != null && !username.equalsIgnoreCase(a.username)) {
            Acc other = byUsername(username.trim());
            if (username.isBlank() || !username.trim().matches("[\\w.@+\\-]{1,30}")) {
                errors.put("username", List.of("Enter a valid username."));
            } else if (other != null && other != a) {
                errors.put("username", List.of("A user with that username already exists."));
            }
        }
        String email = r.text("email");
        if (email != null && !email.equalsIgnoreCase(a.email == null ? "" : a.email)) {
            Acc other = byEmail(email.trim());
            if (!validEmail(email.trim())) {
                errors.put("email", List.of("Enter a valid email address."));
            } else if (other != null && other != a) {
                errors.put("email", List.of("A user with that email address already exists."));
            }
        }
        if (b.has("password") && (r.text("password") == null || r.text("password").isEmpty())) {
            errors.put("password", List.of("This field may not be blank."));
        }
        if (b.has("team") && !b.get("team").isNull()) {
            int team = intField(b, "team", -1);
            if (team != 0 && !teams.containsKey(team)) {
                errors.put("team", List.of("Invalid pk \"" + b.get("team").asText() + "\" - object does not exist."));
            }
        }
        String display = r.text("display_name");
        if (display != null && display.isBlank()) {
            errors.put("display_name", List.of("This field may not be blank."));
        }
        if (!errors.isEmpty()) {
            return json(400, errors);
        }
        if (username != null) {
            a.username = username.trim();
        }
        if (email != null) {
            a.email = email.trim();
        }
        if (b.has("password")) {
            a.password = r.text("password");
        }
        if (b.has("team") && !b.get("team").isNull()) {
            a.team = intField(b, "team", a.team);
        }
        if (display != null) {
            a.displayName = display.trim();
        }
        if (r.text("first_name") != null) {
            a.firstName = r.text("first_name");
        }
        if (r.text("last_name") != null) {
            a.lastName = r.text("last_name");
        }
        Boolean v;
        if ((v = flag(b, "subscribe_to_newsletter")) != null) a.newsletter = v;
        if ((v = flag(b, "is_comments_enabled")) != null) a.commentsEnabled = v;
        if ((v = flag(b, "is_sound_disabled")) != null) a.soundDisabled = v;
        if ((v = flag(b, "is_challenge_push_enabled")) != null) a.pushChallenge = v;
        if ((v = flag(b, "is_your_turn_push_enabled")) != null) a.pushTurn = v;
        if ((v = flag(b, "is_reminder_push_enabled")) != null) a.pushReminder = v;
        if ((v = flag(b, "is_session_completed_push_enabled")) != null) a.pushEnded = v;
        return json(200, accountJson(a));
    }

    private Resp deleteAccount(Acc a) {
        for (Match m : new ArrayList<>(matches.values())) {
            Seat me = seat(m, a.id);
            if (me == null || m.finished) {
                continue;
            }
            if (pending(m)) {
                matches.remove(m.id);
            } else {
                walkover(m, a.id);
            }
        }
        accounts.remove(a.id);
        tokens.values().removeIf(id -> id == a.id);
        devices.removeIf(d -> Integer.valueOf(a.id).equals(d.get("user")));
        return empty(204);
    }

    // ---------------------------------------------------------------- JSON of the app's objects

    String logoUrl(int team) {
        return base + "media/team_logotypes/team" + team + ".png";
    }

    Map<String, Object> backgroundJson(Team t) {
        return t == null ? null : obj("id", t.id, "image", base + "media/backgrounds/team" + t.id + ".png");
    }

    String avatar(Acc a) {
        return teams.containsKey(a.team) ? logoUrl(a.team) : null;
    }

    Map<String, Object> accountJson(Acc a) {
        Team t = teams.get(a.team);
        List<Object> social = new ArrayList<>();
        if (a.fbUid != null) {
            social.add(obj("id", a.id, "provider", "facebook", "uid", a.fbUid));
        }
        return obj("id", a.id, "username", a.username, "email", a.email, "display_name", a.displayName,
                "first_name", a.firstName, "last_name", a.lastName, "avatar", avatar(a),
                "background", t == null ? null : backgroundJson(t).get("image"), "selected_background", backgroundJson(t),
                "date_joined", iso(a.joined), "is_active", a.active, "team", a.team, "social_auth", social,
                "is_premium", a.premium, "premium_expiration_date", null, "badge_image_name", null, "receipt", null,
                "is_challenge_push_enabled", a.pushChallenge, "is_your_turn_push_enabled", a.pushTurn,
                "is_reminder_push_enabled", a.pushReminder, "is_session_completed_push_enabled", a.pushEnded,
                "is_sound_disabled", a.soundDisabled, "is_comments_enabled", a.commentsEnabled,
                "subscribe_to_newsletter", a.newsletter);
    }

    Map<String, Object> playerJson(Acc a) {
        Team t = teams.get(a.team);
        return obj("id", a.id, "username", a.username, "display_name", a.displayName, "avatar", avatar(a),
                "background", t == null ? null : backgroundJson(t).get("image"), "badge_image_name", null,
                "date_joined", iso(a.joined), "is_active", a.active, "is_comments_enabled", a.commentsEnabled,
                "team", a.team);
    }

    Map<String, Object> teamJson(Team t) {
        long members = accounts.values().stream().filter(a -> a.team == t.id).count();
        return obj("id", t.id, "name", t.name, "logo", logoUrl(t.id), "selected_background", backgroundJson(t),
                "number_of_players", members);
    }

    Map<String, Object> levelJson(Level l) {
        return obj("id", l.id, "level", l.level, "name", l.name, "minimum_points_needed", l.min,
                "maximum_points_needed", l.max);
    }

    Map<String, Object> categoryJson(Cat c) {
        return obj("id", c.id, "name", c.name, "color", c.color.replaceFirst("^#", ""));
    }

    private List<Object> storeItems() {
        String[][] items = {
                {"premium_1_month", "PremiumLevel1", "#CD7F32"},
                {"premium_6_months", "PremiumLevel2", "#A8A9AD"},
                {"premium_12_months", "PremiumLevel3", "#D4AF37"}};
        List<Object> out = new ArrayList<>();
        for (String[] i : items) {
            out.add(obj("identifiers", List.of(i[0]), "badge_image_name", i[1], "color", i[2]));
        }
        return out;
    }

    // ---------------------------------------------------------------- players, questions, rounds

    private Resp players(Req r) {
        if (at(r, "api", "v1", "players", "facebook_friends")) {
            if (!r.method.equals("POST")) {
                return error(405, "Method not allowed.");
            }
            Set<String> ids = new HashSet<>();
            JsonNode friends = r.json().isArray() ? r.json() : r.json().get("friends");
            if (friends != null) {
                friends.forEach(f -> ids.add(f.isObject() && f.has("id") ? f.get("id").asText() : f.asText()));
            }
            List<Object> found = accounts.values().stream().filter(a -> a.fbUid != null && ids.contains(a.fbUid)
                    && a.id != r.user).map(this::playerJson).collect(Collectors.toList());
            return json(200, page(found, null));
        }
        if (!r.method.equals("GET")) {
            return error(405, "Method not allowed.");
        }
        if (r.seg.size() == 4) {
            Acc a = accounts.get(intOr(r.seg.get(3), -1));
            return a == null ? error(404, "Not found.") : json(200, playerJson(a));
        }
        String search = r.query.get("search");
        List<Acc> list = new ArrayList<>();
        for (Acc a : accounts.values()) {
            if (search == null || (a.id != r.user && (a.username.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))
                    || a.displayName.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))))) {
                list.add(a);
            }
        }
        int size = 20;
        int page = Math.max(1, intOr(r.query.get("page"), 1));
        int from = (page - 1) * size;
        if (from >= list.size() && page > 1) {
            return error(404, "Invalid page.");
        }
        List<Object> items = list.subList(from, Math.min(list.size(), from + size)).stream().map(this::playerJson)
                .collect(Collectors.toList());
        String q = search == null ? "" : "search=" + java.net.URLEncoder.encode(search, StandardCharsets.UTF_8) + "&";
        String next = from + size < list.size() ? rootUrl + "api/v1/players/?" + q + "page=" + (page + 1) : null;
        String prev = page > 1 ? rootUrl + "api/v1/players/?" + q + "page=" + (page - 1) : null;
        return json(200, obj("count", list.size(), "next", next, "previous", prev, "results", items));
    }

    private Resp submitQuestion(Req r) {
        Map<String, Object> errors = new LinkedHashMap<>();
        for (String f : new String[]{"title", "correct_answer", "wrong_answer1", "wrong_answer2", "wrong_answer3"}) {
            if (r.text(f) == null || r.text(f).isBlank()) {
                errors.put(f, List.of("This field may not be blank."));
            }
        }
        if (!cats.containsKey(intField(r.json(), "category", -1))) {
            errors.put("category", List.of("Invalid category."));
        }
        if (!errors.isEmpty()) {
            return json(400, errors);
        }
        keep("submitted_question", r.user, r.json());
        return json(201, obj("id", inbox.size(), "title", r.text("title"), "category", intField(r.json(), "category", 0),
                "status", "pending"));
    }

    private Resp round(Req r, int id) {
        Match match = null;
        Round round = null;
        for (Match m : matches.values()) {
            for (Round x : m.rounds) {
                if (x.id == id) {
                    match = m;
                    round = x;
                }
            }
        }
        if (round == null || seat(match, r.user) == null) {
            return error(404, "Not found.");
        }
        if (r.method.equals("PUT") || r.method.equals("PATCH")) {
            int cat = intField(r.json(), "category", intField(r.json(), "selected_category", 0));
            if (cat != round.cat) {
                return fieldError("category", "The round's category has already been chosen.");
            }
        } else if (!r.method.equals("GET")) {
            return error(405, "Method not allowed.");
        }
        // The round as the app's Round reads it: its category, questions, answers and guesses.
        int index = match.rounds.indexOf(round);
        List<Object> qs = new ArrayList<>();
        List<Object> as = new ArrayList<>();
        for (int qid : round.questions) {
            Question q = questions.get(qid);
            qs.add(obj("id", q.id, "title", q.text, "category", q.cat, "source", null));
            q.answers.forEach(a -> as.add(obj("id", a.id, "title", a.text, "question", a.question, "is_correct_answer", a.correct)));
        }
        List<Object> guesses = new ArrayList<>();
        for (Seat p : match.seats) {
            if (index < p.guesses.size()) {
                p.guesses.get(index).forEach(g -> guesses.add(obj("id", g.answer, "guess", g.answer, "correct", g.correct,
                        "question_id", g.question, "player", p.id)));
            }
        }
        return json(200, obj("id", round.id, "selected_category", round.cat, "categories", List.of(categoryJson(cats.get(round.cat))),
                "questions", qs, "answers", as, "guesses", guesses, "generated", false, "is_flagged", false));
    }

    // ---------------------------------------------------------------- session root

    private Resp sessions(Req r) {
        List<String> s = r.seg.subList(1, r.seg.size());
        if (s.size() == 1 && s.get(0).equals("config") && r.method.equals("GET")) {
            return json(200, obj("statistics_url", base + "stats/players/", "team_statistics_url", base + "stats/teams/",
                    "leaderboard_db_url", base + "files/lb.db", "trivia_db_url", base + "files/trivia.db",
                    "push_registration_url", base + "push/devices/", "number_of_rounds", ROUNDS,
                    "number_of_players", PLAYERS));
        }
        Resp denied = needUser(r);
        if (denied != null) {
            return denied;
        }
        Acc me = accounts.get(r.user);
        if (s.size() == 1 && s.get(0).equals("settings")) {
            if (!r.method.equals("GET")) {
                JsonNode b = r.json();
                Boolean v;
                if ((v = flag(b, "notification_challenge")) != null) me.pushChallenge = v;
                if ((v = flag(b, "notification_your_turn")) != null) me.pushTurn = v;
                if ((v = flag(b, "notification_reminder")) != null) me.pushReminder = v;
                if ((v = flag(b, "notification_game_ended")) != null) me.pushEnded = v;
            }
            return json(200, obj("notification_challenge", me.pushChallenge ? "1" : "0",
                    "notification_your_turn", me.pushTurn ? "1" : "0", "notification_reminder", me.pushReminder ? "1" : "0",
                    "notification_game_ended", me.pushEnded ? "1" : "0"));
        }
        if (s.isEmpty()) {
            return error(404, "Not found.");
        }
        String kind = s.get(0);
        if (kind.equals("games")) {
            return games(r, me, s);
        }
        if (kind.equals("results")) {
            if (s.size() == 1 && r.method.equals("GET")) {
                return json(200, matches.values().stream().filter(m -> m.finished && seat(m, me.id) != null
                        && !m.cleared.contains(me.id)).sorted((a, b) -> Long.compare(b.completed, a.completed))
                        .map(m -> sessionJson(m, me.id)).collect(Collectors.toList()));
            }
            if (s.size() == 1 && r.method.equals("DELETE")) {
                matches.values().stream().filter(m -> m.finished && seat(m, me.id) != null).forEach(m -> m.cleared.add(me.id));
                return empty(204);
            }
            if (s.size() == 2 && r.method.equals("GET")) {
                Match m = matches.get(s.get(1));
                if (m == null || !m.finished || seat(m, me.id) == null) {
                    return error(404, "Not found.");
                }
                return json(200, sessionJson(m, me.id));
            }
            return error(404, "Not found.");
        }
        if (kind.equals("comments") && s.size() == 2) {
            Match m = matches.get(s.get(1));
            Seat seat = m == null ? null : seat(m, me.id);
            if (seat == null) {
                return error(404, "Not found.");
            }
            if (r.method.equals("GET")) {
                seat.readComments = m.talk.size();
                return json(200, m.talk.stream().map(c -> commentJson(m, c)).collect(Collectors.toList()));
            }
            if (r.method.equals("POST")) {
                String content = r.text("content");
                if (content == null || content.isBlank()) {
                    return fieldError("content", "This field may not be blank.");
                }
                if (!m.comments) {
                    return error(403, "Comments are turned off in this match.");
                }
                Comment c = addComment(m, me.id, content.trim());
                seat.readComments = m.talk.size();
                for (Seat other : m.seats) {
                    if (other.id != me.id) {
                        notify(other.id, "SESSION_COMMENT", true, me.displayName, c.content);
                    }
                }
                return json(201, commentJson(m, c));
            }
            return error(405, "Method not allowed.");
        }
        return error(404, "Not found.");
    }

    private Resp games(Req r, Acc me, List<String> s) {
        if (s.size() == 1) {
            if (!r.method.equals("GET")) {
                return error(405, "Method not allowed.");
            }
            return json(200, matches.values().stream().filter(m -> !m.finished && visible(m, me.id))
                    .sorted((a, b) -> Long.compare(b.modified, a.modified)).map(m -> sessionJson(m, me.id))
                    .collect(Collectors.toList()));
        }
        if (s.size() == 2 && s.get(1).equals("random") && r.method.equals("POST")) {
            return randomMatch(r, me);
        }
        if (s.size() == 2 && s.get(1).equals("challenge") && r.method.equals("POST")) {
            JsonNode players = r.json().get("players");
            if (players == null || !players.isArray() || players.size() != 1) {
                return fieldError("players", "Exactly one player is to be challenged.");
            }
            Integer opponent = intOf(players.get(0).asText());
            Object made = createChallenge(me.id, opponent == null ? -1 : opponent, true);
            if (made instanceof Resp) {
                return (Resp) made;
            }
            Match m = (Match) made;
            JsonNode settings = r.json().get("settings");
            if (settings != null) {
                Seat mine = seat(m, me.id);
                mine.comments = intField(settings, "comments_enabled", 1) != 0;
                mine.team = intField(settings, "team_id", mine.team);
                m.comments = mine.comments;
            }
            return json(200, sessionJson(m, me.id));
        }
        Match m = matches.get(s.get(1));
        Seat seat = m == null ? null : seat(m, me.id);
        if (seat == null) {
            return error(404, "Not found.");
        }
        if (s.size() == 2 && r.method.equals("GET")) {
            return m.finished || !visible(m, me.id) ? error(404, "Not found.") : json(200, sessionJson(m, me.id));
        }
        if (s.size() != 3 || !r.method.equals("POST")) {
            return error(404, "Not found.");
        }
        switch (s.get(2)) {
            case "accept":
            case "decline": {
                Resp refused = answerChallenge(m, me.id, s.get(2).equals("accept"), r.json());
                if (refused != null) {
                    return refused;
                }
                return json(200, sessionJson(m, me.id));
            }
            case "guesses": {
                Resp refused = guesses(m, me, r.json());
                return refused != null ? refused : json(201, sessionJson(m, me.id));
            }
            case "finish": {
                if (!m.finished && !(m.seats.size() == PLAYERS && m.seats.stream().allMatch(p -> p.guesses.size() >= ROUNDS))) {
                    return error(400, "The match is not over yet.");
                }
                if (!m.finished) {
                    finish(m);
                }
                return json(200, obj("url", "results/" + m.id));
            }
            case "walkover": {
                if (m.finished) {
                    return error(400, "The match is already over.");
                }
                if (pending(m) || m.seats.size() < PLAYERS) {
                    // A challenge not yet accepted, or a random match still alone: cancelled.
                    matches.remove(m.id);
                    return json(200, obj("detail", "The match has been removed."));
                }
                walkover(m, me.id);
                return json(200, obj("url", "results/" + m.id));
            }
            default:
                return error(404, "Not found.");
        }
    }

    // ---------------------------------------------------------------- matches and turn rules

    Seat seat(Match m, Integer user) {
        if (m == null || user == null) {
            return null;
        }
        for (Seat p : m.seats) {
            if (p.id == user) {
                return p;
            }
        }
        return null;
    }

    /** A challenge not yet accepted (someone invited) or turned down. */
    static boolean pending(Match m) {
        return m.seats.stream().anyMatch(p -> p.status != 1);
    }

    /** Open matches are listed for their players, except for one who declined the challenge. */
    boolean visible(Match m, int user) {
        Seat p = seat(m, user);
        return p != null && p.status != 2;
    }

    int openMatches(int user) {
        return (int) matches.values().stream().filter(m -> !m.finished && visible(m, user)).count();
    }

    /** A change to a match: updated is in seconds (the app shows its age) and differs after every change. */
    void touch(Match m) {
        long now = System.currentTimeMillis();
        m.modified = now;
        m.updated = Math.max(m.updated + 1, now / 1000);
    }

    Match newMatch(boolean isRandom) {
        Match m = new Match();
        m.id = String.valueOf(nextMatch++);
        m.random = isRandom;
        m.created = System.currentTimeMillis();
        matches.put(m.id, m);
        touch(m);
        return m;
    }

    Seat sit(Match m, Acc a, int status) {
        Seat p = new Seat();
        p.id = a.id;
        p.team = a.team;
        p.status = status;
        p.comments = a.commentsEnabled;
        m.seats.add(p);
        return p;
    }

    /** A Match, or the Resp that refuses it. */
    Object createChallenge(int from, int to, boolean checkLimits) {
        Acc me = accounts.get(from);
        Acc op = accounts.get(to);
        if (me == null || op == null || from == to) {
            return fieldError("players", "No such player to challenge.");
        }
        for (Match m : matches.values()) {
            Seat theirs = seat(m, to);
            if (!m.finished && seat(m, from) != null && theirs != null && theirs.status == 0) {
                return error(400, "You have already challenged this player.");
            }
        }
        if (checkLimits && openMatches(from) >= FREE_OPEN_MATCHES) {
            return error(402, "The number of open matches is limited to " + FREE_OPEN_MATCHES + " without premium.");
        }
        Match m = newMatch(false);
        sit(m, me, 1);
        sit(m, op, 0);
        notify(to, "CHALLENGE", op.pushChallenge, me.displayName);
        return m;
    }

    Resp answerChallenge(Match m, int user, boolean accept, JsonNode body) {
        Seat p = seat(m, user);
        if (m == null || p == null || m.finished) {
            return error(404, "Not found.");
        }
        if (p.status != 0) {
            return error(400, "There is no challenge to answer.");
        }
        p.status = accept ? 1 : 2;
        if (body != null && body.isObject()) {
            p.comments = intField(body, "comments_enabled", p.comments ? 1 : 0) != 0;
            p.team = intField(body, "team_id", p.team);
        }
        m.comments = m.seats.stream().allMatch(x -> x.comments);
        touch(m);
        Acc a = accounts.get(user);
        Seat challenger = m.seats.get(0);
        Acc c = accounts.get(challenger.id);
        if (accept && c != null) {
            notify(c.id, "YOUR_TURN", c.pushTurn, a.displayName);
        }
        return null;
    }

    private Resp randomMatch(Req r, Acc me) {
        if (openMatches(me.id) >= FREE_OPEN_MATCHES) {
            return error(402, "The number of open matches is limited to " + FREE_OPEN_MATCHES + " without premium.");
        }
        Match m = random(me, r.json());
        return json(m.seats.size() == 1 ? 201 : 200, sessionJson(m, me.id));
    }

    /** Joins the oldest random match that waits for a player, or opens one that waits. */
    Match random(Acc me, JsonNode b) {
        Match m = matches.values().stream().filter(x -> x.random && !x.finished && x.seats.size() == 1
                && x.seats.get(0).id != me.id).findFirst().orElse(null);
        boolean joined = m != null;
        if (!joined) {
            m = newMatch(true);
        }
        Seat p = sit(m, me, 1);
        p.team = intField(b, "team_id", p.team);
        p.comments = intField(b, "comments_enabled", p.comments ? 1 : 0) != 0;
        m.comments = m.seats.stream().allMatch(x -> x.comments);
        touch(m);
        Seat next = turnOf(m);
        if (joined && next != null && next.id != me.id && accounts.containsKey(next.id)) {
            notify(next.id, "YOUR_TURN", accounts.get(next.id).pushTurn, me.displayName);
        }
        return m;
    }

    /** Whose turn it is, or null (over, waiting for a challenge answer, or alone and done). */
    static Seat turnOf(Match m) {
        if (m.finished || m.seats.isEmpty() || pending(m)) {
            return null;
        }
        Seat a = m.seats.get(0);
        if (m.seats.size() < PLAYERS) {
            return a.guesses.isEmpty() ? a : null;
        }
        Seat b = m.seats.get(1);
        int na = a.guesses.size();
        int nb = b.guesses.size();
        if (na >= ROUNDS && nb >= ROUNDS) {
            return null;
        }
        if (na != nb) {
            return na < nb ? a : b;
        }
        return m.rounds.size() % 2 == 0 ? a : b;
    }

    private Resp guesses(Match m, Acc me, JsonNode body) {
        if (m.finished) {
            return error(404, "Not found.");
        }
        JsonNode list = body.get("guesses");
        JsonNode data = body.get("data") == null ? NullNode.getInstance() : body.get("data");
        if (list == null || !list.isArray() || list.size() != QUESTIONS) {
            return fieldError("guesses", "Three guesses are expected.");
        }
        List<int[]> picked = new ArrayList<>();
        for (JsonNode g : list) {
            picked.add(new int[]{intField(g, "id", 0), intField(g, "question_id", 0)});
        }
        List<Integer> chosen = new ArrayList<>();
        JsonNode qs = data.get("questions");
        if (qs != null && qs.isArray()) {
            for (JsonNode q : qs) {
                chosen.add(q.isObject() ? intField(q, "id", 0) : q.asInt());
            }
        }
        String refused = play(m, me.id, intField(data, "category", 0), chosen, picked);
        return refused == null ? null : error(400, refused);
    }

    /** Applies one turn: answer the round the player is behind on, or open the next round. */
    String play(Match m, int user, int category, List<Integer> chosen, List<int[]> picked) {
        Seat p = seat(m, user);
        if (p == null || turnOf(m) != p) {
            return "It is not your turn.";
        }
        if (picked.size() != QUESTIONS) {
            return "Three guesses are expected.";
        }
        Round round;
        int n = p.guesses.size();
        if (n < m.rounds.size()) {
            round = m.rounds.get(n);
        } else {
            if (!cats.containsKey(category)) {
                return "A category is to be chosen for a new round.";
            }
            Set<Integer> used = new HashSet<>();
            m.rounds.forEach(x -> used.addAll(x.questions));
            List<Integer> qs;
            if (!chosen.isEmpty()) {
                qs = chosen;
                if (qs.size() != QUESTIONS || new HashSet<>(qs).size() != QUESTIONS) {
                    return "A round has three different questions.";
                }
                for (int id : qs) {
                    Question q = questions.get(id);
                    if (q == null || q.cat != category) {
                        return "Question " + id + " is not in the chosen category.";
                    }
                    if (used.contains(id)) {
                        return "Question " + id + " has already been played in this match.";
                    }
                }
            } else {
                qs = pickQuestions(category, used);
                if (qs == null) {
                    return "The category has no unplayed questions left.";
                }
            }
            round = new Round();
            round.id = nextRound++;
            round.cat = category;
            round.questions.addAll(qs);
            m.rounds.add(round);
        }
        List<Guess> answered = new ArrayList<>();
        for (int i = 0; i < picked.size(); i++) {
            int answerId = picked.get(i)[0];
            Answer a = answers.get(answerId);
            int q;
            if (a != null && round.questions.contains(a.question)) {
                q = a.question;
            } else if (round.questions.contains(picked.get(i)[1])) {
                q = picked.get(i)[1];
            } else {
                q = round.questions.get(i);
            }
            Guess g = new Guess();
            g.question = q;
            g.answer = a != null && a.question == q ? answerId : 0;
            g.correct = a != null && a.question == q && a.correct ? 1 : 0;
            answered.add(g);
        }
        p.guesses.add(answered);
        touch(m);
        if (m.seats.size() == PLAYERS && m.seats.stream().allMatch(x -> x.guesses.size() >= ROUNDS)) {
            finish(m);
        } else {
            Seat next = turnOf(m);
            if (next != null && next != p) {
                Acc a = accounts.get(next.id);
                if (a != null) {
                    notify(a.id, "YOUR_TURN", a.pushTurn, accounts.get(user).displayName);
                }
            }
        }
        return null;
    }

    List<Integer> pickQuestions(int category, Set<Integer> used) {
        List<Integer> free = questions.values().stream().filter(q -> q.cat == category && !used.contains(q.id))
                .map(q -> q.id).collect(Collectors.toList());
        if (free.size() < QUESTIONS) {
            return null;
        }
        Collections.shuffle(free, random);
        return new ArrayList<>(free.subList(0, QUESTIONS));
    }

    /** A player's turn as a robot would play it (see playTurn). */
    String autoPlay(Match m, int user, int correct) {
        Seat p = seat(m, user);
        if (p == null || turnOf(m) != p) {
            return "It is not your turn.";
        }
        int n = p.guesses.size();
        int category = 0;
        List<Integer> qs;
        if (n < m.rounds.size()) {
            qs = m.rounds.get(n).questions;
        } else {
            Set<Integer> used = new HashSet<>();
            m.rounds.forEach(x -> used.addAll(x.questions));
            List<Integer> offered = new ArrayList<>();
            for (Cat c : cats.values()) {
                if (pickQuestions(c.id, used) != null) {
                    offered.add(c.id);
                }
            }
            if (offered.isEmpty()) {
                return "No questions left.";
            }
            Collections.shuffle(offered, random);
            category = offered.get(random.nextInt(Math.min(3, offered.size())));
            qs = pickQuestions(category, used);
        }
        List<int[]> picked = new ArrayList<>();
        for (int i = 0; i < qs.size(); i++) {
            Question q = questions.get(qs.get(i));
            boolean right = correct < 0 ? random.nextBoolean() : i < correct;
            Answer chosen = q.answers.stream().filter(a -> a.correct == right).findFirst().orElse(q.answers.get(0));
            picked.add(new int[]{chosen.id, q.id});
        }
        return play(m, user, category, n < m.rounds.size() ? List.of() : qs, picked);
    }

    void finish(Match m) {
        m.finished = true;
        m.completed = System.currentTimeMillis();
        touch(m);
        for (Seat p : m.seats) {
            Acc a = accounts.get(p.id);
            if (a == null) {
                continue;
            }
            int result = outcome(m, p.id)[0];
            Seat other = m.seats.stream().filter(x -> x != p).findFirst().orElse(null);
            Acc o = other == null ? null : accounts.get(other.id);
            String name = o == null ? "" : o.displayName;
            if (m.walkoverBy != 0) {
                if (m.walkoverBy != p.id) {
                    notify(a.id, "SESSION_WALKOVER", a.pushEnded, name);
                }
            } else {
                notify(a.id, result > 0 ? "SESSION_WON" : result < 0 ? "SESSION_LOST" : "SESSION_DRAW", a.pushEnded, name);
            }
        }
    }

    void walkover(Match m, int quitter) {
        m.walkoverBy = quitter;
        finish(m);
    }

    static int correct(Seat p) {
        int c = 0;
        for (List<Guess> round : p.guesses) {
            for (Guess g : round) {
                c += g.correct;
            }
        }
        return c;
    }

    /** {result, points} of a finished match for one player: 1 won, 0 draw, -1 lost, -2 gave up. */
    static int[] outcome(Match m, int user) {
        Seat me = null;
        Seat op = null;
        for (Seat p : m.seats) {
            if (p.id == user) {
                me = p;
            } else {
                op = p;
            }
        }
        if (me == null) {
            return new int[]{0, 0};
        }
        int mine = 2 * correct(me);
        int theirs = op == null ? 0 : 2 * correct(op);
        if (m.walkoverBy != 0) {
            return m.walkoverBy == user ? new int[]{-2, 0} : new int[]{1, mine + 10};
        }
        if (mine > theirs) {
            return new int[]{1, mine + 10};
        }
        return new int[]{mine < theirs ? -1 : 0, mine};
    }

    String state(Match m) {
        if (m.finished) {
            return m.walkoverBy != 0 ? "walkover" : "finished";
        }
        if (m.seats.stream().anyMatch(p -> p.status == 2)) {
            return "declined";
        }
        if (m.seats.stream().anyMatch(p -> p.status == 0)) {
            return "challenge";
        }
        return m.seats.size() < PLAYERS ? "waiting for players" : "ongoing";
    }

    Map<String, Object> roundJson(Round r) {
        List<Object> qs = new ArrayList<>();
        for (int id : r.questions) {
            Question q = questions.get(id);
            qs.add(obj("id", id, "answers", q.answers.stream().map(a -> a.id).collect(Collectors.toList())));
        }
        return obj("id", r.id, "category", r.cat, "questions", qs);
    }

    Map<String, Object> commentJson(Match m, Comment c) {
        return obj("id", c.id, "author", c.author, "content", c.content, "created", iso(c.created), "session", m.id);
    }

    /** The match as the app's Session reads it, seen by one of its players. */
    Map<String, Object> sessionJson(Match m, int viewer) {
        Seat turn = turnOf(m);
        List<Object> players = new ArrayList<>();
        for (Seat p : m.seats) {
            List<Object> rounds = new ArrayList<>();
            for (List<Guess> round : p.guesses) {
                rounds.add(round.stream().map(g -> obj("id", g.answer, "correct", g.correct, "question_id", g.question,
                        "player", p.id)).collect(Collectors.toList()));
            }
            players.add(obj("id", p.id, "status", p.status, "state", m.walkoverBy == p.id ? 3 : 0, "guesses", rounds));
        }
        int unread = 0;
        Seat me = seat(m, viewer);
        for (int i = me == null ? m.talk.size() : me.readComments; i < m.talk.size(); i++) {
            if (m.talk.get(i).author != viewer) {
                unread++;
            }
        }
        int[] result = m.finished ? outcome(m, viewer) : new int[]{0, 0};
        int current = turn == null ? m.seats.stream().mapToInt(p -> p.guesses.size()).max().orElse(0)
                : Math.min(ROUNDS, turn.guesses.size() + 1);
        return obj("id", m.id, "state", state(m), "created", iso(m.created), "modified", iso(m.modified),
                "completed_date", m.finished ? iso(m.completed) : null, "current_player", turn == null ? 0 : turn.id,
                "current_round", current, "number_of_players", m.seats.size(), "players", players,
                "rounds", m.rounds.stream().map(this::roundJson).collect(Collectors.toList()),
                "score", result[1], "result", result[0], "finished", m.finished, "updated", m.updated,
                "unread_comments", unread, "settings", obj("number_of_players", PLAYERS, "number_of_rounds", ROUNDS),
                "comments_enabled", m.comments);
    }

    // ---------------------------------------------------------------- push

    void notify(int to, String key, boolean enabled, String... args) {
        if (!enabled) {
            return;
        }
        List<Object> regs = devices.stream().filter(d -> Integer.valueOf(to).equals(d.get("user")))
                .map(d -> d.get("token")).collect(Collectors.toList());
        String alert;
        try {
            alert = JSON.writeValueAsString(obj("loc-key", key, "loc-args", Arrays.asList(args)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        outbox.add(obj("to", to, "registration_ids", regs, "alert", alert));
    }

    private Resp push(Req r) {
        if (!(r.seg.size() == 2 && r.seg.get(1).equals("devices"))) {
            return error(404, "Not found.");
        }
        if (r.method.equals("GET")) {
            Resp denied = needUser(r);
            return denied != null ? denied : json(200, devices.stream().filter(d -> r.user.equals(d.get("user")))
                    .collect(Collectors.toList()));
        }
        if (!r.method.equals("POST") && !r.method.equals("PUT")) {
            return error(405, "Method not allowed.");
        }
        String registration = r.text("registration_id");
        Integer user = registration == null ? r.user : tokens.get(registration.replaceFirst("^(?i)token ", ""));
        if (user == null || !accounts.containsKey(user)) {
            return fieldError("registration_id", "Unknown or missing account token.");
        }
        String token = r.text("token");
        if (token == null || token.isBlank()) {
            return fieldError("token", "This field is required.");
        }
        String platform = r.text("platform") == null ? "gcm" : r.text("platform");
        devices.removeIf(d -> token.equals(d.get("token")));
        Map<String, Object> device = obj("id", nextDevice++, "user", user, "platform", platform, "token", token,
                "created", iso(System.currentTimeMillis()));
        devices.add(device);
        return json(201, device);
    }

    // ---------------------------------------------------------------- files, statistics, media

    private Resp files(Req r) {
        if (!(r.seg.size() == 2 && r.method.equals("GET"))) {
            return error(404, "Not found.");
        }
        Databases.Blob blob;
        if (r.seg.get(1).equals("trivia.db")) {
            blob = databases.trivia();
        } else if (r.seg.get(1).equals("lb.db")) {
            blob = databases.leaderboard();
        } else {
            return error(404, "Not found.");
        }
        String etag = "\"" + blob.tag + "\"";
        String match = r.header("If-None-Match");
        if (match != null) {
            for (String candidate : match.split(",")) {
                String c = candidate.trim().replaceFirst("^W/", "");
                if (c.equals("*") || c.equals(etag) || c.equals(blob.tag)) {
                    Resp not = empty(304);
                    not.headers.put("ETag", etag);
                    return not;
                }
            }
        }
        Resp out = bytes(200, "application/octet-stream", blob.bytes);
        out.headers.put("ETag", etag);
        return out;
    }

    private Resp stats(Req r) {
        if (!r.method.equals("GET") || r.seg.size() != 3) {
            return error(404, "Not found.");
        }
        Integer id = intOf(r.seg.get(2).replaceFirst("\\.json$", ""));
        if (id == null) {
            return error(404, "Not found.");
        }
        if (r.seg.get(1).equals("players") && accounts.containsKey(id)) {
            return json(200, Statistics.player(this, accounts.get(id)));
        }
        if (r.seg.get(1).equals("teams") && teams.containsKey(id)) {
            return json(200, Statistics.team(this, teams.get(id)));
        }
        return error(404, "Not found.");
    }

    private Resp media(Req r) {
        if (!r.method.equals("GET") || r.seg.size() != 3) {
            return error(404, "Not found.");
        }
        Integer id = intOf(r.seg.get(2).replaceFirst("^team", "").replaceFirst("\\.png$", ""));
        Team t = id == null ? null : teams.get(id);
        if (t == null || !(r.seg.get(1).equals("team_logotypes") || r.seg.get(1).equals("backgrounds"))) {
            return error(404, "Not found.");
        }
        int rgb = Integer.parseInt(t.color.substring(1), 16);
        boolean logo = r.seg.get(1).equals("team_logotypes");
        return bytes(200, "image/png", Databases.png(logo ? 64 : 160, logo ? 64 : 96, rgb, logo));
    }

    // ---------------------------------------------------------------- periods for statistics

    /** 0 week, 1 month, 2 year, 3 season, 4 forever: whether a time lies in that period now. */
    static boolean inPeriod(long millis, int period) {
        if (period >= 4) {
            return true;
        }
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        ZonedDateTime t = Instant.ofEpochMilli(millis).atZone(ZONE);
        if (t.getYear() != now.getYear() && period != 0) {
            return false;
        }
        switch (period) {
            case 0:
                return t.get(IsoFields.WEEK_BASED_YEAR) == now.get(IsoFields.WEEK_BASED_YEAR)
                        && t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            case 1:
                return t.getMonthValue() == now.getMonthValue();
            default:
                return true;
        }
    }
}
