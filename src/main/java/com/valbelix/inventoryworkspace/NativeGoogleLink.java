/*
 * Drives one native Google sign-in request through a fixed sequence. begin reserves a fresh flow
 * record in Storage and asks the Runtime to start. The started callback checks the returned fields
 * and stores them, advance opens the account chooser, selected keeps the credential, and exchanged
 * validates the approved account and replaces the flow with a session. Each callback carries the
 * generation it was issued under and is ignored once terminal or a later begin has moved that
 * number on. Parked steps only run while the screen is in the foreground, and an Approval hands
 * the finished session to a single consume call.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

public final class NativeGoogleLink {
    /**
     * elapsed feeds the deadline arithmetic, wall is divided by 1000 and compared with
     * epoch-second expiry fields, and start, choose and exchange report back later through their
     * completion callbacks.
     */
    public interface Runtime {
        long elapsed();
        long wall();

        void choose(String clientId, String nonce, Selection completion);
        void cancelChooser();
        void start(String origin, String challenge, Completion completion);
        void exchange(JSONObject session, String credential, Completion completion);
    }

    public interface Completion {
        void complete(JSONObject response, Exception error);
    }

    public interface Selection {
        void complete(String credential, Exception error);
    }

    /**
     * Every caller treats a false result as failure of the request, and replace with a null
     * session is how a stored flow is retired.
     */
    public interface Storage {
        boolean reserve(JSONObject flow) throws Exception;
        boolean replace(JSONObject expectedFlow, JSONObject session) throws Exception;
    }

    /**
     * failed is only called after changed has thrown, and it receives the message that terminal
     * left behind.
     */
    public interface Observer {
        void changed();

        default void failed(String message) {}
    }

    /**
     * Single-use proof of a completed sign-in: holds its own copy of the session, the elapsed time
     * it was issued, and whether the screen was in the foreground at that moment.
     */
    public static final class Approval {
        private final JSONObject session;
        private final long issued;
        private boolean used;
        private boolean fresh;

        private Approval(JSONObject session, boolean fresh, long issued) {
            this.session = Json.copy(session);
            this.fresh = fresh;
            this.issued = issued;
        }

        private void retire() {
            fresh = false;
        }

        /**
         * The first call marks the approval used whatever the outcome, so any later call returns
         * false. It returns true only if the approval was not retired, elapsed lies between issued
         * and issued + 10_000, and foreground equals the session's origin and account_id joined by
         * a newline; e.g. issued 5_000 and elapsed 16_000 gives a gap of 11_000 and false.
         */
        boolean consume(String foreground, long elapsed) {
            if (used) return false;
            used = true;
            expired: {
                if (!fresh || elapsed < issued || elapsed - issued > 10_000) break expired;
                String current = session.optString("origin") + "\n" + session.optString("account_id");
                if (!foreground.equals(current)) break expired;
                return true;
            }
            return false;
        }

        public JSONObject session() {
            return Json.copy(session);
        }
    }

    /**
     * STARTING waits on start, CHOOSE_READY and EXCHANGE_READY are parked until advance runs in
     * the foreground, CHOOSING and EXCHANGING wait on their callbacks, and DONE holds after a
     * successful exchange; terminal returns to IDLE.
     */
    private enum Phase {
        IDLE,
        STARTING,
        CHOOSE_READY,
        CHOOSING,
        EXCHANGE_READY,
        EXCHANGING,
        DONE
    }

    public static final class NoGoogleCredential extends Exception {
        public NoGoogleCredential() {
            super("No Google credential is available.");
        }
    }

    private final Runtime runtime;
    private final Storage storage;
    private Observer observer;
    /**
     * The record last written to storage, passed back as the expected value to replace; it is null
     * between requests.
     */
    private JSONObject flow;
    /**
     * Bumped by begin and by terminal; callbacks compare their captured value with it, so late
     * replies from an older request are dropped.
     */
    private long generation;
    /**
     * Set 300_000 past the elapsed clock at begin; validTime also requires the clock to be no
     * earlier than deadline - 300_000.
     */
    private long deadline;
    /**
     * Holds the chooser's credential only between selected and the following exchange.
     */
    private String credential = "";
    private Phase phase = Phase.IDLE;
    private Approval approval;
    /**
     * Keeps the latest Approval after takeApproval has cleared approval, so pause, cancel and
     * begin can still retire it.
     */
    private Approval lastProof;
    private String message = "";
    private boolean closed;
    private boolean foreground;

    public NativeGoogleLink(Runtime runtime, Storage storage) {
        this.runtime = runtime;
        this.storage = storage;
    }

    public boolean busy() {
        return phase != Phase.IDLE && phase != Phase.DONE;
    }

    public String message() {
        return message;
    }

    /**
     * The 32 random bytes become a URL-safe Base64 verifier of 43 characters without padding, and
     * its SHA-256 digest, encoded the same way, is the challenge sent to start. The verifier is
     * kept only in the reserved flow. The state moves to STARTING only after storage accepts the
     * reservation, and the callback captures the generation as it stands after the increment.
     */
    public void begin(String rawOrigin) {
        if (closed) throw new IllegalStateException(message.isEmpty() ? "Reopen STROL before signing in." : message);
        if (!foreground || busy()) throw new IllegalStateException("Wait for the current Google sign-in, or cancel it first.");
        String origin = Rules.endpoint(rawOrigin);
        if (origin.isEmpty()) throw new IllegalArgumentException("Google sign-in service is unavailable.");
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
        String challenge;
        try {
            challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception error) {
            throw new IllegalStateException("Secure Google sign-in is unavailable.");
        }
        JSONObject next = Json.make("origin", origin, "attempt_id", UUID.randomUUID().toString(), "verifier", verifier);
        // The earlier approval is retired and dropped before storage is touched, even if the
        // reservation then fails.
        retire(lastProof);
        approval = null;
        try {
            boolean reserved = storage.reserve(next);
            if (!reserved) throw new IllegalStateException();
        } catch (Exception error) {
            throw new IllegalStateException("Current account changed or secure sign-in storage is unavailable.");
        }
        flow = next;
        phase = Phase.STARTING;
        deadline = runtime.elapsed() + 300_000;
        message = "Opening Google account selection...";
        long current = ++generation;
        changed();
        runtime.start(origin, challenge, (response, error) -> started(current, response, error));
    }

    /**
     * With no active flow, terminal only resets the fields and reports the message; otherwise it
     * also retires the stored flow.
     */
    public void cancel() {
        retire(lastProof);
        approval = null;
        terminal("Google sign-in cancelled. Continue with Google when ready.");
    }

    /**
     * Hands the pending approval to one caller; later calls return null until another exchange
     * succeeds.
     */
    public Approval takeApproval() {
        Approval value = approval;
        approval = null;
        return value;
    }

    /**
     * Retires a flow saved by an earlier run by replacing it with null. If that fails, the link
     * closes and begin refuses to run, showing this message.
     */
    public void restore(JSONObject saved) {
        if (saved == null) return;
        try {
            boolean replaced = storage.replace(saved, null);
            if (!replaced) throw new IllegalStateException();
            message = "Previous Google sign-in did not finish. Continue with Google to start again.";
        } catch (Exception error) {
            message = "Previous sign-in could not be retired. Reopen the app before signing in.";
            closed = true;
        }
    }

    /**
     * Callbacks that arrive while paused still update the phase, but CHOOSE_READY and
     * EXCHANGE_READY stay parked until resume calls advance.
     */
    public void pause() {
        foreground = false;
        retire(lastProof);
        observer = null;
    }

    public void resume(Observer next) {
        if (closed) return;
        foreground = true;
        observer = next;
        advance();
        changed();
    }

    /**
     * pause drops the observer first, so the message set by cancel is not delivered to the screen.
     */
    public void close() {
        pause();
        cancel();
        closed = true;
    }

    /**
     * If the observer throws, it is detached before terminal runs, so the nested changed call
     * returns at once. The link then closes and reports the final message through failed on the
     * same observer instance.
     */
    private void changed() {
        Observer current = observer;
        if (current == null) return;
        try {
            current.changed();
        } catch (RuntimeException error) {
            observer = null;
            retire(lastProof);
            approval = null;
            terminal("Google sign-in screen could not update. Reopen STROL before signing in. [GU3]");
            closed = true;
            current.failed(message);
        }
    }

    private void retire(Approval value) {
        if (value != null) value.retire();
    }

    /**
     * Acts only on the two parked phases, and both recheck the time window first. CHOOSE_READY
     * opens the chooser with the stored client_id and nonce. EXCHANGE_READY sends a copy of the
     * flow together with the credential.
     */
    private void advance() {
        if (!foreground || closed) return;
        if ((phase == Phase.CHOOSE_READY || phase == Phase.EXCHANGE_READY) && !validTime()) {
            terminal("Google sign-in expired. Continue with Google to start again.");
            return;
        }
        if (phase == Phase.CHOOSE_READY) {
            phase = Phase.CHOOSING;
            long current = generation;
            try {
                runtime.choose(flow.optString("client_id"), flow.optString("nonce"), (value, error) -> selected(current, value, error));
            } catch (RuntimeException error) {
                terminal("Google account selection could not open. Start a new request. [GU1]");
            }
        } else if (phase == Phase.EXCHANGE_READY) {
            phase = Phase.EXCHANGING;
            message = "Verifying Google sign-in...";
            // The credential is moved into a local and cleared before exchange, so a second
            // advance cannot send it again.
            String bearer = credential;
            credential = "";
            long current = generation;
            runtime.exchange(Json.copy(flow), bearer, (response, error) -> exchanged(current, response, error));
        }
    }

    /**
     * A callback is live only while the link is open, its generation still matches and a flow
     * exists.
     */
    private boolean current(long value) {
        return !closed && value == generation && flow != null;
    }

    /**
     * Bumps generation first so any callback already in flight is ignored, then resets state and
     * cancels the chooser. A false result when retiring the old flow replaces the message, and a
     * thrown error also closes the link.
     */
    private void terminal(String value) {
        JSONObject old = flow;
        generation++;
        flow = null;
        credential = "";
        phase = Phase.IDLE;
        runtime.cancelChooser();
        message = value;
        if (old != null) try {
            if (!storage.replace(old, null)) message = "Account changed. Reopen Account to review access.";
        } catch (Exception ignored) {
            closed = true;
            message = "Protected sign-in state could not be retired. Reopen the app before signing in.";
        }
        changed();
    }

    /**
     * True while the elapsed clock lies in [deadline - 300_000, deadline) and the wall clock in
     * seconds is before the flow's expires_at. Until started stores that key, a missing value
     * counts as Long.MAX_VALUE.
     */
    private boolean validTime() {
        return flow != null
            && runtime.elapsed() >= deadline - 300_000
            && runtime.elapsed() < deadline
            && runtime.wall() / 1000 < flow.optLong("expires_at", Long.MAX_VALUE);
    }

    /**
     * Accepts the start reply only while STARTING under the same generation. The new fields are
     * merged into a copy of the flow, and that copy is stored under native_flow before it becomes
     * the current flow.
     */
    private void started(long current, JSONObject response, Exception error) {
        if (!current(current) || phase != Phase.STARTING) return;
        if (error != null) {
            terminal("Google sign-in could not start. Continue with Google to try a new request. [GS0]");
            return;
        }
        long expires;
        JSONObject copy;
        try {
            expires = integer(response, "expires_at");
            if (!response.optString("request_id").matches("[0-9a-fA-F-]{36}")
                    || !response.optString("nonce").matches("[A-Za-z0-9_-]{32,128}")
                    || !response.optString("client_id").matches("[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com")) {
                throw new IllegalArgumentException();
            }
            copy = Json.copy(flow);
            for (String key : new String[]{"request_id", "nonce", "client_id", "expires_at"}) Json.put(copy, key, response.opt(key));
        } catch (RuntimeException ignored) {
            terminal("Google sign-in response fields could not be verified. Start a new request. [GS1]");
            return;
        }
        // The expiry must lie in the future and at most 305 seconds ahead; e.g. with now at 1_000,
        // expires_at 1_306 is rejected and 1_300 accepted.
        long now = runtime.wall() / 1000;
        if (expires <= now || expires > now + 305 || !validTime()) {
            terminal("Google sign-in response expiry could not be verified. Start a new request. [GS2]");
            return;
        }
        try {
            boolean replaced = storage.replace(flow, Json.make("native_flow", copy));
            if (!replaced) throw new IllegalStateException();
        } catch (Exception ignored) {
            terminal("Google sign-in could not update protected request storage. Start a new request. [GS3]");
            return;
        }
        flow = copy;
        phase = Phase.CHOOSE_READY;
        advance();
        changed();
    }

    /**
     * A missing, empty or over-16_384-character credential is handled like an error; only
     * NoGoogleCredential gets its own message.
     */
    private void selected(long current, String value, Exception error) {
        if (!current(current) || phase != Phase.CHOOSING) return;
        if (error != null || value == null || value.isEmpty() || value.length() > 16_384) {
            terminal(error instanceof NoGoogleCredential
                    ? "No Google credential is available. Add or sign in to a Google account on this phone, then try again."
                    : "Google sign-in was cancelled or unavailable. Continue with Google to try again. [GU2]");
            return;
        }
        if (!validTime()) {
            terminal("Google sign-in expired. Start a new request.");
            return;
        }
        credential = value;
        phase = Phase.EXCHANGE_READY;
        advance();
        changed();
    }

    private void exchanged(long current, JSONObject response, Exception error) {
        if (!current(current) || phase != Phase.EXCHANGING) return;
        String generic = error == null
                ? "Google sign-in could not be securely saved or verified. Start again; saved inventory is retained."
                : "Google verification could not be confirmed. This request cannot be retried. Continue with Google to start again.";
        // Any failure ends the request; it is never retried.
        if (error != null) {
            terminal(generic);
            return;
        }
        try {
            JSONObject account = response.optJSONObject("account");
            long expires = integer(response, "expires_at");
            // The reply must say approved and carry an account id of 1 to 128 letters, digits,
            // underscores or hyphens, a non-empty email of at most 320 characters, a name of at
            // most 240, a non-empty token of at most 8_192, and an expires_at after the current
            // wall-clock second.
            if (!validTime() || !"approved".equals(response.optString("status")) || account == null
                    || !account.optString("id").matches("[A-Za-z0-9_-]{1,128}")
                    || account.optString("email").isEmpty()
                    || account.optString("email").length() > 320
                    || account.optString("name").length() > 240
                    || response.optString("token").isEmpty()
                    || response.optString("token").length() > 8192
                    || expires <= runtime.wall() / 1000) {
                throw new IllegalArgumentException();
            }
            JSONObject session = Json.make("origin", flow.optString("origin"), "token", response.optString("token"),
                    "account", Json.copy(account), "account_id", account.optString("id"), "expires_at", expires);
            if (!storage.replace(flow, session)) throw new IllegalStateException();
            // The approval is fresh only if the screen was in the foreground when the reply
            // arrived; otherwise consume will always reject it.
            lastProof = new Approval(session, foreground, runtime.elapsed());
            approval = lastProof;
            flow = null;
            phase = Phase.DONE;
            message = "Google account connected.";
        } catch (Exception ignored) {
            terminal(generic);
            return;
        }
        changed();
    }

    /**
     * Accepts only JSON numbers that convert exactly to a long, so 1.0 gives 1, while 1.5 or a
     * value beyond the long range throws IllegalArgumentException, which both callers handle as a
     * bad reply.
     */
    private static long integer(JSONObject root, String key) {
        Object value = root.opt(key);
        if (!(value instanceof Number)) throw new IllegalArgumentException();
        try {
            return new BigDecimal(value.toString()).longValueExact();
        } catch (Exception error) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Flows match when origin, attempt_id, verifier and request_id are equal as strings. A missing
     * key reads as empty on both sides, and a null argument gives false.
     */
    public static boolean same(JSONObject a, JSONObject b) {
        if (a == null || b == null) return false;
        return a.optString("origin").equals(b.optString("origin"))
            && a.optString("attempt_id").equals(b.optString("attempt_id"))
            && a.optString("verifier").equals(b.optString("verifier"))
            && a.optString("request_id").equals(b.optString("request_id"));
    }
}
