/*
 * Stand-in for the quiz's game server: the WebSocket API behind Globals.Server_url that every
 * screen of the app talks to (described in shared/protocol.md), plus the image host behind the
 * banner, notice, logo and avatar URLs. Content comes from the classpath resource
 * /gameserver/data.json; users, tokens, one-time codes, game logs and feedback live in memory.
 * Every reply is computed from that state and the request, and goes back on the socket that
 * asked. The only frames sent unasked are the protocol's pushes, and only to sockets that asked
 * for that kind of frame: totalUsers counts to sockets that sent totalUsers, and chat lines to
 * sockets that sent chatConnect/onMessage.
 * Use: GameServer s = GameServer.start(0); s.url(); s.otp(phone); s.stop();
 * or `java gameserver.GameServer [port]` (default 8080).
 */
package gameserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.stream.*;

public class GameServer extends WebSocketServer {
    static final Gson G = new GsonBuilder().serializeNulls().create();
    static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String[] USER_KEYS = {"id", "username", "name", "email", "phone", "gender", "school",
            "city", "profilePicture", "IQLCode", "grade", "dob", "isFlowCompleted"};

    private final JsonObject data;
    private final HttpServer http;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final long startMillis = System.currentTimeMillis();
    private final LocalDateTime started = LocalDateTime.now().withNano(0);
    private volatile long offset;                                  // seconds added by advance()
    private final List<JsonObject> users = new ArrayList<>(), logs = new ArrayList<>(), feedback = new ArrayList<>();
    private final Map<String, String> otps = new ConcurrentHashMap<>();             // phone -> code
    private final Map<WebSocket, JsonObject> chat = new ConcurrentHashMap<>();      // chat socket -> user
    private final Set<WebSocket> countSubscribers = ConcurrentHashMap.newKeySet(); // sent totalUsers
    private final Map<String, JsonObject> once = new ConcurrentHashMap<>();        // action -> its next reply
    private final CountDownLatch ready = new CountDownLatch(1);
    private final Random rnd = new SecureRandom();
    private final Object lock = new Object();
    private volatile Exception failure;

    private GameServer(int port) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/img/", ex -> {
            String name = ex.getRequestURI().getPath().substring(5);
            boolean ok = name.matches("[A-Za-z0-9_-]+\\.png");
            byte[] body = ok ? images.computeIfAbsent(name, GameServer::png) : "not found".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", ok ? "image/png" : "text/plain");
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        try (InputStream in = GameServer.class.getResourceAsStream("/gameserver/data.json")) {
            if (in == null) throw new FileNotFoundException("classpath resource /gameserver/data.json");
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            data = (JsonObject) withImageHost(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)), base);
        }
        for (JsonElement s : arr(data, "stacks")) {
            for (JsonElement q : arr(s.getAsJsonObject(), "quizzes")) {
                JsonObject quiz = q.getAsJsonObject();
                long start = quiz.get("startInSeconds").getAsLong();
                long length = quiz.has("durationSeconds") ? quiz.get("durationSeconds").getAsLong()
                        : ints(quiz.get("questionIds")).stream().mapToLong(id -> slot(question(id))).sum();
                quiz.addProperty("GameId", s.getAsJsonObject().get("GameId").getAsInt());
                quiz.addProperty("StackId", s.getAsJsonObject().get("id").getAsInt());
                quiz.addProperty("_start", start);
                quiz.addProperty("_end", start + length);
            }
        }
        for (JsonElement u : arr(data, "users")) {
            JsonObject user = u.getAsJsonObject().deepCopy();
            for (String k : USER_KEYS) if (!user.has(k)) user.add(k, JsonNull.INSTANCE);
            user.add("authToken", JsonNull.INSTANCE);
            users.add(user);
        }
        for (JsonElement l : arr(data, "logs")) {
            JsonObject log = l.getAsJsonObject().deepCopy();
            log.addProperty("t", -log.remove("secondsAgo").getAsLong());
            score(log);
            logs.add(log);
        }
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) and returns once it listens. */
    public static GameServer start(int port) throws Exception {
        GameServer s = new GameServer(port);
        s.http.start();
        s.start();
        if (!s.ready.await(15, TimeUnit.SECONDS) || s.failure != null) {
            s.stop();
            throw new IOException("game server stand-in did not start on port " + port, s.failure);
        }
        return s;
    }

    public static void main(String[] args) throws Exception {
        GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Game server stand-in listening on " + s.url() + " (images on " + s.imageBase() + ")");
    }

    public String url() { return "ws://127.0.0.1:" + getPort(); }
    public String imageBase() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/img/"; }
    /** The last one-time code made for that phone (10 digits or with the 91 prefix), or null. */
    public String otp(String phone) { return otps.get(phone(phone)); }
    /** The content it serves (data.json as loaded); tests may change it, e.g. the APK version. */
    public JsonObject data() { return data; }
    /** Moves the stand-in's clock forward (tests use it to reach a quiz's start). */
    public void advance(long seconds) { offset += seconds; }
    /** Forgets the login token of that phone's user (tests: a token the server no longer knows). */
    public void dropToken(String phone) { synchronized (lock) { JsonObject u = find("phone", phone); if (u != null) u.add("authToken", JsonNull.INSTANCE); } }
    /** Removes that phone's user (tests: a user the server no longer has). */
    public void dropUser(String phone) { synchronized (lock) { users.remove(find("phone", phone)); } }
    /** Clears the email of that phone's user (tests: an account kept without one). */
    public void dropEmail(String phone) { synchronized (lock) { JsonObject u = find("phone", phone); if (u != null) u.add("email", JsonNull.INSTANCE); } }
    /** Answers the next request of that action with this reply (tests: replies it never makes itself). */
    public void answerOnce(String action, String reply) { once.put(action, JsonParser.parseString(reply).getAsJsonObject()); }

    @Override
    public void stop() {
        try { super.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        catch (java.nio.channels.ClosedSelectorException e) { /* the socket library sometimes closes its selector first */ }
        http.stop(0);
    }

    @Override public void onStart() { ready.countDown(); }
    @Override public void onOpen(WebSocket ws, ClientHandshake hs) { }
    @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) { chat.remove(ws); countSubscribers.remove(ws); }
    @Override public void onError(WebSocket ws, Exception e) {
        if (ws == null) { failure = e; ready.countDown(); } else e.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        JsonObject reply;
        try {
            JsonObject req = JsonParser.parseString(text).getAsJsonObject();
            JsonObject d = req.has("data") && req.get("data").isJsonObject() ? req.getAsJsonObject("data") : new JsonObject();
            synchronized (lock) { reply = handle(ws, String.valueOf(str(req, "action")), d); }
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            reply = o("message", "Bad request: the frame must be a JSON object {\"action\":...,\"data\":{...}}");
        } catch (Exception e) {
            e.printStackTrace();
            reply = o("message", "Internal server error", "error", String.valueOf(e));
        }
        if (reply != null && ws.isOpen()) ws.send(reply.toString());
    }

    // ---------------------------------------------------------------- actions
    private JsonObject handle(WebSocket ws, String action, JsonObject d) {
        if (once.containsKey(action)) return once.remove(action);
        JsonObject me = user(str(d, "authToken"));
        JsonObject cond = d.has("condition") && d.get("condition").isJsonObject() ? d.getAsJsonObject("condition") : new JsonObject();
        switch (action) {
            case "getUser":
                return me != null ? o("msg", "User is authenticate", "data", userJson(me, false))
                        : o("msg", "User not authenticated", "data", null);
            case "userSignin": {
                JsonObject u = find("phone", phone(str(d, "username") != null ? str(d, "username") : str(d, "phone")));
                if (u == null) return o("msg", "User not found", "data", null);
                u.addProperty("authToken", UUID.randomUUID().toString());
                newOtp(u);
                return o("msg", "User found", "data", userJson(u, true));
            }
            case "checkUser": {
                String name = str(d, "username");
                boolean free = name != null && !name.trim().isEmpty() && find("username", name.trim()) == null;
                return o("msg", free ? "Username is available!" : "Username not available!", "data", null);
            }
            case "userSignup": return signup(d);
            case "verifyOtp": {
                String p = phone(str(d, "phone")), code = otps.get(p);
                JsonObject u = find("phone", p);
                if (code == null || u == null || !code.equals(str(d, "otp")))
                    return o("msg", "Invalid OTP", "success", false, "data", null);
                otps.remove(p);
                return o("msg", "OTP verified", "success", true, "data", userJson(u, true));
            }
            case "userUpdate": return update(me, d);
            case "gamesList": {
                List<JsonObject> games = filter(arr(data, "games"), cond);
                for (JsonObject g : games) {        // extra keys the (missing) rules screens can use
                    JsonObject quiz = currentQuiz(stack(g.get("activeStack").getAsInt()));
                    g.addProperty("startTime", quiz == null ? null : time(quiz.get("_start").getAsLong()));
                    g.addProperty("currentTime", time(now()));
                }
                return o("msg", "Game list found", "data", games);
            }
            case "bannersList": return o("msg", "Banner list found", "data", arr(data, "banners"));
            case "noticeList": return o("msg", "NoticeBoard list found", "data", arr(data, "notices"));
            case "avatarsList": return o("msg", "Avatars list found", "data", arr(data, "avatars"));
            case "GameSettingList": return o("msg", "GameSetting list found", "data", filter(arr(data, "gameSettings"), cond));
            case "fetchPolicy": return o("msg", "Policy list found", "data", arr(data, "policies"));
            case "APKVersionInfoList": {
                List<JsonObject> v = filter(arr(data, "versions"), cond);
                return o("msg", v.isEmpty() ? "APKVersionInfo list not found" : "APKVersionInfo list found", "data", v);
            }
            case "stacksList": {
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject s : filter(arr(data, "stacks"), cond)) {
                    JsonObject cur = currentQuiz(s);
                    List<JsonObject> all = new ArrayList<>(), previous = new ArrayList<>();
                    for (JsonElement q : arr(s, "quizzes")) {
                        all.add(quizJson(q.getAsJsonObject()));
                        if (q.getAsJsonObject().get("_end").getAsLong() <= now()) previous.add(quizJson(q.getAsJsonObject()));
                    }
                    out.add(o("id", s.get("id"), "GameId", s.get("GameId"), "name", s.get("name"), "quizzes", all,
                            "currentQuiz", cur == null ? null : quizJson(cur), "previousQuizzes", previous, "currentTime", time(now())));
                }
                return o("msg", "Stack list found", "data", out);
            }
            case "questionsList": {
                List<JsonObject> qs = new ArrayList<>();
                for (int id : ints(cond.get("id"))) if (question(id) != null) qs.add(question(id));
                return o("msg", qs.isEmpty() ? "Nothing found for those ids" : "Questions list found", "data", qs);
            }
            case "getTime": return o("msg", "got current time!", "data", o("currentTime", time(now())));
            case "FetchQuiz": return fetchQuiz(me, d);
            case "createGameLog": return createLog(me, d);
            case "fetchLeaderboard":
                return d.has("getOwnResult") && d.get("getOwnResult").getAsBoolean() ? ownResult(me, d) : board(d);
            case "optionCount": {
                JsonObject q = question(num(d, "QuestionId")), quiz = quizFor(num(d, "GameId"), num(d, "QuestionId"));
                if (q == null) return o("msg", "Question not found", "data", new JsonArray());
                List<JsonObject> counts = new ArrayList<>();
                for (JsonElement opt : q.getAsJsonArray("options")) {
                    String label = opt.getAsString();
                    long n = logs.stream().filter(l -> num(l, "GameId") == num(d, "GameId") && num(l, "QuestionId") == num(q, "id")
                            && Objects.equals(l.get("QuizId"), quiz == null ? JsonNull.INSTANCE : quiz.get("id"))
                            && label.equalsIgnoreCase(String.valueOf(str(l, "choosenOption")).trim())).count();
                    counts.add(o("label", label, "count", n));
                }
                return o("msg", "Option count found", "data", counts);
            }
            case "totalUsers":
                countSubscribers.add(ws);
                return userCounts();
            case "userSummary": {
                int game = num(cond, "GameId");
                if (me == null) return o("msg", "User not authenticated", "data", o("rank", null, "points", null));
                JsonObject row = ranking(l -> num(l, "GameId") == game, u -> true).stream()
                        .filter(r -> num(r.getAsJsonObject("User"), "id") == num(me, "id")).findFirst().orElse(null);
                return o("msg", row == null ? "User have not played" : "User summary found",
                        "data", o("rank", row == null ? null : row.get("rank"), "points", row == null ? 0 : row.get("points")));
            }
            case "userHistory": return history(cond.has("UserId") ? find("id", String.valueOf(num(cond, "UserId"))) : me);
            case "usergamesummariesList": {
                int game = num(cond, "GameId");
                List<JsonObject> rows = ranking(l -> game <= 0 || num(l, "GameId") == game, u -> true).stream().map(r -> {
                    JsonObject u = r.getAsJsonObject("User");
                    return o("rank", r.get("rank"), "points", r.get("points"), "id", u.get("id"), "name", u.get("name"),
                            "username", u.get("username"), "profilePicture", u.get("profilePicture"));
                }).collect(Collectors.toList());
                return o("msg", "Usergamesummaries list found", "data", rows);
            }
            case "support": {
                JsonObject f = o("id", feedback.size() + 1, "UserId", me == null ? null : me.get("id"),
                        "message", str(d, "message"), "status", str(d, "status"), "createdAt", time(now()));
                feedback.add(f);
                return o("msg", "Feedback submitted", "data", f);
            }
            case "getBuncerQuestion": {
                JsonObject q = question(num(d, "QuestionId"));
                JsonObject b = q == null || !q.has("bouncerId") ? null : question(num(q, "bouncerId"));
                return b == null ? o("msg", "No bouncer question for that question", "result", new JsonObject())
                        : o("msg", "Bouncer question found", "result", b);
            }
            case "ILPUser":
            case "ILPUserAuthentication": return ilp(me, action, d);
            case "chatConnect":
                chat.put(ws, me != null ? me : o("username", null, "profilePicture", null));
                return null;                                // the chat socket shows every frame
            case "onMessage": {
                JsonObject from = me != null ? me : chat.getOrDefault(ws, o("username", null, "profilePicture", null));
                chat.putIfAbsent(ws, from);
                String line = o("username", from.get("username"), "message", str(d, "message"),
                        "profilePicture", from.get("profilePicture")).toString();
                for (WebSocket other : chat.keySet()) if (other != ws && other.isOpen()) other.send(line);
                return null;                                // the sender shows its own line itself
            }
            default:
                return o("message", "Unknown action: " + action);
        }
    }

    private JsonObject signup(JsonObject d) {
        String p = phone(str(d, "phone")), email = str(d, "email"), name = str(d, "username");
        if (p == null || p.length() < 12) return o("msg", "A valid phone number is required", "data", null);
        if (email == null || !email.contains("@")) return o("msg", "A valid email is required", "data", null);
        if (name != null && find("username", name) != null) return o("msg", "Username not available!", "data", null);
        if (find("phone", p) != null) return o("msg", "phone must be unique", "data", o("phone", p));
        if (find("email", email) != null) return o("msg", "email must be unique", "data", o("email", email));
        JsonObject u = new JsonObject();
        for (String k : USER_KEYS) u.add(k, JsonNull.INSTANCE);
        u.addProperty("id", users.stream().mapToInt(x -> num(x, "id")).max().orElse(0) + 1);
        for (String k : new String[]{"username", "name", "email", "gender", "school", "city", "profilePicture"})
            u.addProperty(k, clean(k, str(d, k)));
        u.addProperty("phone", p);
        u.addProperty("isFlowCompleted", false);
        u.addProperty("authToken", UUID.randomUUID().toString());
        users.add(u);
        newOtp(u);
        return o("msg", "User created", "data", userJson(u, true));
    }

    private JsonObject update(JsonObject me, JsonObject d) {
        if (me == null) return o("msg", "User not authenticated", "data", null);
        JsonObject f = d.has("fields") && d.get("fields").isJsonObject() ? d.getAsJsonObject("fields") : new JsonObject();
        for (String k : new String[]{"username", "email", "phone"}) {
            String v = k.equals("phone") ? phone(str(f, k)) : str(f, k);
            JsonObject holder = v == null ? null : find(k, v);
            if (holder != null && holder != me) return o("msg", "Could not update the user.", "data", userJson(me, false));
        }
        for (String k : USER_KEYS) {
            if (k.equals("id") || k.equals("IQLCode") || !f.has(k)) continue;   // IQL codes come via ILPUserAuthentication
            String v = f.get(k).isJsonNull() ? null : f.get(k).getAsString();
            if (k.equals("isFlowCompleted")) me.addProperty(k, Boolean.parseBoolean(v));
            else me.addProperty(k, k.equals("phone") ? phone(v) : clean(k, v));
        }
        return o("msg", "User Updated", "user", userJson(me, false));
    }

    private JsonObject fetchQuiz(JsonObject me, JsonObject d) {
        JsonObject game = byId("games", num(d, "GameId"));
        JsonObject stack = byId("stacks", d.has("StackId") && num(d, "StackId") > 0 ? num(d, "StackId")
                : game == null ? -1 : num(game, "activeStack"));
        if (me == null) return o("msg", "User Not Authenticated", "isPlayed", false, "quiz", null);
        if (game == null || stack == null || num(stack, "GameId") != num(game, "id"))
            return o("msg", "Internal server error", "isPlayed", false, "quiz", null, "error", "no such game/stack");
        boolean gamma = num(game, "gameType") == 2;
        JsonObject quiz = currentQuiz(stack);
        if (quiz == null)                          // Gamma reads this as "no more question left"
            return o("msg", gamma ? "Your quiz is still on" : "No quiz is on", "isPlayed", false, "quiz", null);
        long start = quiz.get("_start").getAsLong(), now = now();
        JsonObject base = o("quiz", quizJson(quiz), "GameTime", time(start), "currentTime", time(now));
        boolean played = logs.stream().anyMatch(l -> num(l, "UserId") == num(me, "id") && quiz.get("id").equals(l.get("QuizId")) && l.has("choosenOption"));
        if (played) return with(base, "msg", "You have already played", "isPlayed", true);
        if (!gamma || now < start) return with(base, "msg", "User have not played", "isPlayed", false);
        // Gamma already running: what is left.
        List<JsonObject> left = new ArrayList<>(), all = new ArrayList<>();
        long at = start, next = -1;
        int no = 0, nextNo = 0;
        for (int id : ints(quiz.get("questionIds"))) {
            no++;
            all.add(question(id));
            if (at >= now) { left.add(question(id)); if (next < 0) { next = at; nextNo = no; } }
            at += slot(question(id));
        }
        // questionList is the whole quiz: the app reads question N from the N-th stored row.
        return with(base, "msg", "Your quiz is still on", "isPlayed", false, "quiz", left.isEmpty() ? null : quizJson(quiz),
                "questionList", all, "secondsLeft", left.isEmpty() ? null : next - now, "QuestionNo", left.isEmpty() ? null : nextNo);
    }

    private JsonObject createLog(JsonObject me, JsonObject d) {
        // Replies carry "message", not "msg": the game screens keep any "msg" on this socket as
        // their game-over text, which the own-result fetchLeaderboard reply is meant to set.
        if (me == null) return o("message", "User not authenticated", "success", false);
        int gameId = num(d, "GameId"), qid = num(d, "QuestionId");
        if (question(qid) == null || byId("games", gameId) == null) return o("message", "Unknown game or question", "success", false);
        JsonObject quiz = quizFor(gameId, qid);
        JsonObject log = o("UserId", me.get("id"), "GameId", gameId, "QuizId", quiz == null ? null : quiz.get("id"),
                "QuestionId", qid, "t", now());
        boolean newPlayer = logs.stream().noneMatch(l -> num(l, "UserId") == num(me, "id") && num(l, "GameId") == gameId);
        if (str(d, "lifelines") != null) log.addProperty("lifelines", str(d, "lifelines"));
        else {
            if (logs.stream().anyMatch(l -> same(l, log) && l.has("choosenOption")))
                return o("message", "Answer already logged", "success", false);
            log.addProperty("choosenOption", str(d, "choosenOption"));
            log.add("timeTakenToChooseOption", d.get("timeTakenToChooseOption"));
        }
        score(log);
        logs.add(log);
        if (newPlayer) {
            String push = userCounts().toString();
            for (WebSocket s : countSubscribers) if (s.isOpen()) s.send(push);
        }
        return o("message", "Game log created", "success", true, "result", o("QuestionId", qid, "QuizId", log.get("QuizId"),
                "correct", log.get("correct"), "pointsScored", log.get("pointsScored")));
    }

    /** Scores an answer log from the stored question: positive points if right (x2 after a 2X lifeline). */
    private void score(JsonObject log) {
        JsonObject q = question(num(log, "QuestionId"));
        if (!log.has("choosenOption") || q == null) { log.addProperty("pointsScored", 0); return; }
        boolean right = String.valueOf(str(log, "choosenOption")).trim().equalsIgnoreCase(q.get("answer").getAsString().trim());
        boolean twoX = logs.stream().anyMatch(l -> same(l, log) && "2X".equalsIgnoreCase(str(l, "lifelines")));
        log.addProperty("correct", right);
        log.addProperty("pointsScored", right ? q.get("positivePoints").getAsDouble() * (twoX ? 2 : 1) : 0.0 - q.get("negativePoints").getAsDouble());
    }

    private JsonObject board(JsonObject d) {
        int game = d.has("GameId") ? num(d, "GameId") : 0;
        LocalDateTime today = now(started).toLocalDate().atStartOfDay();
        long dayStart = java.time.Duration.between(started, today).getSeconds(), weekStart = now() - 7 * 86400;
        JsonObject out = new JsonObject();
        Map<String, Predicate<JsonObject>> kinds = new LinkedHashMap<>();
        kinds.put("iql", u -> !isBlank(str(u, "IQLCode")));
        kinds.put("open", u -> isBlank(str(u, "IQLCode")));
        kinds.put("combined", u -> true);
        kinds.forEach((kind, who) -> {
            Predicate<JsonObject> inGame = l -> game <= 0 || num(l, "GameId") == game;
            out.add(kind, o("daily", ranking(inGame.and(l -> l.get("t").getAsLong() >= dayStart), who),
                    "weekly", ranking(inGame.and(l -> l.get("t").getAsLong() >= weekStart), who),
                    "ongoing", ranking(inGame, who)));
        });
        return out;
    }

    private JsonObject ownResult(JsonObject me, JsonObject d) {
        JsonObject nobody = o("id", null, "username", null, "name", null, "profilePicture", null);
        if (me == null) return o("msg", "User not authenticated", "stars", 1, "result", o("points", 0, "cumulativeScore", 0, "User", nobody));
        int uid = num(me, "id");
        List<JsonObject> mine = logs.stream().filter(l -> num(l, "UserId") == uid).collect(Collectors.toList());
        int game = d.has("GameId") ? num(d, "GameId") : mine.isEmpty() ? 0 : num(mine.get(mine.size() - 1), "GameId");
        mine.removeIf(l -> num(l, "GameId") != game);
        JsonObject who = userMini(me);
        if (mine.isEmpty())
            return o("msg", "User have not played", "stars", 1, "result", o("points", 0, "cumulativeScore", 0, "rank", null, "User", who));
        JsonElement quizId = mine.get(mine.size() - 1).get("QuizId");           // the quiz played last
        List<JsonObject> rows = ranking(l -> num(l, "GameId") == game && Objects.equals(l.get("QuizId"), quizId), u -> true);
        JsonObject row = rows.stream().filter(r -> num(r.getAsJsonObject("User"), "id") == uid).findFirst().get();
        int points = num(row, "points"), max = rows.stream().mapToInt(r -> num(r, "points")).max().orElse(0);
        int stars = max <= 0 || points <= 0 ? 1 : 1 + (int) Math.round(3.0 * points / max);
        String[] msgs = {"Practice makes perfect!", "Good effort!", "Well played!", "Excellent! Top score!"};
        long total = Math.round(mine.stream().mapToDouble(l -> l.get("pointsScored").getAsDouble()).sum());
        return o("msg", msgs[stars - 1], "stars", stars, "result", o("points", points, "cumulativeScore", total,
                "rank", row.get("rank"), "QuizId", quizId, "GameId", game, "User", who));
    }

    private JsonObject history(JsonObject u) {
        if (u == null) return o("msg", "User not found", "data", null);
        int uid = num(u, "id");
        List<JsonObject> mine = logs.stream().filter(l -> num(l, "UserId") == uid).collect(Collectors.toList());
        Set<String> played = mine.stream().map(l -> l.get("GameId") + "/" + l.get("QuizId")).collect(Collectors.toCollection(LinkedHashSet::new));
        int won = 0;
        for (String key : played) {
            List<JsonObject> rows = ranking(l -> (l.get("GameId") + "/" + l.get("QuizId")).equals(key), x -> true);
            if (rows.stream().anyMatch(r -> num(r, "rank") == 1 && num(r.getAsJsonObject("User"), "id") == uid)) won++;
        }
        JsonObject overall = ranking(l -> true, x -> true).stream()
                .filter(r -> num(r.getAsJsonObject("User"), "id") == uid).findFirst().orElse(null);
        return o("msg", "Usergamesummarylist successfully found!", "data", o("totalGamesPlayed", played.size(),
                "totalPoints", Math.round(mine.stream().mapToDouble(l -> l.get("pointsScored").getAsDouble()).sum()),
                "totalGameWon", won, "overAllRank", overall == null ? 0 : overall.get("rank"),
                "totalLifeUsed", o("Heart", mine.stream().filter(l -> "heart".equalsIgnoreCase(str(l, "lifelines"))).count(),
                        "2X", mine.stream().filter(l -> "2X".equalsIgnoreCase(str(l, "lifelines"))).count(), "PlayOn", 0, "BankIt", 0)));
    }

    private JsonObject ilp(JsonObject me, String action, JsonObject d) {
        String code = str(d, "iqlId") == null ? null : str(d, "iqlId").trim().toUpperCase(Locale.ROOT);
        JsonObject p = filter(arr(data, "participants"), new JsonObject()).stream()
                .filter(x -> str(x, "iqlId").equalsIgnoreCase(String.valueOf(code)) && !x.get("deleted").getAsBoolean()).findFirst().orElse(null);
        if (me == null) return o("msg", "User not authenticated", "data", null);
        if (p == null) return o("msg", "User is not an IQL User.", "data", null);
        if (!phone(str(p, "mobile")).equals(phone(str(me, "phone"))))
            return o("msg", "Mobile Number do not matched with ILP data!", "data", null);
        if (action.equals("ILPUser")) return o("msg", "User is an IQL User.", "data", p);
        JsonObject holder = find("IQLCode", str(p, "iqlId"));
        if (holder != null && holder != me) return o("msg", "This IQL code is linked to another user.", "data", null);
        me.addProperty("IQLCode", str(p, "iqlId"));
        for (String k : new String[]{"name", "grade", "school", "city", "gender", "dob", "state", "zone"}) me.addProperty(k, str(p, k));
        JsonObject out = userJson(me, true);
        for (String k : new String[]{"dob", "state", "zone"}) out.addProperty(k, str(me, k));
        out.add("UserId", me.get("id"));
        return o("msg", "User logged in successfully!", "data", out);
    }

    // ---------------------------------------------------------------- state helpers
    private long now() { return (System.currentTimeMillis() - startMillis) / 1000 + offset; }
    private LocalDateTime now(LocalDateTime base) { return base.plusSeconds(now()); }
    private String time(long t) { return started.plusSeconds(t).format(TF); }

    private JsonObject user(String token) {
        return token == null || token.isEmpty() ? null : find("authToken", token);
    }

    private JsonObject find(String key, String value) {
        if (value == null) return null;
        for (JsonObject u : users) {
            String v = str(u, key);
            if (v != null && (key.equals("phone") ? phone(v).equals(phone(value)) : v.equalsIgnoreCase(value))) return u;
        }
        return null;
    }

    private void newOtp(JsonObject u) {
        String code = String.format("%04d", rnd.nextInt(10000));
        otps.put(phone(str(u, "phone")), code);
        System.out.println("[gameserver] OTP for " + str(u, "phone") + ": " + code);
    }

    private JsonObject userJson(JsonObject u, boolean withToken) {
        JsonObject j = new JsonObject();
        for (String k : USER_KEYS) j.add(k, u.get(k));
        if (withToken) j.add("authToken", u.get("authToken"));
        return j;
    }

    private JsonObject userMini(JsonObject u) {
        return o("id", u.get("id"), "username", u.get("username"), "name", u.get("name"), "profilePicture", u.get("profilePicture"));
    }

    private JsonObject question(int id) { return byId("questions", id); }

    private JsonObject byId(String list, int id) {
        for (JsonElement e : arr(data, list)) if (num(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject stack(int id) { return byId("stacks", id); }

    private static long slot(JsonObject q) {
        return q == null ? 0 : Stream.of("questionTime", "analyticsTime", "optionTime", "descriptionTime").mapToLong(k -> num(q, k)).sum();
    }

    /** The stack's first quiz (by start time) that has not ended yet, or null. */
    private JsonObject currentQuiz(JsonObject stack) {
        if (stack == null) return null;
        return StreamSupport.stream(arr(stack, "quizzes").spliterator(), false).map(JsonElement::getAsJsonObject)
                .filter(q -> q.get("_end").getAsLong() > now()).min(Comparator.comparingLong(q -> q.get("_start").getAsLong())).orElse(null);
    }

    /** The game's quiz that is on now (two minutes' grace after its end) and holds that question, active stack first. */
    private JsonObject quizFor(int gameId, int questionId) {
        JsonObject game = byId("games", gameId);
        int active = game == null ? -1 : num(game, "activeStack");
        return StreamSupport.stream(arr(data, "stacks").spliterator(), false).map(JsonElement::getAsJsonObject)
                .filter(s -> num(s, "GameId") == gameId)
                .sorted(Comparator.comparing(s -> num(s, "id") != active))
                .flatMap(s -> StreamSupport.stream(arr(s, "quizzes").spliterator(), false).map(JsonElement::getAsJsonObject))
                .filter(q -> q.get("_start").getAsLong() <= now() && now() <= q.get("_end").getAsLong() + 120
                        && ints(q.get("questionIds")).contains(questionId)).findFirst().orElse(null);
    }

    private JsonObject quizJson(JsonObject q) {
        long s = q.get("_start").getAsLong(), e = q.get("_end").getAsLong(), n = now();
        return o("id", q.get("id"), "QuizNo", q.get("QuizNo"), "GameId", q.get("GameId"), "StackId", q.get("StackId"),
                "questionIds", q.get("questionIds"), "startTime", time(s), "endTime", time(e),
                "status", n < s ? "upcoming" : n < e ? "running" : "over");
    }

    private boolean same(JsonObject a, JsonObject b) {
        return num(a, "UserId") == num(b, "UserId") && num(a, "GameId") == num(b, "GameId")
                && num(a, "QuestionId") == num(b, "QuestionId") && Objects.equals(a.get("QuizId"), b.get("QuizId"));
    }

    /** Users matching `who` ranked by the summed points of the logs matching `logFilter` (ties share a rank). */
    private List<JsonObject> ranking(Predicate<JsonObject> logFilter, Predicate<JsonObject> who) {
        Map<Integer, Double> pts = new HashMap<>();
        for (JsonObject l : logs) if (logFilter.test(l)) pts.merge(num(l, "UserId"), l.get("pointsScored").getAsDouble(), Double::sum);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject u : users) {
            if (!pts.containsKey(num(u, "id")) || !who.test(u)) continue;
            rows.add(o("points", Math.round(pts.get(num(u, "id"))), "User", userMini(u)));
        }
        rows.sort(Comparator.comparingInt((JsonObject r) -> -num(r, "points")).thenComparingInt(r -> num(r.getAsJsonObject("User"), "id")));
        for (JsonObject r : rows) r.addProperty("rank", 1 + rows.stream().filter(x -> num(x, "points") > num(r, "points")).count());
        return rows;
    }

    private JsonObject userCounts() {
        List<JsonObject> counts = new ArrayList<>();
        for (JsonElement g : arr(data, "games")) {
            int id = num(g.getAsJsonObject(), "id");
            counts.add(o("GameId", id, "totalUsers", logs.stream().filter(l -> num(l, "GameId") == id).map(l -> num(l, "UserId")).distinct().count()));
        }
        return o("msg", "number of users found", "data", counts);
    }

    // ---------------------------------------------------------------- JSON helpers
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : G.toJsonTree(kv[i + 1]));
        return j;
    }

    /** The pairs, then the entries of base that they do not override. */
    static JsonObject with(JsonObject base, Object... kv) {
        JsonObject j = o(kv);
        base.entrySet().forEach(e -> { if (!j.has(e.getKey())) j.add(e.getKey(), e.getValue()); });
        return j;
    }

    static JsonArray arr(JsonObject o, String k) { return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }

    static String str(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString(); }

    static int num(JsonObject o, String k) {
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? (int) Math.round(o.get(k).getAsDouble()) : 0; }
        catch (RuntimeException e) { return 0; }
    }

    /** Ints from an array of numbers or digit strings, or from a single one. */
    static List<Integer> ints(JsonElement e) {
        List<Integer> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        for (JsonElement x : e.isJsonArray() ? e.getAsJsonArray() : G.toJsonTree(List.of(e)).getAsJsonArray())
            try { out.add(Integer.parseInt(x.getAsString().trim())); } catch (RuntimeException ignored) { }
        return out;
    }

    /** Entries of a list whose fields equal every field of the condition (deep copies). */
    static List<JsonObject> filter(JsonArray list, JsonObject cond) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject x = e.getAsJsonObject();
            if (cond.entrySet().stream().allMatch(c -> x.has(c.getKey()) && sameValue(x.get(c.getKey()), c.getValue()))) out.add(x.deepCopy());
        }
        return out;
    }

    static boolean sameValue(JsonElement a, JsonElement b) {
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) return a.getAsString().equalsIgnoreCase(b.getAsString());
        return a.equals(b);
    }

    static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /** Phone numbers are kept as digits with the 91 prefix the app adds ("91" + 10 digits). */
    static String phone(String p) {
        if (p == null) return null;
        String d = p.replaceAll("\\D", "");
        return d.length() == 10 ? "91" + d : d;
    }

    /** Blank picture URLs are stored as null: Picasso refuses an empty path. */
    static String clean(String key, String v) { return key.equals("profilePicture") && isBlank(v) ? null : v; }

    static JsonElement withImageHost(JsonElement e, String base) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/img/"))
            return new JsonPrimitive(base + e.getAsString());
        if (e.isJsonArray()) { JsonArray a = new JsonArray(); e.getAsJsonArray().forEach(x -> a.add(withImageHost(x, base))); return a; }
        if (e.isJsonObject()) { JsonObject o = new JsonObject(); e.getAsJsonObject().entrySet().forEach(x -> o.add(x.getKey(), withImageHost(x.getValue(), base))); return o; }
        return e;
    }

    /** A solid-colour PNG whose colour and size come from the name (banners wide, notices 4:3, the rest square). */
    static byte[] png(String name) {
        int w = name.startsWith("banner") ? 600 : name.startsWith("notice") ? 400 : 128, h = name.startsWith("banner") ? 250 : name.startsWith("notice") ? 300 : 128;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = (name.hashCode() & 0x7f7f7f) | 0x404040;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }
}
