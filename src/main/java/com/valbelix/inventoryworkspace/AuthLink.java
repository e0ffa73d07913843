/*
 * Runs one account-linking flow by polling. begin installs a started flow, resume and pause attach
 * the observer and foreground state, and schedule arms the single tick Runnable with at least 2
 * seconds between attempts. poll hands a copy of the flow to Runtime.poll. complete applies the
 * answer only if the generation counter and the flow still match, so stale replies are ignored. An
 * approved account is written through Storage.replace before approved() exposes it, and terminal
 * and abandon remove the stored flow. The paused and uncertain latches stop scheduling until retry
 * or networkAvailable clears them. Runtime.now() is divided by 1000 to compare against expires_at
 * in seconds.
 */
package com.valbelix.inventoryworkspace;

import org.json.JSONObject;

/** Serializes one approved account flow, persists it before it becomes visible, and never cancels an in-flight poll. */
public final class AuthLink {
    public interface Completion { void complete(JSONObject body, Exception error); }
    public interface Observer { void changed(); }
    /**
     * Swaps the stored expected flow for the replacement, or for null to delete it. A false return
     * is treated as the stored link having changed.
     */
    public interface Storage { boolean replace(JSONObject expected, JSONObject replacement) throws Exception; }
    public interface Runtime {
        long now();
        void schedule(Runnable action, long delayMillis);
        void cancel(Runnable action);
        void poll(JSONObject flow, Completion completion);
    }
    private final Runtime runtime; private final Storage storage;
    private JSONObject flow, approved; private boolean inFlight, foreground, paused, uncertain;
    /**
     * Starting at -2000 makes the spacing term lastAttempt + 2000 - now non-positive, so the first
     * poll is not delayed by spacing.
     */
    private Observer observer; private long generation; private long lastAttempt = -2_000;
    private int failures, polls; private String message = "";
    /**
     * A single Runnable instance lets cancel(tick) remove exactly the action that schedule queued.
     */
    private final Runnable tick = this::poll;
    public AuthLink(Runtime runtime, Storage storage) { this.runtime=runtime; this.storage=storage; }
    /**
     * The origin must be non-empty and already in the Rules.endpoint normal form. request_id must
     * be 36 hex-or-dash characters and verifier 43 to 128 URL-safe characters. expires_at must lie
     * in (now, now + 600] seconds. For example, with now = 1000, 1600 passes but 1601 and 1000
     * fail. Any exception counts as invalid.
     */
    public static boolean valid(JSONObject f, long now) {
        try { return f != null && f.optString("origin").equals(Rules.endpoint(f.optString("origin")))
                && !f.optString("origin").isEmpty() && f.optString("request_id").matches("[0-9a-fA-F-]{36}")
                && f.optString("verifier").matches("[A-Za-z0-9_-]{43,128}") && f.optLong("expires_at") > now
                && f.optLong("expires_at") <= now + 600; }
        catch (Exception rejected) { return false; }
    }
    /**
     * All four fields must match, and a null on either side gives false.
     */
    public static boolean sameFlow(JSONObject expected, JSONObject actual) {
        return expected != null && actual != null && expected.optString("origin").equals(actual.optString("origin"))
                && expected.optString("request_id").equals(actual.optString("request_id"))
                && expected.optString("verifier").equals(actual.optString("verifier"))
                && expected.optLong("expires_at") == actual.optLong("expires_at");
    }
    public void begin(JSONObject started) {
        // Raising generation makes any reply still in flight for an earlier flow stale. inFlight
        // is left set, so scheduling waits until that stale reply arrives and reschedules.
        generation++; runtime.cancel(tick); flow = Json.copy(started); approved = null;
        failures = 0; polls = 0; paused = false; uncertain=false;
        message = "Complete Google sign-in in your browser, then return to this app.";
        // An invalid flow goes to terminal, which also tries to delete the started flow from
        // storage.
        if (!valid(flow, runtime.now() / 1000)) { terminal("Account link expired or invalid. Choose Connect with Google to start a new connection."); return; }
        changed(); schedule(2_000);
    }
    /**
     * expired() may end the flow here. A paused or uncertain flow waits for retry instead of
     * polling immediately.
     */
    public void resume(Observer next) { observer=next; foreground=true; if (expired()) return; if (!paused && !uncertain) schedule(0); changed(); }
    /**
     * The pause only applies to the observer that is current, so a late pause from an old screen
     * cannot detach a newer observer.
     */
    public void pause(Observer current) { if (observer == current) { foreground=false; observer=null; runtime.cancel(tick); } }
    /** Clears the pause and uncertainty latches and checks the same flow again. */
    public void retry() { if (flow != null && !expired()) { paused=false; uncertain=false; failures=0; polls=0; message="Checking the existing protected account link..."; changed(); schedule(0); } }
    /** Network restoration retries only the same protected flow; the uncertain state is not cleared here. */
    public void networkAvailable() { if (foreground && !uncertain && flow != null && !expired()) { if (paused) { paused=false; failures=0; polls=0; } schedule(0); } }
    public void abandon() {
        // The generation is raised before storage is touched, so replies arriving later are
        // ignored even if the deletion fails.
        JSONObject old=flow; generation++; approved=null; runtime.cancel(tick);
        // A false return is handled like an exception. The flow stays in memory with both latches
        // set, and IllegalStateException reaches the caller.
        if(old!=null) try{ if(!storage.replace(old,null)) throw new IllegalStateException(); }
        catch(Exception unsafe){ paused=true; uncertain=true; message="Cannot retire the protected account link. Reopen the app before starting another connection."; changed(); throw new IllegalStateException(message); }
        flow=null; paused=false; uncertain=false; message=""; changed();
    }
    public JSONObject approved() { return approved == null ? null : Json.copy(approved); }
    public boolean pending() { return flow != null; }
    public String message() { return message; }
    public boolean busy() { return inFlight; }
    public String browserUrl() { return flow == null ? "" : flow.optString("origin") + "/auth/link#" + flow.optString("request_id"); }
    /**
     * Always cancels first, then arms the tick only when polling is allowed. The delay is the
     * larger of the requested delay and the remaining spacing. For example, with lastAttempt
     * 10000, now 11500 and declared 0, the spacing is 500, so the delay is 500.
     */
    private void schedule(long declaredDelay) {
        runtime.cancel(tick); if (!foreground || flow == null || inFlight || paused || uncertain) return;
        long spacing = Math.max(0L, lastAttempt + 2_000L - runtime.now()); runtime.schedule(tick, Math.max(declaredDelay, spacing));
    }
    /**
     * Expiry is checked in seconds, and reaching expires_at ends the flow through terminal as a
     * side effect.
     */
    private boolean expired() { if (flow == null) return false; if (runtime.now() / 1000 >= flow.optLong("expires_at")) { terminal("Account link expired. Choose Connect with Google to start a new connection."); return true; } return false; }
    private void poll() {
        if (!foreground || flow == null || inFlight || paused || uncertain || expired()) return;
        // The cap is counted per flow and reset by begin(), retry() and a restored network.
        if (polls >= 120) { paused = true; message = "Account checks paused after repeated attempts. Check connection to retry this link, or start a new connection."; changed(); return; }
        // The flow copy and generation are captured so complete can recognize its own reply.
        // inFlight blocks overlapping polls, and lastAttempt feeds the spacing.
        JSONObject requested = Json.copy(flow); long requestGeneration = generation; inFlight = true; polls++; lastAttempt = runtime.now();
        runtime.poll(requested, (body, error) -> complete(requestGeneration, requested, body, error));
    }
    private void complete(long requestGeneration, JSONObject requested, JSONObject body, Exception error) {
        // A stale reply only clears inFlight and re-arms polling for whatever flow is current.
        inFlight = false; if (requestGeneration != generation || !sameFlow(requested, flow)) { schedule(0); return; }
        if (error != null) {
            if (expired()) return;
            // Failures that are non-2xx, below 500 and not 429 end the flow. This covers 4xx and
            // also 3xx, since redirects are not followed. A Failure carrying a 2xx status, such as
            // invalid_response, falls through to the uncertain case.
            if (error instanceof Api.Failure failure && failure.http != 429 && failure.http < 500
                    && (failure.http < 200 || failure.http >= 300)) {
                terminal(("flow_consumed".equals(failure.code) ? "This link was already used; its one-time account response could not be recovered." : "flow_expired".equals(failure.code) ? "Account link expired." : "Account connection was rejected or is no longer valid.") + " Choose Connect with Google to start a new connection."); return; }
            boolean limited = error instanceof Api.Failure f && f.http == 429;
            // Errors other than NotSent and 429, such as 5xx, timeouts or unreadable replies, may
            // mean the server consumed the one-time response, so polling stops until retry.
            if (!(error instanceof Api.NotSent) && !limited) {
                uncertain=true;
                message="The account service response could not be confirmed. Check connection to retry this same link. If it was already used, start a new Google connection; a lost one-time response cannot be recovered.";
                changed(); return; }
            // Six failures in a row pause the flow. The backoff doubles from 2 s: failures 1 to 5
            // give 2, 4, 8, 16 and then 32 capped to 30 seconds. At 6, schedule returns early
            // because paused is set.
            failures++; paused = failures >= 6;
            message = limited ? "Account checks are temporarily limited." : "Cannot reach the account service. Check Wi-Fi or mobile data.";
            message += paused ? " Check connection to retry this same link before it expires." : " The same protected link will retry when this app is open.";
            changed(); schedule(Math.min(30_000, 2_000L << Math.min(failures - 1, 4))); return;
        }
        String status = body == null ? "" : body.optString("status");
        // A pending answer clears the failure count and polls again after 2 seconds.
        if ("pending".equals(status)) { if (expired()) return; failures = 0; message = "Waiting for Google confirmation. Complete sign-in in your browser, then return to this app."; changed(); schedule(2_000); return; }
        if (!"approved".equals(status)) { terminal("Account connection was not approved. Choose Connect with Google to start a new connection."); return; }
        JSONObject nextAccount = body.optJSONObject("account");
        // An approved answer missing the account id, email or token, or carrying an already-passed
        // expiry, latches uncertain. The flow is kept rather than terminated.
        if (nextAccount == null || nextAccount.optString("id").isEmpty() || nextAccount.optString("email").isEmpty()
                || body.optString("token").isEmpty() || body.optLong("expires_at") <= runtime.now() / 1000) {
            uncertain=true;
            message="The approved account response was incomplete. Start a new Google connection; its one-time response cannot be safely reused.";
            changed(); return;
        }
        // The stored account record keeps the origin of the flow that was polled, not the current
        // one.
        JSONObject next = Json.make("origin", requested.optString("origin"), "token", body.optString("token"),
                "expires_at", body.optLong("expires_at"), "account", Json.copy(nextAccount), "account_id", nextAccount.optString("id"));
        // The stored flow is replaced by the account record before approved is set. A false return
        // drops the flow from memory only, and an exception latches uncertain.
        try { if (!storage.replace(requested, next)) { flow=null; message="The account link changed. Reopen Account to review the current connection."; changed(); return; } }
        catch (Exception storageFailure) { uncertain = true; message = "Unable to protect the approved account response. Start a new Google connection; saved local work is retained."; changed(); return; }
        approved = next; flow = null; runtime.cancel(tick); message = "Google account connected."; changed();
    }
    private void terminal(String next) {
        // The generation is raised so replies in flight are ignored. Storage failures only change
        // the message and never throw.
        JSONObject old=flow; generation++; flow=null; runtime.cancel(tick); message=next;
        if(old!=null) try{ if(!storage.replace(old,null)) message="The account link changed. Reopen Account to review the current connection."; }
        catch(Exception deleteFailed){ message+=" The old protected link could not be removed; reopen the app before reconnecting."; }
        changed();
    }
    private void changed() { if (observer != null) observer.changed(); }
}
