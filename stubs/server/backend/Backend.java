// Stand-in backend (tests and local runs only): the app's API and the OSS object calls, with all
// state in memory. Operator data (clients, categories, fonts, font templates, configs, starting
// templates) comes from seed.json; everything else is made by the calls.
package backend;

import com.google.gson.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import java.util.stream.*;

final class Backend {

    // ---- HTTP plumbing shared with BackendServer ----

    static final class Req {
        final String method, path, query;
        final Map<String, String> headers;
        final byte[] body;
        final Map<String, String> params = new HashMap<>();

        Req(String method, String target, Map<String, String> headers, byte[] body) {
            int q = target.indexOf('?');
            this.method = method;
            this.path = q >= 0 ? target.substring(0, q) : target;
            this.query = q >= 0 ? target.substring(q + 1) : "";
            this.headers = headers;
            this.body = body;
        }

        /** Query string, then a form body (which wins where both carry a name). */
        void parseForm() {
            parseInto(query, params);
            String type = headers.getOrDefault("content-type", "");
            if (body.length > 0 && (type.isEmpty() || type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded"))) {
                parseInto(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        /** A parameter, or null when absent or empty. */
        String p(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String header(String name) { return headers.get(name); }

        private static void parseInto(String s, Map<String, String> into) {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) { continue; }
                int eq = pair.indexOf('=');
                String k = eq >= 0 ? pair.substring(0, eq) : pair;
                String v = eq >= 0 ? pair.substring(eq + 1) : "";
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    static final class Resp {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) { headers.put("Content-Type", contentType); }
        }

        Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Ends a call early with the response it carries. */
    private static final class Halt extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Resp resp;
        Halt(Resp resp) {
            super(null, null, false, false);
            this.resp = resp;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static Resp json(int status, Object body) {
        return new Resp(status, "application/json;charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Resp error(int status, int code, String message) {
        return json(status, map("code", code, "message", message));
    }

    private static Resp oauthError(int status, String error, String description) {
        return json(status, map("error", error, "error_description", description));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) { m.put((String) kv[i], kv[i + 1]); }
        return m;
    }

    // ---- state ----

    static final class User { String user_id, username, nickname, phone, avator_url, user_type, password, device; }

    static final class Tok { String access, refresh, userId; long accessExp, refreshExp; }

    static final class Tpl {
        String template_id, template_name, template_desc, image_url, creater_id, type, create_datetime, category_id;
        boolean open;
        int used_count;
    }

    static final class Cmt { String comment_id, template_id, creater_id, content, create_datetime; }

    static final class Fav { String id, user_id, template_id; }

    static final class Adv {
        String advice_id, user_id, content, content_image_url, mobile, create_datetime;
        long created;
        final List<Map<String, Object>> replies = new ArrayList<>();
    }

    static final class Task {
        String id, user_id, template_id;
        long created;
        int polls;
        Future<?> job;
        volatile String resultUrl, error, doneAt;
    }

    static final class Sts { String ak, secret, token; long exp; }

    record Blob(byte[] data, String type) { }

    private final String base;
    private final SecureRandom rnd = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(1000);
    private final ExecutorService jobs = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "backend-pic-task");
        t.setDaemon(true);
        return t;
    });

    private final String clientId, clientSecret, clientToken, autoReply;
    private final long tokenTtl, refreshTtl, stsTtl, replyDelayMs;
    private final Set<String> buckets = new LinkedHashSet<>();
    private final JsonObject configs;
    private final JsonArray categories, fonts, fontTemplates;
    private final User staff;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> byDevice = new HashMap<>();
    private final Map<String, User> byThird = new HashMap<>();
    private final Map<String, Tok> accessTokens = new HashMap<>();
    private final Map<String, Tok> refreshTokens = new HashMap<>();
    private final Map<String, Tpl> templates = new LinkedHashMap<>();
    private final Map<String, Cmt> comments = new LinkedHashMap<>();
    private final Map<String, Fav> favs = new LinkedHashMap<>();
    private final Map<String, Adv> advices = new LinkedHashMap<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, Sts> sts = new HashMap<>();
    private final Map<String, String[]> captchas = new LinkedHashMap<>();   // sms_id -> {rec_num, code}
    private final Map<String, String> verified = new HashMap<>();           // sms_id -> phone, after /pub/code
    private final Map<String, Blob> objects = new ConcurrentHashMap<>();   // "bucket/key"
    private final Map<String, Blob> files = new ConcurrentHashMap<>();     // name under /files/

    Backend(String base, Path seedPath) {
        this.base = base;
        JsonObject seed = readSeed(seedPath);
        JsonObject client = seed.getAsJsonObject("client");
        clientId = client.get("client_id").getAsString();
        clientSecret = client.get("client_secret").getAsString();
        clientToken = client.get("default_access_token").getAsString();
        tokenTtl = seed.get("access_token_seconds").getAsLong();
        refreshTtl = seed.get("refresh_token_seconds").getAsLong();
        stsTtl = seed.get("sts_seconds").getAsLong();
        autoReply = seed.get("auto_reply").getAsString();
        replyDelayMs = seed.get("auto_reply_after_ms").getAsLong();
        seed.getAsJsonArray("buckets").forEach(b -> buckets.add(b.getAsString()));
        configs = seed.getAsJsonObject("configs");
        categories = seed.getAsJsonArray("categories");
        fonts = seed.getAsJsonArray("fonts");
        fontTemplates = seed.getAsJsonArray("font_templates");

        JsonObject s = seed.getAsJsonObject("staff");
        staff = GSON.fromJson(s, User.class);
        staff.user_type = "staff";
        staff.avator_url = putFile("avatar-staff.png", Img.solidPng(96, 96, s.get("colour").getAsString()));
        users.put(staff.user_id, staff);

        for (JsonElement e : categories) {
            JsonObject c = e.getAsJsonObject();
            putFile("category-" + c.get("category_id").getAsString() + ".png", Img.solidPng(120, 120, c.get("colour").getAsString()));
        }
        for (JsonElement e : fontTemplates) {
            JsonObject f = e.getAsJsonObject();
            putFile("font-template-" + f.get("font_template_id").getAsString() + ".png", Img.solidPng(300, 120, f.get("colour").getAsString()));
        }
        String now = now();
        for (JsonElement e : seed.getAsJsonArray("templates")) {
            JsonObject o = e.getAsJsonObject();
            Tpl t = GSON.fromJson(o, Tpl.class);
            t.image_url = putFile("template-" + t.template_id + ".png", Img.solidPng(720, 960, o.get("colour").getAsString()));
            t.creater_id = staff.user_id;
            t.type = "system";
            t.open = true;
            t.create_datetime = now;
            templates.put(t.template_id, t);
        }
    }

    void close() { jobs.shutdownNow(); }

    /** The seed: the given path, else -Dbackend.seed, else stubs/server/seed.json under the working directory, else /seed.json on the class path. */
    private static JsonObject readSeed(Path given) {
        List<Path> candidates = new ArrayList<>();
        if (given != null) { candidates.add(given); }
        if (System.getProperty("backend.seed") != null) { candidates.add(Paths.get(System.getProperty("backend.seed"))); }
        candidates.add(Paths.get("stubs", "server", "seed.json"));
        for (Path p : candidates) {
            if (Files.isRegularFile(p)) {
                try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(r).getAsJsonObject();
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read seed " + p, e);
                }
            }
        }
        InputStream in = Backend.class.getResourceAsStream("/seed.json");
        if (in == null) { throw new IllegalStateException("seed.json not found (tried " + candidates + " and the class path)"); }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- dispatch ----

    synchronized Resp handle(Req r) {
        try {
            String hostBucket = hostBucket(r.header("host"));
            if (hostBucket != null) { return oss(r, hostBucket, pathDecode(r.path.substring(1))); }
            List<String> seg = new ArrayList<>();
            for (String s : r.path.split("/")) {
                if (!s.isEmpty()) { seg.add(pathDecode(s)); }
            }
            if (seg.isEmpty()) { return error(404, 404, "no such resource: /"); }
            if (seg.get(0).equals("files") && seg.size() >= 2) { return file(r, seg); }
            if (buckets.contains(seg.get(0))) {
                int slash = r.path.indexOf('/', 1);
                return oss(r, seg.get(0), slash < 0 ? "" : pathDecode(r.path.substring(slash + 1)));
            }
            r.parseForm();
            if (r.path.equals("/authz/oauth/token")) { return r.method.equals("POST") ? token(r) : error(405, 405, "POST only"); }
            if (r.path.equals("/user/logout")) { return r.method.equals("POST") ? logout(r) : error(405, 405, "POST only"); }
            if (r.path.equals("/pub/code")) { return r.method.equals("POST") ? checkCode(r) : error(405, 405, "POST only"); }
            if (seg.size() >= 3 && seg.get(0).equals("api") && seg.get(1).equals("v1")) {
                return api(r, seg.subList(2, seg.size()));
            }
            return error(404, 404, "no such resource: " + r.path);
        } catch (Halt h) {
            return h.resp;
        }
    }

    private Resp api(Req r, List<String> s) {
        int n = s.size();
        // e.g. "GET templates/1", "DELETE templates/4/favorites" (ids left out)
        String shape = r.method + " " + s.get(0) + "/" + n + (n > 2 ? "/" + s.get(2) : n == 2 && s.get(0).equals("sms") ? "/" + s.get(1) : "");
        String id = n > 1 ? s.get(1) : null;
        switch (shape) {
            case "GET users/1": return currentUser(r);
            case "POST users/1": return "change_by_phone".equals(r.p("type")) ? resetPassword(r) : register(r);
            case "PUT users/2": return updateUser(r, id);
            case "POST sms/2/captcha": return captcha(r);
            case "GET advices/1": return adviceList(r);
            case "POST advices/1": return adviceCreate(r);
            case "GET advices/2": return adviceDetail(r, id);
            case "GET ossStsToken/1": return stsToken(r);
            case "GET configs/1": auth(r, false); return json(200, configs);
            case "GET fonts/1": return fontList(r);
            case "GET font_templates/1": return fontTemplateList(r);
            case "GET template_categories/1": return categoryList(r);
            case "GET templates/1": return templateQuery(r);
            case "POST templates/1": return templateCreate(r);
            case "GET templates/2": return templateDetail(r, id);
            case "PUT templates/2": return templateEdit(r, id);
            case "DELETE templates/2": return templateDelete(r, id);
            case "GET templates/3/comments": return commentList(r, id);
            case "POST templates/3/comments": return commentCreate(r, id);
            case "DELETE templates/4/comments": return commentDelete(r, id, s.get(3));
            case "POST templates/3/favorites": return favoriteAdd(r, id);
            case "DELETE templates/4/favorites": return favoriteDelete(r, id, s.get(3));
            case "POST process_pic_tasks/1": return picTask(r);
            case "GET pic_tasks_status/1": return picTaskStatus(r);
            case "POST offline_process_pic_tasks/1": return syncTasks(r);
            default: return error(404, 404, "no such resource: " + r.method + " " + r.path);
        }
    }

    // ---- accounts and tokens ----

    /** A rejected token answers 200 with error invalid_token: the app checks CommonUtil.needLogin in its success handlers. */
    private static final int TOKEN_REJECTED = 200;

    /** The caller's user; null for the app-level client token when no user is needed. Rejects bad tokens with invalid_token. */
    private User auth(Req r, boolean userNeeded) {
        String t = r.p("access_token");
        String h = r.header("authorization");
        if (t == null && h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) { t = h.substring(7).trim(); }
        if (t == null) { throw new Halt(oauthError(TOKEN_REJECTED, "invalid_token", "An access token is required")); }
        if (t.equals(clientToken)) {
            if (userNeeded) {
                throw new Halt(oauthError(TOKEN_REJECTED, "invalid_token", "This call needs a user's access token, not the client token"));
            }
            return null;
        }
        Tok k = accessTokens.get(t);
        if (k == null) { throw new Halt(oauthError(TOKEN_REJECTED, "invalid_token", "Invalid access token: " + t)); }
        if (System.currentTimeMillis() > k.accessExp) {
            accessTokens.remove(t);
            throw new Halt(oauthError(TOKEN_REJECTED, "invalid_token", "Access token expired: " + t));
        }
        return users.get(k.userId);
    }

    private Resp token(Req r) {
        if (!clientId.equals(r.p("client_id")) || !clientSecret.equals(r.p("client_secret"))) {
            return oauthError(401, "invalid_client", "Bad client credentials");
        }
        String grant = String.valueOf(r.p("grant_type"));
        User u;
        if (grant.equals("password")) {
            String name = r.p("username");
            String pw = r.p("password");
            u = users.values().stream()
                    .filter(x -> x.password != null && name != null && (name.equals(x.phone) || name.equals(x.username)))
                    .findFirst().orElse(null);
            if (u == null || !u.password.equals(pw)) { return oauthError(400, "invalid_grant", "Bad credentials"); }
        } else if (grant.equals("client_credentials")) {
            String id = r.p("user_id");
            if (id == null) { return oauthError(400, "invalid_request", "user_id is required"); }
            if ("anony".equals(r.p("type"))) {
                u = byDevice.computeIfAbsent(id, d -> newUser("anony_" + d, "", null, "anony"));
                u.device = id;
            } else if ("thirdpart".equals(r.p("type")) && r.p("thirdpart_type") != null) {
                String tp = r.p("thirdpart_type");
                u = byThird.get(tp + ":" + id);
                if (u == null) {
                    u = newUser(tp + "_" + id, r.p("nickname") == null ? "" : r.p("nickname"), null, tp);
                    u.avator_url = r.p("avator_url");
                    byThird.put(tp + ":" + id, u);
                }
            } else {
                return oauthError(400, "invalid_request", "type must be anony or thirdpart (with thirdpart_type)");
            }
        } else if (grant.equals("refresh_token")) {
            Tok old = refreshTokens.remove(String.valueOf(r.p("refresh_token")));
            if (old == null || System.currentTimeMillis() > old.refreshExp) {
                return oauthError(400, "invalid_grant", "Invalid refresh token");
            }
            accessTokens.remove(old.access);
            u = users.get(old.userId);
        } else {
            return oauthError(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        Tok t = new Tok();
        t.access = randomToken();
        t.refresh = randomToken();
        t.userId = u.user_id;
        t.accessExp = System.currentTimeMillis() + tokenTtl * 1000L;
        t.refreshExp = System.currentTimeMillis() + refreshTtl * 1000L;
        accessTokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        // The user's fields sit at the top level too: the guest and refresh callers parse a bare User.
        Map<String, Object> body = map("access_token", t.access, "token_type", "bearer", "refresh_token", t.refresh,
                "expires_in", tokenTtl, "scope", "read write");
        body.putAll(userJson(u));
        body.put("extra", userJson(u));
        return json(200, body).header("Set-Cookie", "SESSION=" + t.access + "; Path=/; HttpOnly");
    }

    private Resp logout(Req r) {
        String t = r.p("access_token");
        String cookie = r.header("cookie");
        if (t == null && cookie != null) {
            Matcher m = Pattern.compile("(?:^|;\\s*)SESSION=([^;]+)").matcher(cookie);
            t = m.find() ? m.group(1) : null;
        }
        Tok k = t == null ? null : accessTokens.remove(t);
        if (k != null) { refreshTokens.remove(k.refresh); }
        return json(200, map()).header("Set-Cookie", "SESSION=; Path=/; Max-Age=0");
    }

    private User newUser(String username, String nickname, String phone, String type) {
        User u = new User();
        u.user_id = String.valueOf(ids.incrementAndGet());
        u.username = username;
        u.nickname = nickname;
        u.phone = phone;
        u.user_type = type;
        users.put(u.user_id, u);
        return u;
    }

    private User byPhone(String phone) {
        return users.values().stream().filter(x -> phone != null && phone.equals(x.phone)).findFirst().orElse(null);
    }

    private Resp register(Req r) {
        auth(r, false);
        String phone = r.p("phone");
        String pw = r.p("password");
        if (phone == null || pw == null) { return error(400, 400, "phone and password are required"); }
        if (!codeOk(r)) { return json(200, map("code", 102, "message", "验证码错误")); }
        if (byPhone(phone) != null) {
            // The register screen reads code 101 from a success body.
            return json(200, map("code", 101, "message", "该手机号已注册"));
        }
        // user_type=phone in the request names the way of registering; the account is the app's own
        // ("system"), the type the account page offers the change-password row to.
        User u = newUser(phone, r.params.getOrDefault("nickname", ""), phone, "system");
        u.password = pw;
        captchas.remove(r.p("sms_id"));
        return new Resp(200, "application/json;charset=UTF-8", new byte[0]);
    }

    private Resp resetPassword(Req r) {
        auth(r, false);
        User u = byPhone(r.p("phone"));
        if (u == null) { return error(404, 104, "该手机号未注册"); }
        if (!u.phone.equals(verified.get(r.p("sms_id")))) { return error(403, 102, "手机号未经验证码验证"); }
        if (r.p("password") == null) { return error(400, 400, "password is required"); }
        captchas.remove(r.p("sms_id"));
        verified.remove(r.p("sms_id"));
        u.password = r.p("password");
        return json(200, map());
    }

    private Resp currentUser(Req r) {
        User u = auth(r, true);
        if (!"current_user".equals(r.p("q"))) { return error(400, 400, "only q=current_user is supported"); }
        return json(200, userJson(u));
    }

    private Resp updateUser(Req r, String id) {
        User u = auth(r, true);
        if (!u.user_id.equals(id)) { return error(403, 403, "you can only change your own account"); }
        if (r.p("password") != null) {
            if (u.password != null && !u.password.equals(r.p("old_password"))) { return error(422, 422, "旧密码错误"); }
            u.password = r.p("password");
        }
        if (r.p("phone") != null && !r.p("phone").equals(u.phone)) {
            if (byPhone(r.p("phone")) != null) { return error(400, 101, "该手机号已注册"); }
            u.phone = r.p("phone");
        }
        if (r.params.containsKey("nickname")) { u.nickname = r.params.get("nickname"); }
        if (r.p("avator_url") != null) { u.avator_url = imageUrl(r.p("avator_url")); }
        return json(200, map("extra", userJson(u)));
    }

    private Resp captcha(Req r) {
        auth(r, false);
        String rec = r.p("rec_num");
        if (rec == null || rec.replaceAll("\\D", "").length() < 5) { return error(400, 400, "rec_num must be a phone number"); }
        String code = String.valueOf(100000 + rnd.nextInt(900000));
        String smsId = randomToken();
        captchas.put(smsId, new String[] {rec, code});
        System.out.println("[backend] SMS code for " + rec + " (type=" + r.params.getOrDefault("type", "") + "): " + code);
        // The code goes only by SMS; the app gets the id of the SMS to send back with the code.
        return json(200, map("sms_id", smsId, "rec_num", rec));
    }

    /** The code from the SMS sms_id for the phone it went to (the app sends rec_num as "+86" + phone). */
    private boolean codeOk(Req r) {
        String[] sent = captchas.get(r.p("sms_id"));
        return sent != null && sent[0].equals("+86" + r.p("phone")) && sent[1].equals(r.p("code"));
    }

    /** POST /pub/code: checks the code for a password reset; the SMS's id then stands for the phone in the reset. */
    private Resp checkCode(Req r) {
        auth(r, false);
        if (!codeOk(r)) { return json(200, map("code", 102, "message", "验证码错误")); }
        verified.put(r.p("sms_id"), r.p("phone"));
        return json(200, map());
    }

    /** The last code texted to rec_num, as the phone shows it; null when none. */
    synchronized String sms(String rec) {
        String code = null;
        for (String[] sent : captchas.values()) {
            if (sent[0].equals(rec)) { code = sent[1]; }
        }
        return code;
    }

    private Resp stsToken(Req r) {
        auth(r, true);
        Sts s = new Sts();
        s.ak = "STS." + randomToken().substring(0, 20);
        s.secret = randomToken();
        s.token = randomToken() + randomToken();
        s.exp = System.currentTimeMillis() + stsTtl * 1000L;
        sts.put(s.ak, s);
        String exp = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(s.exp).truncatedTo(ChronoUnit.SECONDS));
        return json(200, map("accessKeyId", s.ak, "accessKeySecret", s.secret, "securityToken", s.token, "expiration", exp));
    }

    // ---- operator data ----

    private Resp fontList(Req r) {
        auth(r, false);
        List<Object> out = new ArrayList<>();
        for (JsonElement e : fonts) {
            JsonObject f = e.getAsJsonObject();
            String id = f.get("font_id").getAsString();
            out.add(map("font_id", id, "cn_name", f.get("cn_name").getAsString(), "en_name", f.get("en_name").getAsString(),
                    "sample_text", f.get("sample_text").getAsString(), "font_url", base + "/files/fonts/" + id + ".ttf"));
        }
        return json(200, out);
    }

    private Resp fontTemplateList(Req r) {
        auth(r, false);
        List<Object> out = new ArrayList<>();
        for (JsonElement e : fontTemplates) {
            JsonObject f = e.getAsJsonObject();
            String id = f.get("font_template_id").getAsString();
            JsonArray items = f.getAsJsonArray("font_template_items").deepCopy();
            for (JsonElement i : items) {
                JsonObject item = i.getAsJsonObject();
                if (item.has("font_id") && !item.get("font_id").getAsString().isEmpty()) {
                    item.addProperty("font_url", base + "/files/fonts/" + item.get("font_id").getAsString() + ".ttf");
                }
            }
            out.add(map("font_template_id", id, "font_template_name", f.get("font_template_name").getAsString(),
                    "font_template_image_url", base + "/files/font-template-" + id + ".png", "font_template_items", items));
        }
        return json(200, out);
    }

    private JsonObject category(String id) {
        for (JsonElement e : categories) {
            if (e.getAsJsonObject().get("category_id").getAsString().equals(id)) { return e.getAsJsonObject(); }
        }
        return null;
    }

    private Resp categoryList(Req r) {
        User viewer = auth(r, false);
        int size = intParam(r, "templates_size", 10);
        List<Object> out = new ArrayList<>();
        for (JsonElement e : categories) {
            JsonObject c = e.getAsJsonObject();
            String id = c.get("category_id").getAsString();
            List<Object> list = templates.values().stream().filter(t -> id.equals(t.category_id) && t.open)
                    .limit(Math.max(0, size)).map(t -> templateJson(t, viewer)).collect(Collectors.toList());
            out.add(map("category_id", id, "category_name", c.get("category_name").getAsString(),
                    "category_icon_url", base + "/files/category-" + id + ".png", "templates", list));
        }
        return json(200, out);
    }

    // ---- templates, comments, favourites ----

    private boolean visible(Tpl t, User viewer) {
        return t.open || (viewer != null && viewer.user_id.equals(t.creater_id));
    }

    private Tpl visibleTemplate(String id, User viewer) {
        Tpl t = templates.get(id);
        if (t == null || !visible(t, viewer)) { throw new Halt(error(404, 404, "no such template: " + id)); }
        return t;
    }

    private Fav favOf(User u, String templateId) {
        return u == null ? null : favs.values().stream()
                .filter(f -> f.user_id.equals(u.user_id) && f.template_id.equals(templateId)).findFirst().orElse(null);
    }

    private Map<String, Object> templateJson(Tpl t, User viewer) {
        User c = users.get(t.creater_id);
        Fav f = favOf(viewer, t.template_id);
        return map("template_id", t.template_id, "template_name", t.template_name, "template_desc", t.template_desc,
                "image_url", t.image_url, "thumbnail_url", t.image_url, "creater_id", t.creater_id,
                "creater_name", c == null ? null : c.username, "creater_nickname", c == null ? null : c.nickname,
                "creater_avator_url", c == null ? null : c.avator_url, "used_count", t.used_count,
                "create_datetime", t.create_datetime, "favorite_id", f == null ? null : f.id, "open", t.open,
                "type", t.type, "category_id", t.category_id);
    }

    private User resolveUser(String idOrDevice) {
        User u = users.get(idOrDevice);
        return u != null ? u : byDevice.get(idOrDevice);
    }

    private List<Tpl> usedBy(User u) {
        List<Task> mine = tasks.values().stream().filter(k -> k.user_id.equals(u.user_id)).collect(Collectors.toList());
        Collections.reverse(mine);
        Set<String> seen = new LinkedHashSet<>();
        mine.forEach(k -> seen.add(k.template_id));
        return seen.stream().map(templates::get).filter(t -> t != null).collect(Collectors.toList());
    }

    private Resp templateQuery(Req r) {
        User viewer = auth(r, false);
        String q = r.params.getOrDefault("q", "");
        User subject = r.p("user_id") != null ? resolveUser(r.p("user_id")) : viewer;
        List<Tpl> all = new ArrayList<>(templates.values());
        List<Tpl> list;
        if (category(q) != null) {
            list = all.stream().filter(t -> q.equals(t.category_id) && t.open).collect(Collectors.toList());
        } else if (q.equals("creater")) {
            Collections.reverse(all);
            list = subject == null ? new ArrayList<>() : all.stream()
                    .filter(t -> subject.user_id.equals(t.creater_id) && visible(t, viewer)).collect(Collectors.toList());
        } else if (q.equals("recently_used")) {
            list = subject == null ? new ArrayList<>() : usedBy(subject).stream().filter(t -> visible(t, viewer)).collect(Collectors.toList());
        } else if (q.equals("favorite") || q.equals("favorites")) {
            List<Fav> fl = new ArrayList<>(favs.values());
            Collections.reverse(fl);
            list = subject == null ? new ArrayList<>() : fl.stream().filter(f -> f.user_id.equals(subject.user_id))
                    .map(f -> templates.get(f.template_id)).filter(t -> t != null && visible(t, viewer)).collect(Collectors.toList());
        } else if (q.equals("home_defined")) {
            List<Tpl> own = new ArrayList<>();
            if (subject != null) {
                own = all.stream().filter(t -> subject.user_id.equals(t.creater_id) && visible(t, viewer)).collect(Collectors.toList());
                Collections.reverse(own);
            }
            list = Stream.concat(own.stream(), all.stream().filter(t -> t.open)).distinct().collect(Collectors.toList());
        } else if (q.equals("popular")) {
            list = all.stream().filter(t -> t.open).sorted(Comparator.comparingInt((Tpl t) -> t.used_count).reversed())
                    .collect(Collectors.toList());
        } else if (q.isEmpty() || q.equals("all") || q.equals("recommend")) {
            list = all.stream().filter(t -> t.open).collect(Collectors.toList());
        } else {
            return error(400, 400, "unknown q: " + q);
        }
        String ex = r.p("ex_template_id");
        list.removeIf(t -> t.template_id.equals(ex));
        return listResp(page(list, r).stream().map(t -> templateJson(t, viewer)).collect(Collectors.toList()), list.size());
    }

    private Resp templateDetail(Req r, String id) {
        User viewer = auth(r, false);
        return json(200, templateJson(visibleTemplate(id, viewer), viewer));
    }

    private Resp templateCreate(Req r) {
        User u = auth(r, true);
        if (r.p("creater") != null && !r.p("creater").equals(u.user_id)) { return error(403, 403, "creater must be the caller"); }
        if (r.p("template_name") == null || r.p("image_url") == null) {
            return error(400, 400, "template_name and image_url are required");
        }
        Tpl t = new Tpl();
        t.template_id = String.valueOf(ids.incrementAndGet());
        t.template_name = r.p("template_name");
        t.template_desc = r.params.getOrDefault("template_desc", "");
        t.image_url = imageUrl(r.p("image_url"));
        t.open = "1".equals(r.p("is_open")) || "true".equalsIgnoreCase(r.p("is_open"));
        t.creater_id = u.user_id;
        t.type = "user";
        t.create_datetime = now();
        templates.put(t.template_id, t);
        return json(201, templateJson(t, u)).header("Location", t.template_id);
    }

    private Tpl ownTemplate(String id, User u) {
        Tpl t = templates.get(id);
        if (t == null) { throw new Halt(error(404, 404, "no such template: " + id)); }
        if (!u.user_id.equals(t.creater_id)) { throw new Halt(error(403, 403, "only the template's creater may change it")); }
        return t;
    }

    private Resp templateEdit(Req r, String id) {
        User u = auth(r, true);
        Tpl t = ownTemplate(id, u);
        if (r.p("template_name") != null) { t.template_name = r.p("template_name"); }
        if (r.params.containsKey("template_desc")) { t.template_desc = r.params.get("template_desc"); }
        if (r.p("open") != null) { t.open = "true".equalsIgnoreCase(r.p("open")) || "1".equals(r.p("open")); }
        return json(200, templateJson(t, u));
    }

    private Resp templateDelete(Req r, String id) {
        User u = auth(r, true);
        ownTemplate(id, u);
        templates.remove(id);
        favs.values().removeIf(f -> f.template_id.equals(id));
        comments.values().removeIf(c -> c.template_id.equals(id));
        return json(200, map());
    }

    private Map<String, Object> commentJson(Cmt c) {
        User u = users.get(c.creater_id);
        return map("comment_id", c.comment_id, "creater_id", c.creater_id, "creater_name", u == null ? null : u.username,
                "creater_nickname", u == null ? null : u.nickname, "creater_avator_url", u == null ? null : u.avator_url,
                "content", c.content, "create_datetime", c.create_datetime);
    }

    private Resp commentList(Req r, String templateId) {
        User viewer = auth(r, false);
        visibleTemplate(templateId, viewer);
        List<Cmt> list = comments.values().stream().filter(c -> c.template_id.equals(templateId)).collect(Collectors.toList());
        return listResp(page(list, r).stream().map(this::commentJson).collect(Collectors.toList()), list.size());
    }

    private Resp commentCreate(Req r, String templateId) {
        User u = auth(r, true);
        visibleTemplate(templateId, u);
        if (r.p("creater") != null && !r.p("creater").equals(u.user_id)) { return error(403, 403, "creater must be the caller"); }
        if (r.p("content") == null) { return error(400, 400, "content is required"); }
        Cmt c = new Cmt();
        c.comment_id = String.valueOf(ids.incrementAndGet());
        c.template_id = templateId;
        c.creater_id = u.user_id;
        c.content = r.p("content");
        c.create_datetime = now();
        comments.put(c.comment_id, c);
        return json(201, commentJson(c)).header("Location", c.comment_id);
    }

    private Resp commentDelete(Req r, String templateId, String commentId) {
        User u = auth(r, true);
        Cmt c = comments.get(commentId);
        Tpl t = templates.get(templateId);
        if (c == null || t == null || !c.template_id.equals(templateId)) {
            return error(404, 404, "no such comment: " + commentId);
        }
        if (!u.user_id.equals(c.creater_id) && !u.user_id.equals(t.creater_id)) { return error(403, 403, "not your comment"); }
        comments.remove(commentId);
        return json(200, map());
    }

    private Resp favoriteAdd(Req r, String templateId) {
        User u = auth(r, true);
        visibleTemplate(templateId, u);
        if (r.p("user_id") != null && !r.p("user_id").equals(u.user_id)) { return error(403, 403, "user_id must be the caller"); }
        Fav f = favOf(u, templateId);
        if (f != null) { return json(200, map()).header("Location", f.id); }
        f = new Fav();
        f.id = String.valueOf(ids.incrementAndGet());
        f.user_id = u.user_id;
        f.template_id = templateId;
        favs.put(f.id, f);
        return json(201, map()).header("Location", f.id);
    }

    private Resp favoriteDelete(Req r, String templateId, String favId) {
        User u = auth(r, true);
        Fav f = favs.get(favId);
        if (f == null || !f.template_id.equals(templateId)) { return error(404, 404, "no such favorite: " + favId); }
        if (!f.user_id.equals(u.user_id)) { return error(403, 403, "not your favorite"); }
        favs.remove(favId);
        return json(200, map());
    }

    // ---- feedback ----

    private Map<String, Object> adviceJson(Adv a, boolean withReplies) {
        if (a.replies.isEmpty() && System.currentTimeMillis() >= a.created + replyDelayMs) {
            // The staff answer every new thread once, a moment after it is opened.
            a.replies.add(map("response", autoReply, "response_by_id", staff.user_id, "response_by_name", staff.username,
                    "response_by_nickname", staff.nickname, "response_by_avator_url", staff.avator_url,
                    "response_datetime", now(), "type", 0));
        }
        User u = users.get(a.user_id);
        Map<String, Object> m = map("advice_id", a.advice_id, "user_id", a.user_id, "user_name", u == null ? null : u.username,
                "content", a.content, "content_image_url", a.content_image_url, "mobile", a.mobile,
                "create_datetime", a.create_datetime);
        if (!a.replies.isEmpty()) {
            Map<String, Object> last = a.replies.get(a.replies.size() - 1);
            for (String k : new String[] {"response", "response_by_id", "response_by_name", "response_by_nickname",
                    "response_by_avator_url", "response_datetime", "response_image_url"}) {
                m.put("recent_" + k, last.get(k));
            }
        }
        if (withReplies) { m.put("response_list", a.replies); }
        return m;
    }

    private Resp adviceCreate(Req r) {
        User u = auth(r, true);
        if (r.p("user_id") != null && !r.p("user_id").equals(u.user_id)) { return error(403, 403, "user_id must be the caller"); }
        if (r.p("content") == null && r.p("content_image_url") == null) {
            return error(400, 400, "content or content_image_url is required");
        }
        Adv a = new Adv();
        a.advice_id = String.valueOf(ids.incrementAndGet());
        a.user_id = u.user_id;
        a.content = r.params.getOrDefault("content", "");
        a.content_image_url = r.p("content_image_url") == null ? null : imageUrl(r.p("content_image_url"));
        a.mobile = r.p("mobile");
        a.created = System.currentTimeMillis();
        a.create_datetime = now();
        advices.put(a.advice_id, a);
        return json(201, adviceJson(a, false)).header("Location", a.advice_id);
    }

    private Resp adviceList(Req r) {
        User u = auth(r, true);
        if (!"current_user".equals(r.p("q"))) { return error(400, 400, "only q=current_user is supported"); }
        List<Adv> list = advices.values().stream().filter(a -> a.user_id.equals(u.user_id)).collect(Collectors.toList());
        Collections.reverse(list);
        return listResp(page(list, r).stream().map(a -> adviceJson(a, false)).collect(Collectors.toList()), list.size());
    }

    private Resp adviceDetail(Req r, String id) {
        User u = auth(r, true);
        Adv a = advices.get(id);
        if (a == null || !a.user_id.equals(u.user_id)) { return error(404, 404, "no such advice: " + id); }
        return json(200, adviceJson(a, true));
    }

    // ---- pic tasks ----

    private Resp picTask(Req r) {
        User u = auth(r, true);
        Tpl t = visibleTemplate(String.valueOf(r.p("template_id")), u);
        String key = r.p("image_url");
        if (key == null) { return error(400, 400, "image_url is required"); }
        Task k = new Task();
        k.id = String.valueOf(ids.incrementAndGet());
        k.user_id = u.user_id;
        k.template_id = t.template_id;
        k.created = System.currentTimeMillis();
        t.used_count++;
        tasks.put(k.id, k);
        Blob photo = blob(key);
        Blob frame = blob(t.image_url);
        k.job = jobs.submit(() -> {
            try {
                if (photo == null) { throw new IOException("image_url names no uploaded object: " + key); }
                byte[] out = Img.blend(photo.data(), frame == null ? null : frame.data());
                k.resultUrl = putFile("result-" + k.id + ".jpg", out);
            } catch (IOException | RuntimeException e) {
                k.error = e.getMessage();
            }
            k.doneAt = now();
        });
        return json(201, map("task_id", k.id, "template_id", k.template_id)).header("Location", k.id);
    }

    private Resp picTaskStatus(Req r) {
        User u = auth(r, true);
        Task k = tasks.get(String.valueOf(r.p("task_id")));
        if (k == null || !k.user_id.equals(u.user_id)) { return error(404, 404, "no such task: " + r.p("task_id")); }
        k.polls++;
        long age = System.currentTimeMillis() - k.created;
        // Each poll moves at least one step (waiting, working, done); time alone gets there within a second.
        int stage = Math.max(k.polls - 1, age < 400 ? 0 : age < 900 ? 1 : 2);
        Map<String, Object> extras = map("task_id", k.id, "template_id", k.template_id);
        String type;
        if (stage == 0) {
            type = "process_pic_task_waiting";
        } else if (stage == 1) {
            type = "process_pic_task_working";
        } else {
            try {
                k.job.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                k.error = k.error == null ? "processing did not finish: " + e : k.error;
            }
            if (k.error == null) {
                type = "process_pic_task_succeed";
                extras.put("image_url", k.resultUrl);
                extras.put("success_datetime", k.doneAt);
                extras.put("code", "0");
            } else {
                type = "process_pic_failed";
                extras.put("description", k.error);
                extras.put("code", "500");
            }
        }
        return json(200, map("title", type, "content_type", type, "extras", extras));
    }

    private Resp syncTasks(Req r) {
        User u = auth(r, true);
        User anon = r.p("anony_user_id") == null ? null : byDevice.get(r.p("anony_user_id"));
        int moved = 0;
        if (anon != null && anon != u) {
            for (Task k : tasks.values()) {
                if (k.user_id.equals(anon.user_id)) {
                    k.user_id = u.user_id;
                    moved++;
                }
            }
        }
        return json(200, map("moved", moved));
    }

    // ---- OSS objects and served files ----

    private String hostBucket(String host) {
        if (host == null) { return null; }
        String h = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
        int dot = h.indexOf('.');
        return dot > 0 && buckets.contains(h.substring(0, dot)) ? h.substring(0, dot) : null;
    }

    private Resp oss(Req r, String bucket, String key) {
        String id = randomToken().substring(0, 24).toUpperCase(Locale.ROOT);
        // An empty key answers 400 InvalidObjectName here. In real OSS, a GET on a bucket's root
        // lists the objects in that bucket instead.
        if (key.isEmpty()) { return ossError(400, "InvalidObjectName", "An object key is required", id); }
        if (r.method.equals("GET") || r.method.equals("HEAD")) {
            Blob b = objects.get(bucket + "/" + key);
            if (b == null) { return ossError(404, "NoSuchKey", "The specified key does not exist.", id); }
            // GET and HEAD send back only Content-Type, ETag and x-oss-request-id here. Real OSS
            // also sends headers such as Last-Modified and x-oss-object-type with an object.
            return new Resp(200, b.type(), b.data()).header("ETag", "\"" + Img.md5Hex(b.data()) + "\"").header("x-oss-request-id", id);
        }
        // Real OSS also serves DELETE, POST and other object requests. Here every method except
        // PUT, GET and HEAD answers 405 MethodNotAllowed.
        if (!r.method.equals("PUT")) { return ossError(405, "MethodNotAllowed", "Only PUT and GET are served", id); }
        // The SDK signs with the STS credentials this server issued: the key id and token must match one.
        String auth = r.header("authorization");
        String ak = null;
        if (auth != null && auth.startsWith("OSS ") && auth.indexOf(':') > 4) {
            ak = auth.substring(4, auth.indexOf(':')).trim();
        } else if (auth != null) {
            Matcher m = Pattern.compile("Credential=([^/,\\s]+)").matcher(auth);
            ak = m.find() ? m.group(1) : null;
        }
        // The request signature is never recomputed here, and the issued accessKeySecret goes
        // unused. Only the key id, its expiry and the security token are matched. Real OSS
        // recomputes the signature from the secret and rejects a mismatch with
        // SignatureDoesNotMatch.
        Sts s = ak == null ? null : sts.get(ak);
        if (s == null) {
            return ossError(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.", id);
        }
        if (System.currentTimeMillis() > s.exp) {
            return ossError(403, "SecurityTokenExpired", "The security token you provided has expired.", id);
        }
        if (!s.token.equals(r.header("x-oss-security-token"))) {
            return ossError(403, "InvalidSecurityToken", "The security token you provided is invalid.", id);
        }
        String type = r.headers.getOrDefault("content-type", "application/octet-stream");
        objects.put(bucket + "/" + key, new Blob(r.body, type));
        return new Resp(200, null, new byte[0]).header("ETag", "\"" + Img.md5Hex(r.body) + "\"")
                .header("x-oss-request-id", id).header("Content-MD5", Img.md5Base64(r.body))
                .header("x-oss-hash-crc64ecma", Img.crc64(r.body));
    }

    private static Resp ossError(int status, String code, String message, String requestId) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n";
        return new Resp(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8)).header("x-oss-request-id", requestId);
    }

    private Resp file(Req r, List<String> seg) {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) { return error(405, 405, "GET only"); }
        if (seg.size() == 3 && seg.get(1).equals("fonts") && seg.get(2).endsWith(".ttf")) {
            Path p = fontFile(seg.get(2).substring(0, seg.get(2).length() - 4));
            try {
                return p == null ? error(404, 404, "no font file on this machine") : new Resp(200, "font/ttf", Files.readAllBytes(p));
            } catch (IOException e) {
                return error(404, 404, "cannot read " + p);
            }
        }
        Blob b = seg.size() == 2 ? files.get(seg.get(1)) : null;
        return b == null ? error(404, 404, "no such file: " + r.path) : new Resp(200, b.type(), b.data());
    }

    /** The seed's file for a font, else any TrueType font found on this machine. */
    private Path fontFile(String fontId) {
        for (JsonElement e : fonts) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("font_id").getAsString().equals(fontId)) {
                Path p = Paths.get(f.get("file").getAsString());
                if (Files.isReadable(p)) { return p; }
                for (Path dir : new Path[] {Paths.get(System.getProperty("java.home"), "lib", "fonts"), Paths.get("/usr/share/fonts")}) {
                    if (Files.isDirectory(dir)) {
                        try (Stream<Path> s = Files.walk(dir)) {
                            Path any = s.filter(x -> x.toString().endsWith(".ttf")).sorted().findFirst().orElse(null);
                            if (any != null) { return any; }
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        return null;
    }

    private String putFile(String name, byte[] data) {
        files.put(name, new Blob(data, name.endsWith(".png") ? "image/png" : "image/jpeg"));
        return base + "/files/" + name;
    }

    /**
     * Where something the app sends back lives here: "bucket/key" for an uploaded object, "files/name" for a
     * served file, or null. Takes a bare object key, an OSS URL (http://bucket.oss-....aliyuncs.com/key) or a URL
     * of this server.
     */
    private String locate(String v) {
        String key = v;
        if (v.startsWith("http://") || v.startsWith("https://")) {
            URI u;
            try {
                u = URI.create(v);
            } catch (IllegalArgumentException e) {
                return null;
            }
            String path = u.getRawPath() == null || u.getRawPath().length() < 2 ? "" : pathDecode(u.getRawPath().substring(1));
            String hb = hostBucket(u.getHost());
            if (hb != null) { return objects.containsKey(hb + "/" + path) ? hb + "/" + path : null; }
            if (!v.startsWith(base + "/")) { return null; }
            key = path;
        }
        key = key.startsWith("/") ? key.substring(1) : key;
        if (objects.containsKey(key) || (key.startsWith("files/") && files.containsKey(key.substring(6)))) { return key; }
        // A bare key: the latest upload with that key, in any bucket.
        String found = null;
        for (String k : objects.keySet()) {
            int slash = k.indexOf('/');
            if (k.substring(slash + 1).equals(key)) { found = k; }
        }
        return found;
    }

    private Blob blob(String v) {
        String loc = locate(v);
        if (loc == null) { return null; }
        return loc.startsWith("files/") && !objects.containsKey(loc) ? files.get(loc.substring(6)) : objects.get(loc);
    }

    /** A URL this server serves for what the app sent; an outside URL (a third-party avatar) stays as it is. */
    private String imageUrl(String v) {
        String loc = locate(v);
        if (loc != null) {
            StringBuilder sb = new StringBuilder(base);
            for (String s : loc.split("/")) {
                sb.append('/').append(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            return sb.toString();
        }
        boolean url = v.startsWith("http://") || v.startsWith("https://");
        if (url && !v.startsWith(base + "/") && hostBucket(URI.create(v).getHost()) == null) { return v; }
        throw new Halt(error(400, 400, "no uploaded object for " + v));
    }

    // ---- small helpers ----

    private Map<String, Object> userJson(User u) {
        return map("user_id", u.user_id, "username", u.username, "nickname", u.nickname, "phone", u.phone,
                "avator_url", u.avator_url, "user_type", u.user_type);
    }

    /**
     * The callers page with a 1-based offset and a limit one past the last item they want (offset 1, limit 11
     * gives items 1-10; the next page is offset 11, limit 21). A limit not above the offset counts items.
     */
    private static <T> List<T> page(List<T> all, Req r) {
        int offset = intParam(r, "offset", 1);
        int limit = intParam(r, "limit", -1);
        int from = Math.min(all.size(), Math.max(0, offset - 1));
        int to = limit < 0 ? all.size() : limit > offset ? limit - 1 : from + limit;
        return all.subList(from, Math.max(from, Math.min(all.size(), to)));
    }

    private static Resp listResp(List<?> items, int total) {
        return json(200, items).header("X-Total-Count", String.valueOf(total));
    }

    private static int intParam(Req r, String name, int dflt) {
        try {
            return r.p(name) == null ? dflt : Integer.parseInt(r.p(name).trim());
        } catch (NumberFormatException e) {
            throw new Halt(error(400, 400, name + " must be a number"));
        }
    }

    private static String pathDecode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private String randomToken() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) { sb.append(String.format(Locale.ROOT, "%02x", x)); }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
