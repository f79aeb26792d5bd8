package com.solmetor.stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the three REST servers the app talks to (ApiHandler's base URLs), which can't be had
 * here: the db-adapter (products, tags, groups, support requests), the auth server (accounts, tokens,
 * the JWT, job titles) and the file server (images). It answers only the calls the app makes, each
 * computed from the request and an in-memory state seeded from seed.json beside this file, on three
 * ports of 127.0.0.1. The e-mails it would send go to an outbox a test can read.
 *
 * Use: ApiServer.shared() (or start()) before ApiHandler's class is loaded; it sets the system
 * properties api.serverUrl, api.authenticationServerUrl and api.fileServerUrl to its own URLs.
 * reset() reloads the seed, confirm(email) follows an account's confirmation link, and
 * setVersions(minimum, recommended) sets what the version check compares the app's version with.
 */
public final class ApiServer {

    public static final String SEED = "stubs/services/com/solmetor/stubs/seed.json";
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final Gson SNAKE = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private static final String NO_PERMISSION = "You do not have permission to perform this action.";
    private static final String NO_PRODUCT = "No product associated with this ID";
    private static final String[] CATALOG_EXTRAS = {"coupling", "Weight", "vendor_url", "technical_info"};
    private static ApiServer shared;

    /** One e-mail the stand-in would have sent; code is what its reader needs from it (link, passcode). */
    public static final class Mail {
        public final String to, subject, body, code;

        Mail(String to, String subject, String body, String code) {
            this.to = to;
            this.subject = subject;
            this.body = body;
            this.code = code;
        }

        @Override
        public String toString() { return "To: " + to + "\nSubject: " + subject + "\n\n" + body; }
    }

    // The state. User and Support are read from JSON with snake_case keys (the seed, the sign-up, the support request).
    static final class User {
        String uuid, userName, email, password, firstName, lastName, companyName, companyAddress, companyZip, country, language,
                jobTitle, vendorKey, activation, reset;
        boolean active;
        List<String> permissions = new ArrayList<>();
    }
    static final class Session { String user, authToken; long exp; }
    static final class Product {
        String uuid, ownerUser, ownerGroup, creator, name, number, details, image, externalId, vendor, vendorName, nickname;
        JsonObject catalog;
        JsonArray optional = new JsonArray();
        boolean deleted;
        long createdAt, updatedAt;
    }
    /** A tag synced to a product; state is active, deleted (restorable) or unsynced (ended). */
    static final class Instance { String uuid, tag, product, state = "active", deletedBy, comment, event; Long deletedAt; }
    static final class TagEvent { String action, instance, tag, description, creator; JsonObject data, other; double lat, lng; long createdAt; }
    static final class DeletedEvent { String uuid, product, comment, creator; long createdAt; List<String> instances = new ArrayList<>(); }
    static final class Group {
        String uuid, name, description, companyName, postCode, city, country, owner;
        JsonArray addresses = new JsonArray();
        boolean isPrivate, active;
        long createdAt, updatedAt;
        Map<String, String> members = new LinkedHashMap<>();
        Map<String, Long> joined = new HashMap<>();
    }
    static final class Support {
        String uuid, instance, product, creator, city, phone, companyName, country, description, targetEmail;
        int status;
        long timestamp;
        List<String> images = new ArrayList<>();
    }
    static final class Image { byte[] bytes; String type; }

    /** An answer with its HTTP code: returned, or thrown for an error. */
    static final class Reply extends RuntimeException {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    interface Handler { Object handle(Call c) throws Exception; }

    /** One request: its path groups, query, headers and JSON body. */
    final class Call {
        final HttpExchange ex;
        final Matcher m;
        final byte[] raw;
        final Map<String, String> query = new HashMap<>();
        private JsonObject json;

        Call(HttpExchange ex, Matcher m, byte[] raw) throws IOException {
            this.ex = ex;
            this.m = m;
            this.raw = raw;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        String p(int i) { return m.group(i); }
        String q(String key) { return query.get(key); }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        JsonObject json() {
            if (json == null) {
                JsonElement e = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (!e.isJsonObject()) throw fail(400, null, "JSON parse error.");
                json = e.getAsJsonObject();
            }
            return json;
        }

        /** The string at key, or null when absent or null. */
        String s(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        /**
         * Checks stop at the first field that fails, so an error body names only that one field. A
         * DRF serializer, by contrast, reports every invalid field of the request together.
         */
        String req(String key) {
            String v = s(key);
            if (v == null) throw fail(400, key, "This field is required.");
            if (v.trim().isEmpty()) throw fail(400, key, "This field may not be blank.");
            return v;
        }

        JsonArray list(String key) {
            JsonElement e = json().get(key);
            if (e == null || !e.isJsonArray()) throw fail(400, key, "Expected a list of items.");
            return e.getAsJsonArray();
        }

        /** The user whose JWT is the Authorization header (db-adapter, file server, job titles). */
        User user() {
            String token = header("Authorization");
            if (token == null || token.isEmpty()) throw fail(401, null, "Authentication credentials were not provided.");
            // The JWT is accepted only if this instance issued it and its exp has not passed. It
            // is found by looking it up in jwts, and its HMAC signature is never checked again. A
            // JWT verifier instead checks the signature against the key. As a result, a
            // well-formed token is refused if it was issued before reset() or stop(), or by
            // another instance, which draws its own random secret.
            Session s = jwts.get(token);
            if (s == null || s.exp < now()) throw fail(401, null, "Error decoding signature.");
            return users.get(s.user);
        }

        /** The user whose auth token is in the Authorization header as "Token <authToken>" (auth server). */
        User tokenUser() {
            String user = authTokens.get(authToken());
            if (user == null) throw fail(401, null, "Invalid token.");
            return users.get(user);
        }

        String authToken() {
            String header = header("Authorization");
            return header != null && header.startsWith("Token ") ? header.substring(6) : "";
        }
    }

    /** Per server, the handlers by "METHOD path" regex. */
    private final Map<String, Handler> dbRoutes = new LinkedHashMap<>(), authRoutes = new LinkedHashMap<>(), fileRoutes = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private HttpServer db, auth, files;
    private ExecutorService executor;

    JsonObject seed;
    String minimum, recommended;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> authTokens = new HashMap<>();
    final Map<String, Session> jwts = new HashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final List<Instance> instances = new ArrayList<>();
    final List<TagEvent> tagEvents = new ArrayList<>();
    final Map<String, DeletedEvent> deletedEvents = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Support> supports = new LinkedHashMap<>();
    final Map<String, Image> images = new HashMap<>();
    final Map<String, String> invitations = new HashMap<>();
    final Set<String> adminRequests = new HashSet<>(), adminReports = new HashSet<>();
    final List<Mail> outbox = new ArrayList<>();

    private ApiServer() {
        random.nextBytes(secret);
        authRoutes();
        fileRoutes();
        productRoutes();
        instanceRoutes();
        groupRoutes();
        supportRoutes();
    }

    // region start, state, and what a test reads

    /** The one stand-in of this class loader, started on first use. */
    public static synchronized ApiServer shared() {
        if (shared == null) shared = start();
        return shared;
    }

    /** Starts a stand-in on three ephemeral ports and points ApiHandler's system properties at it. */
    public static ApiServer start() {
        ApiServer s = new ApiServer();
        s.reset();
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        // Started from a daemon thread, so the servers' dispatcher threads are daemons too and never hold the JVM open.
        Thread starter = new Thread(() -> {
            s.db = s.serve(s.dbRoutes);
            s.auth = s.serve(s.authRoutes);
            s.files = s.serve(s.fileRoutes);
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (s.files == null) throw new IllegalStateException("the stand-in did not start");
        System.setProperty("api.serverUrl", s.serverUrl());
        System.setProperty("api.authenticationServerUrl", s.authenticationServerUrl());
        System.setProperty("api.fileServerUrl", s.fileServerUrl());
        return s;
    }

    private HttpServer serve(Map<String, Handler> routes) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ex -> dispatch(routes, ex));
            server.setExecutor(executor);
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        for (HttpServer server : new HttpServer[]{db, auth, files}) server.stop(0);
        executor.shutdownNow();
        synchronized (ApiServer.class) {
            if (shared == this) shared = null;
        }
    }

    public String serverUrl() { return url(db); }
    public String authenticationServerUrl() { return url(auth); }
    public String fileServerUrl() { return url(files); }
    private static String url(HttpServer server) { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** Drops all state (accounts, tokens, products, tags, groups, images, mails) and loads the seed again. */
    public synchronized void reset() {
        try {
            seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("no seed at " + Paths.get(SEED).toAbsolutePath(), e);
        }
        for (Map<?, ?> m : new Map<?, ?>[]{users, authTokens, jwts, products, deletedEvents, groups, supports, images, invitations}) m.clear();
        for (Collection<?> l : new Collection<?>[]{instances, tagEvents, outbox, adminRequests, adminReports}) l.clear();
        JsonObject versions = seed.getAsJsonObject("versions");
        setVersions(str(versions, "android_minimum"), str(versions, "android_recommended"));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = SNAKE.fromJson(e, User.class);
            u.active = true;
            users.put(u.uuid, u);
        }
        for (JsonElement e : seed.getAsJsonArray("products")) {
            JsonObject o = e.getAsJsonObject();
            User owner = userByName(str(o, "owner"));
            Product p = newProduct(owner, null, str(o, "uuid"));
            if (o.has("external_id")) {
                external(p, catalogItem(str(o, "external_id"), str(o, "vendor")));
            } else {
                p.name = str(o, "name");
                p.number = str(o, "number");
                p.details = str(o, "details");
                p.optional = o.getAsJsonArray("optional_information");
            }
        }
        for (JsonElement e : seed.getAsJsonArray("instances"))
            newInstance(str(e.getAsJsonObject(), "tag_id"), products.get(str(e.getAsJsonObject(), "product")));
        // The catalog's pictures on the file server: bytes, or text (tools_united sends a picture as a base64 data URL)
        for (JsonElement e : seed.getAsJsonArray("images")) {
            JsonObject o = e.getAsJsonObject();
            Image image = new Image();
            image.type = str(o, "type");
            image.bytes = o.has("base64") ? Base64.getDecoder().decode(str(o, "base64")) : str(o, "text").getBytes(StandardCharsets.UTF_8);
            images.put(str(o, "uuid"), image);
        }
    }

    /** The versions the version check compares the app's version with. */
    public synchronized void setVersions(String minimum, String recommended) {
        this.minimum = minimum;
        this.recommended = recommended;
    }

    /** Every e-mail sent so far, oldest first. */
    public synchronized List<Mail> outbox() { return new ArrayList<>(outbox); }

    /** The last e-mail sent to this address, or null. */
    public synchronized Mail lastMail(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i).to.equalsIgnoreCase(to)) return outbox.get(i);
        return null;
    }

    /** Follows the confirmation link e-mailed to a new account; false if none is pending. */
    public synchronized boolean confirm(String email) {
        User u = userByEmail(email);
        return u != null && activate(u, u.activation);
    }

    // endregion

    // region dispatch and helpers

    private static void on(Map<String, Handler> routes, String method, String path, Handler handler) { routes.put(method + " " + path, handler); }

    private void dispatch(Map<String, Handler> routes, HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            String request = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath().substring(1);
            Object body = null;
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                Matcher m = Pattern.compile(route.getKey()).matcher(request);
                if (!m.matches()) continue;
                synchronized (this) {
                    body = route.getValue().handle(new Call(ex, m, raw));
                }
                break;
            }
            if (body == null) throw fail(404, null, "Not found.");
            if (body instanceof Image) {
                ex.getResponseHeaders().set("Content-Type", ((Image) body).type);
                send(ex, 200, ((Image) body).bytes);
                return;
            }
            reply = body instanceof Reply ? (Reply) body : new Reply(200, body);
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            reply = new Reply(500, obj("detail", e.toString()));
        }
        if (reply.body != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, reply.code, reply.body == null ? null : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
        if (bytes != null) try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A DRF-style error: {"field": ["message"]}, or {"detail": "message"} without a field. */
    static Reply fail(int code, String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        return new Reply(code, field == null ? obj("detail", message) : obj(field, messages));
    }

    static Reply reply(int code, Object body) { return new Reply(code, body); }

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    static long now() { return System.currentTimeMillis() / 1000; }
    static String newId() { return UUID.randomUUID().toString(); }
    void mail(String to, String subject, String body, String code) { outbox.add(new Mail(to, subject, body, code)); }

    String randomHex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) s.append(String.format("%02x", random.nextInt(256)));
        return s.toString();
    }

    /** A DRF list page, {count, next, previous, results}, cut at the limit the app asks for. */
    static JsonObject page(List<? extends JsonElement> items, Call c) {
        JsonArray results = new JsonArray();
        // Only limit is read. offset is ignored, next and previous are always null, and a limit
        // that is not a number throws NumberFormatException, which dispatch answers with a 500.
        // DRF's LimitOffsetPagination differs on each point: it skips offset items, links the
        // neighbouring pages, and falls back to its default limit on a bad value.
        int limit = c.q("limit") == null ? items.size() : Integer.parseInt(c.q("limit"));
        for (JsonElement e : items.subList(0, Math.min(items.size(), limit))) results.add(e);
        return obj("count", items.size(), "next", null, "previous", null, "results", results);
    }

    // endregion

    // region auth server

    User findUser(Predicate<User> test) {
        for (User u : users.values()) if (test.test(u)) return u;
        return null;
    }

    User userByName(String name) { return findUser(u -> u.userName.equals(name)); }
    User userByEmail(String email) { return findUser(u -> u.email.equalsIgnoreCase(email.trim())); }
    User userByUid(String uid) { return findUser(u -> uid(u).equals(uid)); }
    static String fullName(User u) { return u.firstName + " " + u.lastName; }

    /** The user id in reset and confirmation links: the uuid in base64url. */
    static String uid(User u) { return Base64.getUrlEncoder().withoutPadding().encodeToString(u.uuid.getBytes(StandardCharsets.UTF_8)); }

    boolean activate(User u, String token) {
        if (u.activation == null || !u.activation.equals(token)) return false;
        u.active = true;
        u.activation = null;
        Group invitedTo = groups.get(invitations.remove(u.email));
        if (invitedTo != null && groupOf(u) == null) join(invitedTo, u, "default");
        return true;
    }

    void checkJobTitle(String jobTitle) {
        if (jobTitle != null && !seed.getAsJsonObject("job_titles").getAsJsonObject("en").has(jobTitle))
            throw fail(400, "job_title", "\"" + jobTitle + "\" is not a valid choice.");
    }

    static JsonObject profile(User u) {
        return obj("first_name", u.firstName, "last_name", u.lastName, "email", u.email, "country", u.country, "language", u.language,
                "job_title", u.jobTitle);
    }

    /** header.payload.signature, base64url without padding, signed with HMAC-SHA256; kept to check it later. */
    String jwt(User u, String authToken) throws Exception {
        Session s = new Session();
        s.user = u.uuid;
        s.authToken = authToken;
        s.exp = now() + 24 * 3600;
        JsonObject grants = obj("tag_scans", obj("read", true, "write", true),
                "tags", obj("read", true, "write", u.permissions.contains("can_sync_tag")),
                "products", obj("read", true, "write", u.permissions.contains("create_product")));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString(obj("alg", "HS256", "typ", "JWT").toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(obj("uuid", u.uuid, "username", u.userName, "vendor_key", u.vendorKey, "grants", grants, "exp", s.exp)
                .toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        String token = signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        jwts.put(token, s);
        return token;
    }

    private void authRoutes() {
        on(authRoutes, "POST", "auth/users/create/", c -> {
            for (String key : new String[]{"user_name", "email", "password", "first_name", "last_name", "country"}) c.req(key);
            // The sign-up form has no company fields: the app sends them blank, which the server takes.
            for (String key : new String[]{"company_name", "company_address", "company_zip"})
                if (c.s(key) == null) throw fail(400, key, "This field is required.");
            User u = SNAKE.fromJson(c.json(), User.class);
            u.email = u.email.trim().toLowerCase(Locale.ROOT);
            JsonObject errors = new JsonObject();
            if (userByEmail(u.email) != null) errors.add("email", GSON.toJsonTree(new String[]{"user with this email already exists."}));
            if (userByName(u.userName) != null) errors.add("user_name", GSON.toJsonTree(new String[]{"user with this user name already exists."}));
            else if (strings(seed.getAsJsonArray("cas_users")).contains(u.userName))
                errors.add("user_name", GSON.toJsonTree(new String[]{"Active CAS user with this user name exists."}));
            if (errors.size() > 0) throw new Reply(400, errors);
            checkJobTitle(u.jobTitle);
            u.uuid = newId();
            u.active = false;
            u.reset = null;
            if (u.language == null) u.language = "en";
            u.vendorKey = "";
            u.permissions = strings(seed.getAsJsonArray("new_account_permissions"));
            u.activation = randomHex(16);
            users.put(u.uuid, u);
            String link = authenticationServerUrl() + "auth/users/activate/" + uid(u) + "/" + u.activation + "/";
            mail(u.email, "Confirm your account", "Hello " + u.firstName + ",\n\nconfirm your account " + u.userName
                    + " by following this link:\n" + link, link);
            return reply(201, obj("user_name", u.userName, "email", u.email));
        });
        // The link in the confirmation mail.
        on(authRoutes, "GET", "auth/users/activate/([^/]+)/([^/]+)/", c -> {
            User u = userByUid(c.p(1));
            if (u == null || !activate(u, c.p(2))) throw fail(400, "token", "Invalid token for given user.");
            return reply(204, null);
        });
        on(authRoutes, "POST", "auth/token/create/", c -> {
            User u = userByName(c.s("user_name"));
            if (u == null || !u.password.equals(c.s("password"))) throw fail(400, "non_field_errors", "Unable to login with provided credentials.");
            if (!u.active) throw fail(400, "non_field_errors", "User account is disabled.");
            String token = randomHex(20);
            authTokens.put(token, u.uuid);
            return obj("auth_token", token);
        });
        on(authRoutes, "POST", "auth/token/destroy/", c -> {
            c.tokenUser();
            String token = c.authToken();
            authTokens.remove(token);
            jwts.values().removeIf(s -> s.authToken.equals(token));
            return reply(204, null);
        });
        on(authRoutes, "GET", "auth/me/", c -> profile(c.tokenUser()));
        on(authRoutes, "PUT", "auth/me/", c -> {
            User u = c.tokenUser();
            String email = c.req("email").trim().toLowerCase(Locale.ROOT);
            User other = userByEmail(email);
            if (other != null && other != u) throw fail(400, "email", "user with this email already exists.");
            checkJobTitle(c.s("job_title"));
            u.firstName = c.req("first_name");
            u.lastName = c.req("last_name");
            u.country = c.req("country");
            u.language = c.req("language");
            u.jobTitle = c.s("job_title");
            if (!email.equals(u.email))
                mail(email, "Your e-mail address was changed", "Hello " + u.firstName + ",\n\nthe account " + u.userName
                        + " uses this address now.", null);
            u.email = email;
            return profile(u);
        });
        on(authRoutes, "GET", "titles/", c -> {
            c.user();
            JsonObject titles = seed.getAsJsonObject("job_titles");
            if (c.q("tag") == null || !titles.has(c.q("tag"))) throw fail(400, "tag", "\"" + c.q("tag") + "\" is not a supported language.");
            return titles.get(c.q("tag"));
        });
        on(authRoutes, "POST", "accounts/verify/", c -> {
            User u = userByName(c.s("user_name"));
            if (u == null || !u.password.equals(c.s("password"))) throw fail(400, "non_field_errors", "Invalid password.");
            return reply(204, null);
        });
        on(authRoutes, "GET", "accounts/token", c -> obj("token", jwt(c.tokenUser(), c.authToken())));
        on(authRoutes, "POST", "auth/api/password/reset/", c -> {
            User u = userByEmail(c.req("email"));
            if (u == null) throw fail(400, "email", "User with given email does not exist.");
            if (!u.active) throw fail(400, "email", "User account is not active.");
            // The app sends back the token with the mailed passcode appended.
            String token = randomHex(16), passcode = String.format("%06d", random.nextInt(1000000));
            u.reset = token + passcode;
            mail(u.email, "Password reset", "Hello " + u.firstName + ",\n\nthe passcode to reset the password of " + u.userName + " is "
                    + passcode.substring(0, 3) + "-" + passcode.substring(3) + ".", passcode);
            return obj("token", token, "uid", uid(u));
        });
        on(authRoutes, "POST", "auth/password/reset/confirm/", c -> {
            User u = userByUid(c.req("uid"));
            String password = c.req("new_password");
            if (u == null || u.reset == null || !u.reset.equals(c.s("token"))) throw fail(400, "token", "Invalid token for given user.");
            u.password = password;
            u.reset = null;
            return reply(204, null);
        });
    }

    // endregion

    // region file server

    String imageUrl(String uuid) { return uuid == null ? null : fileServerUrl() + "images/" + uuid + "/"; }

    static final String[] CATALOG_IMAGES = {"Image", "Image2DMetric", "Image2DImperial", "Image3D"};

    /** A catalog picture's address: the seed names the file server's pictures by their path on it. */
    String catalogImageUrl(JsonObject picture) {
        String url = str(picture, "Lo_res");
        return url != null && url.startsWith("images/") ? fileServerUrl() + url : url;
    }

    /** A catalog item as the search sends it, its pictures' addresses complete. */
    JsonObject withImageUrls(JsonObject item) {
        JsonObject out = item.deepCopy();
        for (String key : CATALOG_IMAGES)
            if (out.get(key) instanceof JsonObject) out.getAsJsonObject(key).addProperty("Lo_res", catalogImageUrl(out.getAsJsonObject(key)));
        return out;
    }

    private void fileRoutes() {
        on(fileRoutes, "POST", "upload/", c -> {
            c.user();
            String type = c.header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) throw fail(415, null, "Unsupported media type \"" + type + "\" in request.");
            // The bytes stay 1:1 as ISO-8859-1 text, split on the boundary.
            String body = new String(c.raw, StandardCharsets.ISO_8859_1), boundary = "--" + type.substring(at + 9).replace("\"", "");
            Image image = null;
            for (String part : body.split(Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0 || !part.substring(0, end).contains("name=\"thumbnail\"") || part.length() <= end + 6) continue;
                Matcher m = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(part.substring(0, end));
                image = new Image();
                image.type = m.find() ? m.group(1) : "application/octet-stream";
                image.bytes = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
            if (image == null) throw fail(400, "thumbnail", "No file was submitted.");
            String uuid = newId();
            images.put(uuid, image);
            return reply(201, obj("uuid", uuid));
        });
        on(fileRoutes, "GET", "images/([^/]+)/", c -> {
            if (!images.containsKey(c.p(1))) throw fail(404, null, "Not found.");
            return images.get(c.p(1));
        });
    }

    // endregion

    // region db-adapter: products

    JsonObject catalogItem(String id, String vendorUuid) {
        for (JsonElement e : seed.getAsJsonArray("catalog"))
            if (str(e.getAsJsonObject(), "ID").equals(id) && str(e.getAsJsonObject(), "vendor_uuid").equals(vendorUuid)) return e.getAsJsonObject();
        return null;
    }

    /**
     * A new product owned by the creator's group, or by the creator when not in a group; internal, its
     * vendor the creator's company, until external() makes it a catalog product.
     */
    Product newProduct(User creator, Group group, String uuid) {
        Product p = new Product();
        p.uuid = uuid;
        p.creator = creator.uuid;
        p.vendor = "idem";
        p.vendorName = creator.companyName;
        if (group != null) p.ownerGroup = group.uuid;
        else p.ownerUser = creator.uuid;
        p.createdAt = p.updatedAt = now();
        products.put(uuid, p);
        return p;
    }

    /** Sets an internal product's fields from a create or edit body; the number is unique per owner. */
    JsonObject editInternal(Call c, User u, Product p) {
        String name = c.req("name"), number = c.req("number"), image = c.s("image");
        for (Product o : products.values())
            if (o != p && !o.deleted && o.catalog == null && sameOwner(o, p) && number.equalsIgnoreCase(o.number))
                throw fail(400, "number", "A product with this number already exists.");
        if (image != null && image.isEmpty()) image = null;
        if (image != null && !images.containsKey(image)) throw fail(400, "image", "No image with this uuid.");
        JsonElement optional = c.json().get("optional_information");
        p.name = name;
        p.number = number;
        p.image = image;
        p.details = c.s("details");
        p.optional = optional != null && optional.isJsonArray() ? optional.getAsJsonArray().deepCopy() : new JsonArray();
        p.updatedAt = now();
        return productJson(p, u);
    }

    static void external(Product p, JsonObject item) {
        p.catalog = item;
        p.externalId = str(item, "ID");
        p.vendor = str(item, "vendor_uuid");
        p.vendorName = str(item, "Vendor");
    }

    Product product(String uuid) {
        Product p = uuid == null ? null : products.get(uuid);
        if (p == null) throw fail(404, null, "Not found.");
        return p;
    }

    Group groupOf(User u) {
        for (Group g : groups.values()) if (g.members.containsKey(u.uuid)) return g;
        return null;
    }

    boolean visible(User u, Product p) {
        Group g = p.ownerGroup == null ? null : groups.get(p.ownerGroup);
        return u.uuid.equals(p.ownerUser) || g != null && g.members.containsKey(u.uuid);
    }

    static boolean sameOwner(Product a, Product b) {
        return Objects.equals(a.ownerUser, b.ownerUser) && Objects.equals(a.ownerGroup, b.ownerGroup);
    }

    /** What a user may do with a product: everything as its owner or its group's admin, the tags as a group member. */
    List<String> permissions(User u, Product p) {
        List<String> out = new ArrayList<>();
        if (!visible(u, p)) return out;
        Group g = p.ownerGroup == null ? null : groups.get(p.ownerGroup);
        if (u.uuid.equals(p.ownerUser) || g != null && "admin".equals(g.members.get(u.uuid))) {
            out.add("edit_product");
            out.add("delete_product");
            if (u.permissions.contains("restore_product")) out.add("restore_product");
        }
        if (u.permissions.contains("can_sync_tag")) out.add("can_sync_tag");
        out.add("can_unsync_tag");
        out.add("can_scan_tag");
        out.add("location_product");
        return out;
    }

    void need(User u, Product p, String permission) {
        if (!permissions(u, p).contains(permission)) throw fail(403, null, NO_PERMISSION);
    }

    static void needSubscription(User u, String codename) {
        if (!u.permissions.contains(codename)) throw fail(403, null, NO_PERMISSION);
    }

    JsonObject ownerData(Product p) {
        if (p.ownerGroup != null) return obj("name", groups.get(p.ownerGroup).name, "type", "customer_group", "uuid", p.ownerGroup);
        return obj("name", fullName(users.get(p.ownerUser)), "type", "single_user_group", "uuid", p.ownerUser);
    }

    /** GetProductResponse, a superset of the create, edit and nickname answers. External products read the catalog. */
    JsonObject productJson(Product p, User viewer) {
        JsonObject c = p.catalog;
        int synced = 0;
        for (Instance i : instances) if (i.product.equals(p.uuid) && i.state.equals("active")) synced++;
        JsonArray general = null, scans = new JsonArray(), pictures = null;
        if (c != null) {
            // The drawings and models of a catalog product, as {Type, Value}
            pictures = new JsonArray();
            for (String key : CATALOG_IMAGES)
                if (!key.equals("Image") && c.get(key) instanceof JsonObject) pictures.add(obj("Type", key, "Value", catalogImageUrl(c.getAsJsonObject(key))));
            general = new JsonArray();
            for (String key : new String[]{"DesignationAnsi", "Grade", "Weight"})
                if (str(c, key) != null && !str(c, key).isEmpty()) general.add(obj(key, str(c, key)));
        }
        for (TagEvent e : tagEvents) if (e.action.equals("TAGSCAN") && findInstance(e.instance).product.equals(p.uuid)) scans.add(eventJson(e));
        JsonObject image = c != null && c.get("Image") instanceof JsonObject ? c.getAsJsonObject("Image") : null;
        return obj("active", !p.deleted, "created_at", p.createdAt, "creator", p.creator, "details", p.details, "image", p.image,
                "image_url", p.image != null ? imageUrl(p.image) : image == null ? null : catalogImageUrl(image),
                "name", c != null ? str(c, "Designation") : p.name, "number", c != null ? str(c, "ItemNumber") : p.number,
                "optional_information", c != null ? null : p.optional, "owner", p.ownerGroup != null ? p.ownerGroup : p.ownerUser,
                "owner_data", ownerData(p), "product_type", c != null ? str(c, "product_type") : "idem", "synced_tags", synced,
                "updated_at", p.updatedAt, "uuid", p.uuid, "vendor", p.vendor, "vendor_name", p.vendorName, "general_list", general,
                "image_list", pictures, "technical_info", c != null ? c.get("technical_info") : null, "vendor_url", str(c, "vendor_url"),
                "permissions", permissions(viewer, p), "nickname", p.nickname, "deleted", p.deleted, "external_id", p.externalId,
                "history", null, "tag_scan_history", scans);
    }

    /** Every word of the term is in one of the fields, ignoring case. */
    static boolean matches(String term, String... fields) {
        StringBuilder all = new StringBuilder();
        for (String f : fields) if (f != null) all.append(f.toLowerCase(Locale.ROOT)).append(' ');
        for (String word : term.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!all.toString().contains(word)) return false;
        return true;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d;
            try {
                d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            } catch (NumberFormatException e) {
                throw fail(400, "version", "Enter a valid version.");
            }
            if (d != 0) return d;
        }
        return 0;
    }

    private void productRoutes() {
        on(dbRoutes, "POST", "v2/version/android-version-check/", c -> {
            String version = c.req("version");
            return obj("update_recommended", compareVersions(version, recommended) < 0, "android_recommended", recommended,
                    "update_required", compareVersions(version, minimum) < 0, "android_minimum", minimum);
        });
        on(dbRoutes, "GET", "v2/permissions/", c -> {
            JsonArray list = new JsonArray();
            for (String codename : c.user().permissions) list.add(obj("codename", codename));
            return obj("subscription_permissions", list);
        });
        on(dbRoutes, "GET", "v2/products/", c -> {
            User u = c.user();
            String deleted = c.q("deleted");
            List<JsonObject> out = new ArrayList<>();
            for (Product p : products.values())
                if (visible(u, p) && (deleted == null || p.deleted == Boolean.parseBoolean(deleted))) out.add(productJson(p, u));
            return page(out, c);
        });
        // Search: the catalog's products, with the uuid of the user's own product made of one, and the user's own internal products.
        on(dbRoutes, "POST", "products/", c -> {
            User u = c.user();
            String term = c.req("SearchTerm");
            JsonArray out = new JsonArray();
            for (JsonElement e : seed.getAsJsonArray("catalog")) {
                JsonObject item = e.getAsJsonObject();
                if (!matches(term, str(item, "Designation"), str(item, "DesignationAnsi"), str(item, "ItemNumber"), str(item, "EDPNo"),
                        str(item, "Description"), str(item, "Tooltype"))) continue;
                JsonObject r = withImageUrls(item);
                for (String extra : CATALOG_EXTRAS) r.remove(extra);
                Product own = null;
                for (Product p : products.values()) if (!p.deleted && visible(u, p) && p.catalog == item) own = p;
                r.add("uuid", GSON.toJsonTree(own == null ? null : own.uuid));
                r.add("nickname", GSON.toJsonTree(own == null ? null : own.nickname));
                r.add("owner_data", own == null ? JsonNull.INSTANCE : ownerData(own));
                out.add(r);
            }
            for (Product p : products.values()) {
                if (p.catalog != null || p.deleted || !visible(u, p) || !matches(term, p.name, p.number, p.nickname, p.details)) continue;
                JsonObject image = p.image == null ? null : obj("Changed_Date", String.valueOf(p.updatedAt), "ImageType", "image",
                        "Lo_res", imageUrl(p.image), "ProductProgram", null);
                out.add(obj("Description", p.details, "Designation", p.name, "DesignationAnsi", "", "EDPNo", "", "GDGDescription", "",
                        "GlobalDiscountGroup", "", "Grade", "", "ID", p.uuid, "Image", image, "Image2DImperial", null, "Image2DMetric", null,
                        "Image3D", null, "InventoryClassCode", "", "IsPhasedOut", false, "IsSelection", false, "ItemNumber", p.number,
                        "MinSalesQty", "", "PriceBookCode", "", "Tm", null, "Tooltype", "", "Vendor", p.vendorName, "Vendor_key", p.vendor,
                        "product_type", "idem", "vendor_uuid", null, "uuid", p.uuid, "nickname", p.nickname, "owner_data", ownerData(p)));
            }
            return out;
        });
        on(dbRoutes, "POST", "v2/products/external/", c -> {
            User u = c.user();
            JsonObject item = catalogItem(c.req("external_id"), c.req("vendor"));
            if (item == null) throw fail(400, "external_id", "No catalog product with this external id and vendor.");
            Group group = groupOf(u);
            for (Product o : products.values())
                if (!o.deleted && o.catalog == item && (group != null ? group.uuid.equals(o.ownerGroup) : u.uuid.equals(o.ownerUser)))
                    throw fail(400, "non_field_errors", "A product already exist with the external id " + str(item, "ID") + ".");
            Product p = newProduct(u, group, newId());
            external(p, item);
            return reply(201, productJson(p, u));
        });
        on(dbRoutes, "PATCH", "v2/products/external/([^/]+)/", c -> {
            User u = c.user();
            Product p = product(c.p(1));
            need(u, p, "edit_product");
            String nickname = c.s("nickname") == null || c.s("nickname").trim().isEmpty() ? null : c.s("nickname").trim();
            for (Product o : products.values())
                if (nickname != null && o != p && !o.deleted && sameOwner(o, p) && nickname.equalsIgnoreCase(o.nickname))
                    throw fail(400, "nickname", "A product with this nickname already exists.");
            p.nickname = nickname;
            p.updatedAt = now();
            return productJson(p, u);
        });
        on(dbRoutes, "POST", "v2/products/internal/", c -> {
            User u = c.user();
            needSubscription(u, "create_product");
            Product p = newProduct(u, groupOf(u), newId());
            try {
                return reply(201, editInternal(c, u, p));
            } catch (RuntimeException e) {
                products.remove(p.uuid);
                throw e;
            }
        });
        on(dbRoutes, "PATCH", "v2/products/internal/([^/]+)/", c -> {
            User u = c.user();
            Product p = product(c.p(1));
            if (p.catalog != null) throw fail(404, null, "Not found.");
            if (!permissions(u, p).contains("edit_product")) throw fail(403, null, "User is not allowed to edit this product.");
            return editInternal(c, u, p);
        });
        // A deletion event lists the instances it deleted that are still deleted; it is gone once all is restored.
        on(dbRoutes, "GET", "v2/products/events/deleted/", c -> {
            User u = c.user();
            needSubscription(u, "list_products_events_deleted");
            List<JsonObject> out = new ArrayList<>();
            for (DeletedEvent e : deletedEvents.values()) {
                Product p = products.get(e.product);
                JsonArray deleted = new JsonArray();
                for (String uuid : e.instances) {
                    Instance i = findInstance(uuid);
                    if (i.state.equals("deleted") && e.uuid.equals(i.event))
                        deleted.add(obj("comment", i.comment, "deleted", true, "deleted_at", i.deletedAt, "deleted_by", i.deletedBy,
                                "product", i.product, "tag_id", i.tag, "uuid", i.uuid));
                }
                if (visible(u, p) && (p.deleted || deleted.size() > 0))
                    out.add(obj("uuid", e.uuid, "comment", e.comment, "created_at", e.createdAt, "creator_fullname", e.creator,
                            "product_data", productJson(p, u), "product_instances", deleted));
            }
            return page(out, c);
        });
        on(dbRoutes, "POST", "v2/products/events/deleted/([^/]+)/restore/", c -> {
            User u = c.user();
            DeletedEvent e = deletedEvents.get(c.p(1));
            if (e == null) throw fail(404, null, "Not found.");
            Product p = products.get(e.product);
            need(u, p, "restore_product");
            for (String uuid : e.instances) {
                Instance i = findInstance(uuid);
                if (i.state.equals("deleted") && e.uuid.equals(i.event) && lastInstance(i.tag) == i) restore(i);
            }
            p.deleted = false;
            p.updatedAt = now();
            return reply(204, null);
        });
        on(dbRoutes, "GET", "v2/products/([^/]+)/compatible/", c -> {
            User u = c.user();
            needSubscription(u, "compatibility_check");
            Product a = product(c.p(1));
            if (c.q("product") == null) throw fail(400, "product", "This field is required.");
            Product b = product(c.q("product"));
            // Two catalog products fit when the catalog gives them the same coupling; nothing is known of others.
            return obj("result", a.catalog == null || b.catalog == null ? null : str(a.catalog, "coupling").equals(str(b.catalog, "coupling")));
        });
        on(dbRoutes, "POST", "v2/products/([^/]+)/delete/", c -> {
            User u = c.user();
            Product p = product(c.p(1));
            need(u, p, "delete_product");
            if (p.deleted) throw fail(400, null, "This product is already deleted.");
            DeletedEvent e = deletedEvent(p, u, c.s("comment"));
            for (Instance i : instances) if (i.product.equals(p.uuid) && i.state.equals("active")) delete(i, u, e);
            p.deleted = true;
            p.updatedAt = now();
            return reply(204, null);
        });
        on(dbRoutes, "GET", "v2/products/([^/]+)/", c -> productJson(product(c.p(1)), c.user()));
    }

    // endregion

    // region db-adapter: product instances (tags)

    Instance newInstance(String tag, Product p) {
        Instance i = new Instance();
        i.uuid = newId();
        i.tag = tag;
        i.product = p.uuid;
        instances.add(i);
        return i;
    }

    Instance findInstance(String uuid) {
        for (Instance i : instances) if (i.uuid.equals(uuid)) return i;
        return null;
    }

    /** The latest instance of a tag. Only it can be active or be restored, so a tag has one product at a time. */
    Instance lastInstance(String tag) {
        for (int n = instances.size() - 1; n >= 0; n--) if (instances.get(n).tag.equals(tag)) return instances.get(n);
        return null;
    }

    Instance activeInstance(String tag) {
        Instance i = lastInstance(tag);
        if (i == null || !i.state.equals("active")) throw fail(404, null, NO_PRODUCT);
        return i;
    }

    JsonObject tagData(Instance i) {
        return obj("tag_id", i.tag, "uuid", i.uuid, "product_uuid", i.product, "number", products.get(i.product).number);
    }

    TagEvent tagEvent(String action, Instance i, User u, String description, Instance other) {
        TagEvent e = new TagEvent();
        e.action = action;
        e.instance = (other != null ? other : i).uuid;
        e.tag = i.tag;
        e.creator = fullName(u);
        e.description = description;
        e.data = tagData(i);
        e.other = other == null ? null : tagData(other);
        e.createdAt = now();
        tagEvents.add(e);
        return e;
    }

    static JsonObject eventJson(TagEvent e) {
        return obj("product_instance", e.instance, "action", e.action, "created_at", e.createdAt, "description", e.description,
                "location", obj("lat", e.lat, "lng", e.lng), "creator_fullname", e.creator, "product_instance_data", e.data,
                "other_product_instance_data", e.other);
    }

    DeletedEvent deletedEvent(Product p, User u, String comment) {
        DeletedEvent e = new DeletedEvent();
        e.uuid = newId();
        e.product = p.uuid;
        e.comment = comment;
        e.creator = fullName(u);
        e.createdAt = now();
        deletedEvents.put(e.uuid, e);
        return e;
    }

    void delete(Instance i, User u, DeletedEvent e) {
        i.state = "deleted";
        i.deletedAt = now();
        i.deletedBy = fullName(u);
        i.comment = e.comment;
        i.event = e.uuid;
        e.instances.add(i.uuid);
    }

    /** Restores a deleted instance, and its product with it. */
    void restore(Instance i) {
        i.state = "active";
        i.event = null;
        Product p = products.get(i.product);
        if (p.deleted) p.updatedAt = now();
        p.deleted = false;
    }

    static double number(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void instanceRoutes() {
        on(dbRoutes, "GET", "v2/product-instances/", c -> {
            User u = c.user();
            if (c.q("tag_id") == null) throw fail(400, "tag_id", "This field is required.");
            Instance i = lastInstance(c.q("tag_id"));
            if (i == null || i.state.equals("unsynced")) throw fail(404, null, NO_PRODUCT);
            JsonArray results = new JsonArray();
            results.add(obj("uuid", i.uuid, "tag_id", i.tag, "deleted", i.state.equals("deleted"), "product", i.product, "deleted_at", i.deletedAt,
                    "deleted_by", i.deletedBy, "comment", i.comment, "product_data", productJson(products.get(i.product), u)));
            return obj("count", 1, "next", null, "previous", null, "results", results);
        });
        on(dbRoutes, "POST", "v2/product-instances/history/", c -> {
            c.user();
            String tag = c.req("tag_id");
            JsonArray out = new JsonArray();
            for (TagEvent e : tagEvents) if (e.tag.equals(tag)) out.add(eventJson(e));
            return out;
        });
        on(dbRoutes, "POST", "v2/product-instances/sync/", c -> {
            User u = c.user();
            String tag = c.req("tag_id");
            Product p = product(c.req("product"));
            need(u, p, "can_sync_tag");
            if (p.deleted) throw fail(400, "product", "This product is deleted.");
            Instance last = lastInstance(tag);
            if (last != null && last.state.equals("active")) throw fail(400, "tag_id", "This tag is already synced to a product.");
            tagEvent("SYNC", newInstance(tag, p), u, null, null);
            return reply(201, obj("detail", "Tag successfully synced"));
        });
        on(dbRoutes, "POST", "v2/product-instances/re-sync/", c -> {
            User u = c.user();
            Instance old = activeInstance(c.req("tag_id"));
            Product p = product(c.req("product"));
            need(u, products.get(old.product), "can_unsync_tag");
            need(u, p, "can_sync_tag");
            if (p.deleted) throw fail(400, "product", "This product is deleted.");
            if (old.product.equals(p.uuid)) throw fail(400, "product", "The tag is already synced to this product.");
            old.state = "unsynced";
            tagEvent("RESYNC", old, u, c.s("comment"), newInstance(old.tag, p));
            return reply(201, obj("detail", "Tag successfully synced"));
        });
        on(dbRoutes, "POST", "v2/product-instances/unsync/", c -> {
            User u = c.user();
            Instance i = activeInstance(c.req("tag_id"));
            need(u, products.get(i.product), "can_unsync_tag");
            i.state = "unsynced";
            tagEvent("UNSYNC", i, u, c.s("comment"), null);
            return reply(204, null);
        });
        on(dbRoutes, "POST", "v2/product-instances/delete/", c -> {
            User u = c.user();
            Instance i = activeInstance(c.req("tag_id"));
            Product p = products.get(i.product);
            need(u, p, "delete_product");
            delete(i, u, deletedEvent(p, u, c.s("comment")));
            return reply(204, null);
        });
        on(dbRoutes, "POST", "v2/product-instances/restore/", c -> {
            User u = c.user();
            List<Instance> restoring = new ArrayList<>();
            for (String tag : strings(c.list("tag_ids"))) {
                Instance i = lastInstance(tag);
                if (i != null && i.state.equals("active")) throw fail(400, "tag_ids", "The tag " + tag + " is already synced to a product.");
                if (i == null || !i.state.equals("deleted")) throw fail(404, null, "No deleted product instance with the tag " + tag + ".");
                need(u, products.get(i.product), "restore_product");
                restoring.add(i);
            }
            for (Instance i : restoring) restore(i);
            return reply(204, null);
        });
        on(dbRoutes, "POST", "create_scan/", c -> {
            User u = c.user();
            Instance i = activeInstance(c.req("tag_id"));
            TagEvent e = tagEvent("TAGSCAN", i, u, null, null);
            e.lat = number(c.s("lat"));
            e.lng = number(c.s("lng"));
            if (c.s("time") != null) e.createdAt = (long) number(c.s("time"));
            return reply(201, obj("editable", permissions(u, products.get(i.product)).contains("edit_product"), "product_instance", i.uuid));
        });
    }

    // endregion

    // region db-adapter: customer groups

    /** The group, if the user is a member of it (and an admin, when asked). */
    Group group(String uuid, User u, boolean admin) {
        Group g = groups.get(uuid);
        if (g == null) throw fail(404, null, "Not found.");
        if (!g.members.containsKey(u.uuid) || admin && !"admin".equals(g.members.get(u.uuid))) throw fail(403, null, NO_PERMISSION);
        return g;
    }

    void join(Group g, User u, String role) {
        g.members.put(u.uuid, role);
        g.joined.put(u.uuid, now());
    }

    void leave(Group g, String user) {
        if (!g.members.containsKey(user)) throw fail(400, "users", "This user is not a member of the group.");
        g.members.remove(user);
        g.joined.remove(user);
    }

    /** The seed's role with this name or uuid. */
    JsonObject role(String nameOrUuid) {
        for (JsonElement e : seed.getAsJsonArray("roles"))
            if (nameOrUuid.equals(str(e.getAsJsonObject(), "name")) || nameOrUuid.equals(str(e.getAsJsonObject(), "uuid")))
                return e.getAsJsonObject();
        throw fail(400, "role", "\"" + nameOrUuid + "\" is not a valid role.");
    }

    JsonObject userData(User u, Group g) {
        JsonArray roles = new JsonArray();
        if (g.members.containsKey(u.uuid)) roles.add(role(g.members.get(u.uuid)));
        return obj("username", u.userName, "email", u.email, "uuid", u.uuid, "language", u.language, "is_active", u.active,
                "date_joined_group", g.joined.containsKey(u.uuid) ? String.valueOf(g.joined.get(u.uuid)) : "", "roles", roles,
                "first_name", u.firstName, "last_name", u.lastName, "permissions", u.permissions);
    }

    JsonObject groupJson(Group g) {
        JsonArray members = new JsonArray();
        for (String uuid : g.members.keySet()) members.add(userData(users.get(uuid), g));
        return obj("uuid", g.uuid, "name", g.name, "description", g.description, "company", g.companyName, "company_name", g.companyName,
                "post_code", g.postCode, "country", g.country, "created_at", String.valueOf(g.createdAt), "updated_at", String.valueOf(g.updatedAt),
                "customer_addresses", g.addresses, "private", g.isPrivate, "active", g.active, "city", g.city, "members", members,
                "owner", userData(users.get(g.owner), g));
    }

    /** A group's name is unique within its company. */
    void fill(Group g, Call c) {
        String name = c.req("name").trim(), company = c.req("company_name").trim();
        for (Group o : groups.values())
            if (o != g && o.name.equalsIgnoreCase(name) && o.companyName.equalsIgnoreCase(company))
                throw fail(400, "name", "Customer group with this name already exists.");
        JsonArray addresses = c.list("customer_addresses");
        if (addresses.size() == 0) throw fail(400, "customer_addresses", "This list may not be empty.");
        g.name = name;
        g.companyName = company;
        g.description = c.req("description");
        g.postCode = c.req("post_code");
        g.city = c.req("city");
        g.country = c.req("country");
        g.addresses = addresses.deepCopy();
        g.active = "true".equals(c.s("active"));
        g.isPrivate = "true".equals(c.s("private"));
        g.updatedAt = now();
    }

    private void groupRoutes() {
        on(dbRoutes, "GET", "v2/customer-groups/roles/", c -> {
            c.user();
            return seed.getAsJsonArray("roles");
        });
        on(dbRoutes, "POST", "v2/customer-groups/exists/", c -> {
            c.user();
            String company = c.req("company").trim(), name = c.req("name").trim();
            for (Group g : groups.values()) if (g.name.equalsIgnoreCase(name) && g.companyName.equalsIgnoreCase(company)) return obj("uuid", g.uuid);
            throw fail(404, null, "Not found.");
        });
        on(dbRoutes, "POST", "v2/customer-groups/", c -> {
            User u = c.user();
            needSubscription(u, "create_customer_group");
            if (groupOf(u) != null) throw fail(400, "non_field_errors", "User is already a member of a customer group.");
            Group g = new Group();
            fill(g, c);
            g.uuid = newId();
            g.owner = u.uuid;
            g.createdAt = now();
            join(g, u, "admin");
            groups.put(g.uuid, g);
            return reply(201, groupJson(g));
        });
        on(dbRoutes, "POST", "v2/customer-groups/report-no-admin/", c -> {
            User u = c.user();
            Group g = group(c.req("customer_group"), u, false);
            User reported = users.get(c.req("reported_admin")), proposed = users.get(c.req("new_admin"));
            if (reported == null || !"admin".equals(g.members.get(reported.uuid)))
                throw fail(400, "reported_admin", "This user is not an admin of the group.");
            if (proposed == null || !g.members.containsKey(proposed.uuid)) throw fail(400, "new_admin", "This user is not a member of the group.");
            if (!adminReports.add(g.uuid + " " + u.uuid + " " + reported.uuid))
                throw fail(400, "non_field_errors", "You have already reported missing admin " + fullName(reported) + ".");
            mail(reported.email, "Reported as missing admin of " + g.name, fullName(u) + " reported that you have left the group " + g.name
                    + " and proposed " + fullName(proposed) + " as its new admin.\n\n" + c.s("comment"), null);
            return reply(201, obj("customer_group", g.uuid, "reported_admin", reported.uuid, "new_admin", proposed.uuid));
        });
        on(dbRoutes, "POST", "v2/customer-groups/request-admin-rights/", c -> {
            User u = c.user();
            Group g = group(c.req("customer_group"), u, false);
            if ("admin".equals(g.members.get(u.uuid))) throw fail(400, "non_field_errors", "You are already an admin of this group.");
            if (!adminRequests.add(g.uuid + " " + u.uuid)) throw fail(400, "non_field_errors", "You have already requested admin rights.");
            for (Map.Entry<String, String> m : g.members.entrySet())
                if (m.getValue().equals("admin")) mail(users.get(m.getKey()).email, "Request for admin rights in " + g.name,
                        fullName(u) + " asks for admin rights in the group " + g.name + ".\n\n" + c.s("comment"), null);
            return reply(201, obj("customer_group", g.uuid, "user", u.uuid));
        });
        on(dbRoutes, "GET", "v2/customer-groups/([^/]+)/", c -> groupJson(group(c.p(1), c.user(), false)));
        on(dbRoutes, "PATCH", "v2/customer-groups/([^/]+)/", c -> {
            Group g = group(c.p(1), c.user(), true);
            fill(g, c);
            return groupJson(g);
        });
        // A confirmed user without a group joins at once; other addresses get an invitation they take up on confirming.
        on(dbRoutes, "POST", "v2/customer-groups/([^/]+)/add-user/", c -> {
            User u = c.user();
            Group g = group(c.p(1), u, true);
            JsonArray results = new JsonArray();
            for (String email : strings(c.list("emails"))) {
                email = email.trim().toLowerCase(Locale.ROOT);
                User invited = userByEmail(email);
                String error = invited != null && groupOf(invited) != null ? "User is already a member of a customer group." : null;
                if (error == null && invited != null && invited.active) {
                    join(g, invited, "default");
                    mail(email, "You joined " + g.name, fullName(u) + " added you to the group " + g.name + ".", null);
                } else if (error == null) {
                    invitations.put(email, g.uuid);
                    mail(email, "Invitation to " + g.name, fullName(u) + " invites you to the group " + g.name
                            + ". You join it once your account is confirmed.", g.uuid);
                }
                results.add(obj("email", email, "success", error == null, "errors", error));
            }
            return results;
        });
        on(dbRoutes, "POST", "v2/customer-groups/([^/]+)/leave-group/", c -> {
            User u = c.user();
            leave(group(c.p(1), u, false), u.uuid);
            return reply(204, null);
        });
        on(dbRoutes, "POST", "v2/customer-groups/([^/]+)/change-role/", c -> {
            Group g = group(c.p(1), c.user(), true);
            String user = c.req("user"), role = str(role(c.req("role")), "name");
            if (!g.members.containsKey(user)) throw fail(400, "user", "This user is not a member of the group.");
            g.members.put(user, role);
            return reply(204, null);
        });
        on(dbRoutes, "POST", "v2/customer-groups/([^/]+)/delete-user/", c -> {
            Group g = group(c.p(1), c.user(), true);
            List<String> removing = strings(c.list("users"));
            if (!g.members.keySet().containsAll(removing)) throw fail(400, "users", "This user is not a member of the group.");
            for (String user : removing) leave(g, user);
            return reply(204, null);
        });
        on(dbRoutes, "GET", "v2/users/([^/]+)/customer-groups/", c -> {
            User u = c.user();
            if (!u.uuid.equals(c.p(1))) throw fail(403, null, NO_PERMISSION);
            List<JsonObject> out = new ArrayList<>();
            for (Group g : groups.values()) if (g.members.containsKey(u.uuid)) out.add(groupJson(g));
            return page(out, c);
        });
    }

    // endregion

    // region db-adapter: support requests

    JsonObject supportJson(Support s, User viewer) {
        JsonArray urls = new JsonArray();
        for (String image : s.images) urls.add(imageUrl(image));
        User creator = users.get(s.creator);
        return obj("uuid", s.uuid, "product_instance", s.instance, "user_name", creator.userName, "country", s.country, "city", s.city,
                "phone", s.phone, "company_name", s.companyName, "description", s.description, "target_email", s.targetEmail,
                "timestamp", String.valueOf(s.timestamp), "status", s.status, "images", urls, "creator", fullName(creator),
                "product_data", productJson(products.get(s.product), viewer));
    }

    private void supportRoutes() {
        // A support request goes by mail to the address the user gives; its status is the user's own bookkeeping.
        on(dbRoutes, "POST", "v2/product-supports/", c -> {
            User u = c.user();
            needSubscription(u, "create_product_support");
            Product p = product(c.req("product"));
            Instance i = activeInstance(c.req("tag_id"));
            if (!i.product.equals(p.uuid)) throw fail(400, "tag_id", "The tag is not synced to this product.");
            if (p.catalog == null) throw fail(400, "product", "Internal products have no vendor support.");
            for (String key : new String[]{"description", "target_email", "country"}) c.req(key);
            c.list("images");
            Support s = SNAKE.fromJson(c.json(), Support.class);
            if (!images.keySet().containsAll(s.images)) throw fail(400, "images", "No image with this uuid.");
            s.uuid = newId();
            s.instance = i.uuid;
            s.creator = u.uuid;
            s.status = 10;
            s.timestamp = now();
            supports.put(s.uuid, s);
            mail(s.targetEmail, "Support request: " + str(p.catalog, "Designation") + " (" + str(p.catalog, "ItemNumber") + ")",
                    s.description + "\n\nFrom " + fullName(u) + ", " + u.email + (s.phone == null ? "" : ", " + s.phone)
                            + (s.companyName == null ? "" : ", " + s.companyName) + (s.city == null ? "" : ", " + s.city) + ", " + s.country
                            + "\nTag " + i.tag + ", " + s.images.size() + " image(s)", s.uuid);
            return reply(201, supportJson(s, u));
        });
        on(dbRoutes, "GET", "v2/product-supports/", c -> {
            User u = c.user();
            needSubscription(u, "read_product_support");
            List<JsonObject> out = new ArrayList<>();
            for (Support s : supports.values()) if (s.creator.equals(u.uuid)) out.add(supportJson(s, u));
            return page(out, c);
        });
        on(dbRoutes, "GET", "v2/products/([^/]+)/product-supports/", c -> {
            User u = c.user();
            needSubscription(u, "read_product_support");
            Product p = product(c.p(1));
            List<JsonObject> out = new ArrayList<>();
            for (Support s : supports.values()) if (s.product.equals(p.uuid) && s.creator.equals(u.uuid)) out.add(supportJson(s, u));
            return page(out, c);
        });
        on(dbRoutes, "GET", "v2/products/([^/]+)/product-supports/count/", c -> {
            User u = c.user();
            Product p = product(c.p(1));
            int count = 0;
            for (Support s : supports.values()) if (s.product.equals(p.uuid) && s.creator.equals(u.uuid)) count++;
            return obj("count", count);
        });
        on(dbRoutes, "PATCH", "v2/product-supports/([^/]+)/", c -> {
            User u = c.user();
            Support s = supports.get(c.p(1));
            if (s == null) throw fail(404, null, "Not found.");
            if (!s.creator.equals(u.uuid)) throw fail(403, null, NO_PERMISSION);
            String status = c.req("status");
            if (!status.matches("10|20|40")) throw fail(400, "status", "\"" + status + "\" is not a valid choice.");
            s.status = Integer.parseInt(status);
            return supportJson(s, u);
        });
    }

    // endregion
}
