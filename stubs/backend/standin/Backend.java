// Stand-in for the app's backend server (https://api.service.example and the identity host
// https://legacy-worker.example: HTTP, TLS, routing, sign-in, sessions, bootstrap, entitlement):
// in-memory, for tests and the start command; not part of the app.
package standin;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTPS listener on 127.0.0.1:443 (system properties standin.address and standin.port override) serving every
 * origin the app names. Requests and the static test-only calls run one at a time under the
 * class lock.
 */
public final class Backend {
  /** The OAuth client id that the native start answers and that ID tokens must name as aud. */
  public static final String CLIENT_ID = "100000000000-standin.apps.googleusercontent.com";
  static final long DAY = 86_400, WEEK = 604_800;
  static final String[] PLANS = {"basic", "standard", "business", "enterprise"};
  static final long[][] LIMITS = {{1, 100, 1}, {3, 1000, 5}, {10, 5000, 25}, {100, 5000, 500}};
  private static Backend running;
  private static long skew;
  private final HttpsServer server;
  final Workspaces stores = new Workspaces(this);
  /** id -> {id, email, name, sub}. */
  final Map<String, JSONObject> accounts = new LinkedHashMap<>();
  /** token -> {account_id, expires_at, revoked}. */
  private final Map<String, JSONObject> sessions = new HashMap<>();
  /** request_id -> {kind, challenge, nonce, expires_at, consumed, account_id}. */
  private final Map<String, JSONObject> flows = new HashMap<>();
  /** owner account id -> {revision, plan_id, trial_started_at, trial_ends_at, paid_until, cancel_at_period_end, cancellation_requested_at}. */
  private final Map<String, JSONObject> plans = new HashMap<>();

  private Backend() throws Exception {
    char[] password = "standin".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1")),
        Integer.getInteger("standin.port", 443)), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "standin-backend");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
  }

  /**
   * Starts the stand-in once per class loader and returns the running instance. Another class
   * loader (e.g. another Robolectric sandbox) that starts it takes the port over with fresh state.
   */
  public static synchronized Backend start() {
    Object live = System.getProperties().get("standin.backend.server");
    if (running != null && running.server == live) return running;
    if (live instanceof HttpServer) ((HttpServer) live).stop(0);
    try {
      running = new Backend();
    } catch (Exception error) {
      throw new IllegalStateException("Backend stand-in could not start: " + error, error);
    }
    System.getProperties().put("standin.backend.server", running.server);
    return running;
  }

  public static synchronized void stop() {
    if (running != null) running.server.stop(0);
    if (running != null) System.getProperties().remove("standin.backend.server", running.server);
    running = null;
  }

  /** The start command: serves until the process is stopped. */
  public static void main(String[] args) throws Exception {
    start();
    System.out.println("Backend stand-in listening on https://127.0.0.1:" + Integer.getInteger("standin.port", 443));
    Thread.currentThread().join();
  }

  // ---- Test-only calls -------------------------------------------------------------------

  /** Marks the owner (email or account id) paid on a plan (basic/standard/business/enterprise) for days. */
  public static synchronized void grantPaid(String account, String plan, int days) {
    if (!Arrays.asList(PLANS).contains(plan) || days < 1) throw new IllegalArgumentException("plan/days");
    JSONObject p = start().plan(running.find(account).optString("id"));
    put(put(put(p, "plan_id", plan), "paid_until", now() + days * DAY), "revision", p.optLong("revision") + 1);
  }

  /** Plays the browser on origin + "/auth/link#REQUEST_ID": approves that link for the account. */
  public static synchronized void approveLink(String browserUrl, String email, String name) {
    start().approve(browserUrl.substring(browserUrl.indexOf('#') + 1), email, name);
  }

  /** Adds (or updates) an active staff member with section rights, creating the account by email; returns its id. */
  public static synchronized String addMember(String workspaceId, String account, JSONObject permissions) {
    String id = (account.contains("@") ? start().account("", account, "") : start().find(account)).optString("id");
    running.stores.member(workspaceId, id, permissions);
    return id;
  }

  /** Moves the server clock forward, e.g. past a trial's or a session's end. */
  public static synchronized void advance(long seconds) {
    skew += Math.max(0, seconds);
  }

  // ---- HTTP ------------------------------------------------------------------------------

  private void handle(HttpExchange x) {
    int code = 200;
    Object out;
    try {
      String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
      Map<String, String> query = new HashMap<>();
      for (String pair : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2) query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
      JSONObject body = new JSONObject();
      if ("POST".equals(method)) {
        byte[] bytes = x.getRequestBody().readNBytes(1 << 20);
        if (bytes.length > 0) body = parse(new String(bytes, StandardCharsets.UTF_8));
      }
      synchronized (Backend.class) {
        out = route(x, method, path, query, body);
      }
    } catch (Fail failure) {
      code = failure.http;
      out = failure.body;
    } catch (Exception error) {
      code = 400;
      out = o("error", "bad_request", "message", String.valueOf(error.getMessage()));
    }
    try (HttpExchange exchange = x) {
      byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", out instanceof byte[]
          ? (bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg")
          : "application/json; charset=utf-8");
      exchange.getResponseHeaders().set("Cache-Control", "no-store");
      exchange.sendResponseHeaders(code, bytes.length);
      try (OutputStream stream = exchange.getResponseBody()) {
        stream.write(bytes);
      }
    } catch (IOException ignored) {
      // The client went away.
    }
  }

  private Object route(HttpExchange x, String method, String path, Map<String, String> q, JSONObject b) {
    switch (method + " " + path) {
      case "POST /v1/auth/google/start": return start("native", b);
      case "POST /v1/auth/google/exchange": return exchange(b);
      case "POST /v1/auth/link/start": return start("link", b);
      case "POST /v1/auth/link/poll": return poll(b);
      default:
    }
    String header = x.getRequestHeaders().getFirst("Authorization");
    String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    JSONObject session = sessions.get(token);
    if (session == null) throw fail(401, "unauthorized");
    if (session.optBoolean("revoked")) throw fail(401, "session_revoked");
    if (now() >= session.optLong("expires_at")) throw fail(401, "session_expired");
    JSONObject a = accounts.get(session.optString("account_id"));
    switch (method + " " + path) {
      case "POST /v1/auth/signout":
        put(session, "revoked", true);
        return o("status", "signed_out");
      case "GET /v1/bootstrap":
        return o("account", visible(a), "workspaces", stores.memberships(a.optString("id"), false),
            "deleted_workspaces", stores.memberships(a.optString("id"), true),
            "entitlement", entitlement(a.optString("id"), null));
      case "POST /v1/subscription/trial": return trial(a);
      default:
        // The other parts of the service answer their own paths; null means not theirs.
        Object answer = Invitations.route(this, a, method, path, q, b);
        if (answer == null) answer = Imports.route(this, a, method, path, q, b);
        if (answer == null) answer = Payments.route(this, a, method, path, q, b);
        return answer != null ? answer : stores.route(a, method, path, q, b);
    }
  }

  // ---- Sign-in ---------------------------------------------------------------------------

  /** Native (Google ID token) and browser-link starts; both carry the S256 challenge of a verifier. */
  private JSONObject start(String kind, JSONObject b) {
    String challenge = b.optString("challenge");
    if (!challenge.matches("[A-Za-z0-9_-]{43}")) throw fail(400, "invalid_challenge");
    String id = UUID.randomUUID().toString();
    boolean link = "link".equals(kind);
    JSONObject flow = o("kind", kind, "challenge", challenge, "nonce", random(32),
        "expires_at", now() + (link ? 600 : 300));
    flows.put(id, flow);
    return link ? o("request_id", id, "expires_at", flow.optLong("expires_at"))
        : o("request_id", id, "nonce", flow.optString("nonce"), "client_id", CLIENT_ID,
        "expires_at", flow.optLong("expires_at"));
  }

  private JSONObject flow(JSONObject b, String kind) {
    JSONObject flow = flows.get(b.optString("request_id"));
    if (flow == null || !kind.equals(flow.optString("kind"))) throw fail(404, "flow_not_found");
    if (!sha256(b.optString("verifier")).equals(flow.optString("challenge"))) throw fail(403, "verifier_mismatch");
    if (flow.optBoolean("consumed")) throw fail(410, "flow_consumed");
    if (now() >= flow.optLong("expires_at")) throw fail(410, "flow_expired");
    return flow;
  }

  /** Body {request_id, verifier, id_token}: checks the ID token's aud and nonce against the start. */
  private JSONObject exchange(JSONObject b) {
    JSONObject flow = flow(b, "native"), claims;
    try {
      String[] parts = b.optString("id_token").split("\\.");
      // The signature part only has to equal a fixed marker here, with no key checked and no iss
      // claim read. A real Google ID token carries an RS256 signature that is verified against
      // Google's published keys, and its issuer is checked.
      if (parts.length != 3 || !parts[2].equals(base64("standin".getBytes(StandardCharsets.UTF_8))))
        throw new IllegalArgumentException();
      claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    } catch (Exception error) {
      throw fail(401, "invalid_id_token");
    }
    if (!CLIENT_ID.equals(claims.optString("aud")) || !flow.optString("nonce").equals(claims.optString("nonce"))
        || claims.optLong("exp") <= now() || claims.optString("sub").isEmpty()
        || !claims.optString("email").contains("@")) throw fail(401, "invalid_id_token");
    put(flow, "consumed", true);
    return approved(account(claims.optString("sub"), claims.optString("email"), claims.optString("name")));
  }

  /** Body {request_id, verifier}: pending until the browser approved, then the one-time answer. */
  private JSONObject poll(JSONObject b) {
    JSONObject flow = flow(b, "link");
    if (!flow.has("account_id")) return o("status", "pending");
    put(flow, "consumed", true);
    return approved(accounts.get(flow.optString("account_id")));
  }

  private JSONObject approved(JSONObject account) {
    String token = random(32);
    long expires = now() + 30 * DAY;
    sessions.put(token, o("account_id", account.optString("id"), "expires_at", expires));
    return o("status", "approved", "account", visible(account), "token", token, "expires_at", expires);
  }

  private void approve(String requestId, String email, String name) {
    JSONObject flow = flows.get(requestId);
    if (flow == null || !"link".equals(flow.optString("kind")) || flow.optBoolean("consumed")
        || now() >= flow.optLong("expires_at")) throw fail(404, "flow_not_found");
    if (!email.contains("@")) throw fail(400, "invalid_email");
    put(flow, "account_id", account("", email, name).optString("id"));
  }

  /** Finds the account by Google subject or email, creating it when new. */
  JSONObject account(String sub, String email, String name) {
    for (JSONObject a : accounts.values())
      if (!sub.isEmpty() && sub.equals(a.optString("sub")) || email.equalsIgnoreCase(a.optString("email"))) {
        if (!sub.isEmpty()) put(a, "sub", sub);
        if (!name.isEmpty()) put(a, "name", name);
        return a;
      }
    JSONObject a = o("id", "acct_" + random(12), "email", email, "name", name.isEmpty() ? email : name, "sub", sub);
    accounts.put(a.optString("id"), a);
    return a;
  }

  JSONObject find(String account) {
    for (JSONObject a : accounts.values())
      if (account.equals(a.optString("id")) || account.equalsIgnoreCase(a.optString("email"))) return a;
    throw new IllegalArgumentException("Unknown account " + account);
  }

  static JSONObject visible(JSONObject a) { return o("id", a.optString("id"), "email", a.optString("email"), "name", a.optString("name")); }

  // ---- Entitlement -----------------------------------------------------------------------

  JSONObject plan(String owner) { return plans.computeIfAbsent(owner, key -> o("revision", 1)); }

  /** The owner's subscription projection; workspaceId set for a store's snapshot (staff share it). */
  JSONObject entitlement(String owner, String workspaceId) {
    JSONObject p = plan(owner);
    long t = now(), start = p.optLong("trial_started_at"), end = p.optLong("trial_ends_at"), paid = p.optLong("paid_until");
    String status = paid > t ? "active" : end > t ? "trial" : start > 0 || paid > 0 ? "expired" : "needs_trial";
    boolean active = "active".equals(status), trial = "trial".equals(status);
    String planId = active ? p.optString("plan_id") : "standard";
    long[] limits = LIMITS[Arrays.asList(PLANS).indexOf(planId)];
    JSONObject e = o("owner_account_id", owner, "status", status,
        "plan_id", active || trial ? planId : null, "revision", p.optLong("revision"),
        "verified_at", t, "offline_until", Math.min(t + WEEK, active ? paid : trial ? end : t + DAY),
        "trial_started_at", start > 0 ? start : null, "trial_ends_at", end > 0 ? end : null,
        "paid_until", paid > 0 ? paid : null, "write_allowed", active || trial, "ads_required", trial,
        "limits", o("stores", limits[0], "products_per_store", limits[1], "staff", limits[2]),
        "cancel_at_period_end", p.optBoolean("cancel_at_period_end"), "cancellation_requested_at", p.opt("cancellation_requested_at"));
    if (workspaceId != null) put(e, "workspace_id", workspaceId);
    return e;
  }

  /** POST /v1/subscription/trial: the owner's one free 30-day trial. */
  private JSONObject trial(JSONObject a) {
    String owner = a.optString("id");
    if (!"needs_trial".equals(entitlement(owner, null).optString("status"))) throw fail(409, "trial_unavailable");
    JSONObject p = plan(owner);
    put(put(put(p, "trial_started_at", now()), "trial_ends_at", now() + 30 * DAY), "revision", p.optLong("revision") + 1);
    return o("subscription", entitlement(owner, null));
  }

  // ---- Helpers ---------------------------------------------------------------------------

  static long now() { return System.currentTimeMillis() / 1000 + skew; }

  static String random(int bytes) {
    byte[] value = new byte[bytes];
    new SecureRandom().nextBytes(value);
    return base64(value);
  }

  static String base64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }

  static String sha256(String text) {
    try {
      return base64(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /** Key/value pairs; a Java null becomes JSON null. */
  static JSONObject o(Object... pairs) {
    JSONObject object = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) put(object, (String) pairs[i], pairs[i + 1]);
    return object;
  }

  static JSONObject put(JSONObject object, String key, Object value) {
    try {
      return object.put(key, value == null ? JSONObject.NULL : value);
    } catch (JSONException error) {
      throw new IllegalArgumentException(error);
    }
  }

  static JSONObject parse(String text) {
    try {
      return new JSONObject(text);
    } catch (JSONException error) {
      throw fail(400, "invalid_json");
    }
  }

  static Fail fail(int http, String code, Object... extra) {
    JSONObject body = o(extra);
    put(body, "error", code);
    put(body, "message", "Service answered " + code.replace('_', ' ') + ".");
    return new Fail(http, body);
  }

  /** An HTTP-level failure: status code plus {error, message, ...}. */
  static final class Fail extends RuntimeException {
    final int http;
    final JSONObject body;

    Fail(int http, JSONObject body) {
      super(body.optString("error"), null, false, false);
      this.http = http;
      this.body = body;
    }
  }
}
