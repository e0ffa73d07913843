/*
 * Runs one background sync pass for a store on a new thread. It pulls the server snapshot, pushes
 * queued operations in order (checkouts, photo uploads and mutations) and then activity notes,
 * pulls a fresh snapshot plus paged sales and loss history, and reports a message. A static
 * AtomicBoolean lets only one pass or store deletion run at a time across all Sync instances. run
 * claims it on the caller's thread, and the worker releases it in finally just before calling
 * done. Failures are sorted into server-side store deletion, blocked access, or a pause that keeps
 * pending work and saves the message as sync_error.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Sync {
    private final Context context;
    /**
     * Static, so the claim is process-wide. It is shared with beginStoreDeletion, so a deletion
     * and a sync pass exclude each other.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    /** Prove that a store deletion owns the exclusive sync lane. */
    public static boolean beginStoreDeletion() { return busy.compareAndSet(false, true); }
    /** Release the deletion claim. */
    public static void endStoreDeletion() { busy.set(false); }

    /**
     * Only the application context is kept, and the worker thread uses it after run returns.
     */
    public Sync(Context context) { this.context = context.getApplicationContext(); }
    /**
     * A momentary read of the lane; it may change right after it is returned.
     */
    public boolean busy() { return busy.get(); }

    /**
     * Returns false without starting anything when the store is missing, local-only or blocked,
     * when the session is missing, or when the lane is already claimed; done is then never called.
     * Returning true means the thread started and done will be called once, on that thread.
     */
    public boolean run(Store store, JSONObject session, Consumer<String> done) {
        if (store == null || store.local || session == null || store.blocked()
                || !busy.compareAndSet(false, true)) return false;
        new Thread(() -> {
            String message = "";
            try {
                try {
                    if (!session.optString("account_id").equals(store.accountId))
                        throw new IllegalStateException("Pending work belongs to a different account.");
                    // expires_at is in seconds, and 0 or a missing value skips the check. The
                    // expiry is raised as a 401 Api.Failure with code session_expired, so the same
                    // 401/403 handling below applies to it.
                    if (session.optLong("expires_at", 0) > 0
                            && System.currentTimeMillis() / 1000 >= session.optLong("expires_at"))
                        throw new Api.Failure(401, "session_expired",
                                "Sign in again to verify access. Pending work is retained.");
                    Api api = new Api(session.optString("origin"), session.optString("token"));
                    JSONObject snapshot = api.get("/v1/sync?workspace_id="
                            + URLEncoder.encode(store.workspaceId, "UTF-8"));
                    // CustomerAccess sees each snapshot before the store records it, here and
                    // after the pushes.
                    CustomerAccess.workspace(context, session, store, snapshot);
                    store.snapshot(snapshot);
                    // Reconcile the retained baseline even before any changes are pushed.
                    store.updateHeldRemote(snapshot.optJSONArray("records"));
                    // Without write access the outbox is treated as empty. Nothing is pushed, but
                    // the queued entries stay in the store.
                    JSONArray outbox = CustomerAccess.write(context, store)
                            ? store.outbox(true) : new JSONArray();
                    // Push in order and stop at the first entry that is not ready yet.
                    for (int index = 0; index < outbox.length(); index += 1) {
                        JSONObject entry = Json.at(outbox, index);
                        // An entry from another actor aborts the whole pass rather than being
                        // skipped.
                        if (!store.accountId.equals(entry.optJSONObject("actor").optString("id")))
                            throw new IllegalStateException(
                                    "Operation actor differs; pending work is retained.");
                        JSONObject operation = entry.optJSONObject("operation");
                        // Operations that are no longer pending are skipped, but the loop goes on.
                        if (!store.pending(operation.optString("id"))) continue;
                        String checkoutId = store.checkoutFor(operation.optString("id"));
                        // A checkout is sent as one cart to /v1/checkouts. If the store.can checks
                        // or cart readiness fail, the loop stops, so later entries never overtake
                        // it.
                        if (!checkoutId.isEmpty()) {
                            if (!store.can("inventory", true) || !store.can("prices", false)
                                    || !store.checkoutReady(checkoutId)) break;
                            JSONObject receipt = api.post("/v1/checkouts",
                                    store.checkoutBody(checkoutId));
                            // A receipt for a different checkout fails the pass with an
                            // IOException before any outcome is recorded.
                            if (!checkoutId.equals(receipt.optString("checkout_id")))
                                throw new IOException("Checkout receipt identity mismatch; whole cart remains pending.");
                            store.checkoutOutcome(receipt);
                            continue;
                        }
                        // An ordinary operation that is not ready also stops the loop, keeping the
                        // push order.
                        if (!store.ready(operation.optString("id"))) break;
                        String attachment = entry.optString("attachment");
                        if (!attachment.isEmpty()) {
                            java.io.File file = new java.io.File(context.getFilesDir(), attachment);
                            // The attachment path is resolved under the app's files directory and
                            // must canonicalise inside it, so a reference such as "../x" is
                            // refused. The trailing separator stops a sibling directory whose name
                            // merely starts with the same text from matching.
                            String privatePrefix = context.getFilesDir().getCanonicalPath()
                                    + java.io.File.separator;
                            if (!file.getCanonicalPath().startsWith(privatePrefix))
                                throw new IOException("Invalid private photo reference.");
                            // The photo is read with a limit argument of 256 * 1024 and sent as
                            // single-line Base64 with content type image/jpeg.
                            JSONObject uploaded = api.post("/v1/media", Json.make("workspace_id",
                                    store.workspaceId, "content_type", "image/jpeg", "base64",
                                    Base64.encodeToString(Api.read(new java.io.FileInputStream(file),
                                            256 * 1024), Base64.NO_WRAP)));
                            String mediaId = uploaded.optString("media_id");
                            if (mediaId.isEmpty())
                                throw new IOException("Upload was not confirmed; operation remains pending.");
                            // The media id is recorded against the entry and written into the
                            // operation payload before the mutation is sent.
                            store.uploaded(entry.optString("id"), mediaId);
                            Json.put(operation.optJSONObject("payload"), "media_id", mediaId);
                        }
                        // Operations go one per request. The response must hold exactly one result
                        // with the same id, or the pass fails and the operation stays pending.
                        JSONObject response = api.post("/v1/mutations", Json.make(
                                "workspace_id", store.workspaceId, "operations",
                                new JSONArray().put(operation)));
                        JSONArray outcomes = response.optJSONArray("results");
                        if (outcomes == null || outcomes.length() != 1
                                || !operation.optString("id").equals(
                                Json.at(outcomes, 0).optString("id")))
                            throw new IOException(
                                    "Operation receipt was not confirmed; pending work is retained.");
                        store.outcome(Json.at(outcomes, 0));
                    }
                    // Write access is checked again here instead of reusing the earlier answer.
                    JSONArray noteOutbox = CustomerAccess.write(context, store)
                            ? store.pendingNotes() : new JSONArray();
                    for (int index = 0; index < noteOutbox.length(); index += 1) {
                        JSONObject note = Json.at(noteOutbox, index);
                        JSONObject receipt = api.post("/v1/activity-notes", note);
                        if (!note.optString("id").equals(receipt.optString("id")))
                            throw new IOException("Note receipt identity mismatch; note remains pending.");
                        store.noteOutcome(receipt);
                    }
                    // A second snapshot after the pushes brings the server's view of the changes
                    // just sent into the store.
                    snapshot = api.get("/v1/sync?workspace_id="
                            + URLEncoder.encode(store.workspaceId, "UTF-8"));
                    CustomerAccess.workspace(context, session, store, snapshot);
                    store.snapshot(snapshot);
                    store.updateHeldRemote(snapshot.optJSONArray("records"));
                    // History is pulled only when store.can("inventory", false) holds.
                    if (store.can("inventory", false)) {
                        fetchSales(api, store);
                        fetchLosses(api, store);
                    }
                    ImportedHistory.fetch(api, context, store, snapshot.optJSONObject("import"));
                    // sync_error is cleared only once every earlier step has succeeded.
                    store.setMeta("sync_error", "");
                    message = !CustomerAccess.write(context, store)
                            ? "Read-only sync complete. Pending changes are retained; verify or renew subscription."
                            : "Sync complete. " + store.count("conflict") + " conflict(s), "
                            + store.count("rejected") + " rejected change(s). "
                            + store.noteCount("pending") + " pending note(s).";
                } catch (Exception exception) {
                    // The deletion marker is honoured only when the store's origin matches the
                    // session's origin.
                    if (exception instanceof Api.Failure && store.origin.equals(session.optString("origin"))
                            && StoreDeletion.marker((Api.Failure) exception, store.workspaceId)) {
                        // The owner deleted the store on the server; erase its local records.
                        try {
                            // If erasing fails, the records stay and the message tells the user
                            // cleanup will retry.
                            Store.eraseConfirmed(context, store.origin, store.accountId, store.workspaceId);
                            message = "Store permanently deleted by its owner. Local records removed.";
                        } catch (IOException ignored) {
                            message = "Store deleted. Local cleanup will retry on restart.";
                        }
                    } else if (exception instanceof Api.Failure
                            && (((Api.Failure) exception).http == 401
                                || ((Api.Failure) exception).http == 403)
                            && !SubscriptionPolicy.recoverable(((Api.Failure) exception).code)) {
                        // A non-recoverable 401 or 403 marks the store blocked with the message.
                        // run refuses blocked stores, so later passes stop until that marker is
                        // cleared.
                        store.setMeta("blocked", exception.getMessage());
                        message = "Access needs verification. " + exception.getMessage();
                    } else {
                        // Recoverable subscription codes get a "paused" prefix, and everything
                        // else reads as offline. A null exception message is replaced with a fixed
                        // reassurance.
                        message = (exception instanceof Api.Failure && SubscriptionPolicy.recoverable(
                                ((Api.Failure) exception).code) ? "Subscription paused; pending work retained. "
                                : "Offline / sync paused. ") + (exception.getMessage() == null
                                ? "Pending work remains saved." : exception.getMessage());
                    }
                    // An IllegalStateException while recording the error is swallowed, so finally
                    // still releases the lane and calls done.
                    try {
                        store.setMeta("sync_error", message);
                    } catch (IllegalStateException ignored) {
                    }
                }
            } finally {
                // The lane is released before done runs, so the callback can start another pass
                // straight away.
                busy.set(false);
                done.accept(message);
            }
        }, "inventory-sync").start();
        return true;
    }

    /**
     * Pages through loss history 100 rows at a time. With no saved anchor it starts after
     * losses_revision and pins no revision. Otherwise it resumes from losses_after at the saved
     * revision, and later requests pin the as_of_revision returned by each page. lossesPage
     * receives each page with the cursor it was requested from. After 100 pages (up to 10,000
     * rows) it throws an IOException, which ends the pass with a paused message.
     */
    private void fetchLosses(Api api, Store store) throws Exception {
        String anchorText = store.meta("losses_anchor", "");
        Long pageRevision = anchorText.isEmpty() ? null : Long.valueOf(anchorText);
        long after = Long.parseLong(store.meta(pageRevision == null
                ? "losses_revision" : "losses_after", "0"));
        for (int pages = 0; pages < 100; pages += 1) {
            JSONObject page = api.get("/v1/losses?workspace_id="
                    + URLEncoder.encode(store.workspaceId, "UTF-8")
                    + "&after_sequence=" + after + "&limit=100"
                    + (pageRevision == null ? "" : "&as_of_revision=" + pageRevision));
            store.lossesPage(page, after, pageRevision);
            // A missing or null next_after_sequence means the last page has been stored.
            if (page.isNull("next_after_sequence")) return;
            pageRevision = page.optLong("as_of_revision");
            after = page.optLong("next_after_sequence");
        }
        throw new IOException("History download paused after 100 pages; resume continues from the saved cursor.");
    }

    /**
     * Same paging as fetchLosses, using the sales_anchor, sales_revision and sales_after keys and
     * salesPage.
     */
    private void fetchSales(Api api, Store store) throws Exception {
        String anchorText = store.meta("sales_anchor", "");
        Long pageRevision = anchorText.isEmpty() ? null : Long.valueOf(anchorText);
        long after = Long.parseLong(store.meta(pageRevision == null ? "sales_revision" : "sales_after", "0"));
        for (int pages = 0; pages < 100; pages += 1) {
            JSONObject page = api.get("/v1/sales?workspace_id="
                    + URLEncoder.encode(store.workspaceId, "UTF-8")
                    + "&after_sequence=" + after + "&limit=100"
                    + (pageRevision == null ? "" : "&as_of_revision=" + pageRevision));
            store.salesPage(page, after, pageRevision);
            if (page.isNull("next_after_sequence")) return;
            pageRevision = page.optLong("as_of_revision");
            after = page.optLong("next_after_sequence");
        }
        throw new IOException("History download paused after 100 pages; resume continues from the saved cursor.");
    }
}
