/*
 * Runs the store owner's plan and payment screens on the activity. The plan screen is rebuilt from
 * the cached entitlement and a plan catalog fetched from the service, and its actions start a
 * trial, end the plan at period end, list payment history or resume a payment request. Each
 * payment step marks the screen busy, shows it, runs through activity.background and lands in
 * shown, which loads the QR, schedules a review check or caches the new entitlement. Every
 * callback redraws from this object's fields, so the screens hold no state between rebuilds.
 * Picker and save results return through result.
 */
package com.valbelix.inventoryworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/** The store's plan: the plan screen, the free trial, payment history, an unfinished payment and cancellation at period end. */
final class PlanScreens {
    /** Activity result codes: the receipt image picked, the place the QR is saved to. */
    static final int RECEIPT = 7301, SAVE_QR = 7302;
    /** How often a payment request awaiting review is checked again while it shows, in milliseconds. */
    static final long FOLLOW = 5000;
    private final MainActivity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One state object survives every plan-screen rebuild and keeps its notice between them.
     */
    private final SubscriptionPresentation.State state = new SubscriptionPresentation.State();
    /**
     * Created on first use by orders(), never directly.
     */
    private SubscriptionOrders orders;
    /** The service's plan catalog (null until it answers), whether it is loading and whether it failed. */
    private JSONArray catalog;
    private boolean loading, failed;
    /** The payment request that shows, its receiving QR, whether a payment step runs and that step's message. */
    private JSONObject order;
    /**
     * Cleared in shown when a request with a different id arrives, so one request's QR never shows
     * beside another.
     */
    private byte[] qr;
    private boolean busy;
    private String notice = "";
    /**
     * Kept as one field so removeCallbacks in shown matches the poll already queued; a new method
     * reference would not match it.
     */
    private final Runnable follow = this::follow;

    PlanScreens(MainActivity activity) { this.activity = activity; }

    /** The payment progress kept in the Vault, one instance so its lock covers every step. */
    private SubscriptionOrders orders() {
        // The same instance then serves every later step, which is what makes its lock span them
        // all.
        if (orders == null) orders = new SubscriptionOrders(new Vault(activity));
        return orders;
    }

    /** The plan screen, from the cached entitlement of the open activity.store; the plan catalog loads once. */
    void open() {
        // A catalog that loaded is kept for good. The loading flag stops a second request while
        // one runs. After a failure the catalog stays null, so the next open tries again.
        if (catalog == null && !loading) loadCatalog();
        // The cached status text becomes the notice under the controls.
        plan(CustomerAccess.status(activity, activity.store));
    }

    /** Shows the plan screen with notice under its controls. */
    private void plan(String notice) {
        Store store = activity.store;
        if (store == null) return;
        JSONObject session = activity.session();
        // A null entry means nothing is cached for this store, so the model gets no projection and
        // is told it failed.
        JSONObject entry = CustomerAccess.entry(activity, store.origin, store.accountId, store.workspaceId);
        // A missing role defaults to "member", so only an explicit owner role counts. The store is
        // writable when not blocked, and the time is in epoch seconds.
        SubscriptionPresentation.Model model = new SubscriptionPresentation.Model(
                entry == null ? null : entry.optJSONObject("projection"), catalog,
                "owner".equals(store.meta("role", "member")), !store.blocked(), loading, entry == null || failed,
                recoverable(session), System.currentTimeMillis() / 1000);
        // The state is bound to the session's scope again before its notice is replaced.
        state.bind(MainActivity.scope(session));
        state.notice = notice == null ? "" : notice;
        SubscriptionScreen.Actions actions = new SubscriptionScreen.Actions() {
            @Override public void back() { activity.home(); }
            @Override public void opened() {}
            // Redraws at once while loading is true, keeping the current notice; the catalog
            // answer redraws again.
            @Override public void retry() { activity.sync(); loadCatalog(); plan(state.notice); }
            // Back from history returns through open, which reads the cached status again.
            @Override public void history() { PlanScreens.this.history(PlanScreens.this::open); }
            @Override public void recovery() { PlanScreens.this.recovery(); }
            @Override public void trial() { startTrial(); }
            // Uses the cancellation from the model this screen was built with, so its revision is
            // the one that showed.
            @Override public void unsubscribe() { PlanScreens.this.unsubscribe(model.cancellation); }
            // This build offers no new purchase (WebsiteEarlyAccess), so no quote is asked for.
            @Override public void quote(String plan, String period) {}
        };
        // page is set first because loadCatalog, loadQr and follow check it to know whether their
        // screen still shows.
        activity.page = "plan";
        activity.setContentView(new SubscriptionScreen(activity, model, state, activity.dark(), activity.theme("palette"), actions));
    }

    /** GET /v1/subscription/plans; the plan screen rebuilds when it answers. */
    private void loadCatalog() {
        loading = true;
        activity.background(() -> activity.api().get("/v1/subscription/plans").getJSONArray("plans"), (plans, error) -> {
            loading = false;
            // failed reflects only the latest attempt. A failed reload leaves plans null, so an
            // earlier catalog stays.
            failed = error != null;
            if (plans != null) catalog = plans;
            // A late answer redraws only while the plan screen still shows, so it never replaces
            // another screen.
            if ("plan".equals(activity.page)) plan(state.notice);
        });
    }

    /** True when a payment request saved on this device still needs attention. */
    private boolean recoverable(JSONObject session) {
        try {
            JSONObject saved = orders().pending(session), last = saved.optJSONObject("last_order");
            // && binds tighter than ||, so the status test applies only to last_order. A saved
            // create or receipt alone counts. With only a last order marked "approved", the result
            // is false.
            return saved.has("create") || saved.has("receipt") || last != null
                    && Arrays.asList("awaiting_receipt", "pending_review").contains(last.optString("status"));
        } catch (Exception unreadable) {
            return false;
        }
    }

    /** The owner confirms, then the service starts the free trial and its entitlement is cached. */
    void startTrial() {
        new AlertDialog.Builder(activity).setTitle("Start your 30-day trial?")
                .setMessage("Store writes are allowed until the trial ends.")
                .setPositiveButton("Start trial", (dialog, which) -> activity.background(() -> {
                    JSONObject answer = activity.api().post("/v1/subscription/trial", new JSONObject());
                    // The entitlement is cached inside the background task, before the callback
                    // runs.
                    CustomerAccess.cache(activity, activity.session(), answer.optJSONObject("subscription"), null);
                    return answer;
                }, (answer, error) -> {
                    if (error != null) activity.toast(error.getMessage());
                    // Sync and open run even after a failure, so the screen shows whatever is now
                    // cached.
                    activity.sync();
                    open();
                })).setNegativeButton("Cancel", null).show();
    }

    /** The owner confirms; the service marks the subscription to end at its period end, and the answer is cached. */
    private void unsubscribe(SubscriptionCancellation.State cancellation) {
        // A failure shows its message as the plan screen's notice; success shows the newly cached
        // status.
        new AlertDialog.Builder(activity).setTitle("Unsubscribe?")
                .setMessage("Access continues until " + cancellation.until + ", then the plan ends.")
                .setPositiveButton("Unsubscribe", (dialog, which) -> activity.background(() -> {
                    JSONObject session = activity.session();
                    // The service's answer is checked by SubscriptionCancellation.response against
                    // the session before it is cached.
                    JSONObject subscription = SubscriptionCancellation.response(activity.api().post(
                            "/v1/subscription/cancel", Json.make("revision", cancellation.revision)), session);
                    CustomerAccess.cache(activity, session, subscription, null);
                    return subscription;
                }, (subscription, error) -> plan(error != null ? error.getMessage()
                        : CustomerAccess.status(activity, activity.store))))
                .setNegativeButton("Keep plan", null).show();
    }

    /** The owner's payment requests, each checked, in a plain list; Back runs back. */
    void history(Runnable back) {
        activity.background(() -> {
            JSONObject session = activity.session();
            JSONArray rows = activity.api().get("/v1/subscription/orders").optJSONArray("orders");
            // A reply without an orders array fails the whole list instead of showing it as empty.
            if (rows == null) throw new IOException("Payment requests could not be verified.");
            for (int index = 0; index < rows.length(); index++)
                SubscriptionOrders.order(Json.make("order", Json.at(rows, index)), session, null);
            return rows;
        }, (rows, error) -> {
            LinearLayout column = activity.column();
            activity.text(column, "Payment history");
            // Starts from progress saved on this device; any listed row awaiting receipt or review
            // also turns it on.
            boolean unfinished = recoverable(activity.session());
            if (error != null) activity.text(column, error.getMessage());
            else if (rows.length() == 0) activity.text(column, "No payment requests yet.");
            else for (int index = 0; index < rows.length(); index++) {
                JSONObject row = Json.at(rows, index);
                String status = row.optString("status");
                unfinished |= Arrays.asList("awaiting_receipt", "pending_review").contains(status);
                // amount_minor is scaled by two decimal places. Any period other than "annual"
                // shows as Monthly, and "pending_review" shows as "pending review".
                activity.text(column, SubscriptionPresentation.name(row.optString("plan_id")) + " · "
                        + ("annual".equals(row.optString("period")) ? "Annual" : "Monthly") + " · PHP "
                        + NumberText.scaled(row.optLong("amount_minor"), 2) + "\n" + status.replace('_', ' '));
            }
            if (unfinished) activity.button(column, "Resume payment request", this::recovery);
            activity.button(column, "Back", back);
            activity.show("payments", column);
        });
    }

    /** Resumes the saved payment request, or the service's unfinished one, on the checkout screen. */
    private void recovery() {
        busy = true;
        // Shows the checkout at once, busy, with whatever request and QR are still held;
        // SubscriptionOrders then resumes it with null arguments.
        checkout();
        activity.background(() -> orders().checkout(activity.session(), null, null).optJSONObject("order"), this::shown);
    }

    /** A new CheckoutScreen for the request's current state. */
    private void checkout() {
        activity.page = "checkout";
        // receipt() reads the Vault again on every rebuild, so the screen always shows the receipt
        // currently held.
        activity.setContentView(new CheckoutScreen(activity, order, qr, receipt(), busy, notice, activity.dark(), activity.theme("palette"),
                new CheckoutScreen.Actions() {
                    @Override public void attach() { pick(); }
                    // Submits the receipt already held in the Vault.
                    @Override public void submit() { step(() -> orders().submitReceipt(activity.session()).optJSONObject("order")); }
                    @Override public void retry() { recovery(); }
                    @Override public void cancel() { cancelRequest(); }
                    @Override public void save() { saveQr(); }
                    @Override public void back() { open(); }
                }));
    }

    /** The receipt image held on this device for the request that shows, or null. */
    private byte[] receipt() {
        try {
            JSONObject held = orders().pending(activity.session()).optJSONObject("receipt");
            // A held receipt is used only when its order_id matches the request that shows. With
            // no request, or a different one, the result is null.
            return held == null || order == null || !order.optString("id").equals(held.optString("order_id")) ? null
                    : Base64.getDecoder().decode(held.optString("base64"));
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Runs one payment step off the UI thread while the screen shows it busy; the step answers the request's new state. */
    private void step(java.util.concurrent.Callable<JSONObject> task) {
        busy = true;
        checkout();
        activity.background(task, this::shown);
    }

    /** Shows the request's new state, or the step's failure over the last state; then loads the QR or follows the review. */
    private void shown(JSONObject next, Exception error) {
        busy = false;
        // On failure the request and QR stay as they were, so the last known state shows with the
        // message.
        if (error != null) notice = failure(error);
        else {
            // The same id keeps the loaded QR across checks; only a new request drops it.
            if (order == null || !order.optString("id").equals(next.optString("id"))) qr = null;
            order = next;
            notice = "";
        }
        checkout();
        String status = order == null ? "" : order.optString("status");
        // The QR is fetched only after a successful step, while awaiting a receipt, and only when
        // neither a QR nor a receipt is held.
        if (error == null && "awaiting_receipt".equals(status) && qr == null && receipt() == null) loadQr();
        // Removing first keeps at most one check queued. Each check ends in shown, which queues
        // the next, so checks repeat every 5 seconds while the request awaits review.
        if ("pending_review".equals(status)) { ui.removeCallbacks(follow); ui.postDelayed(follow, FOLLOW); }
        // An approved payment changes the subscription: the account's new entitlement is cached.
        if (error == null && "approved".equals(status)) activity.background(() -> {
            JSONObject session = activity.session();
            CustomerAccess.cache(activity, session, activity.api().get("/v1/bootstrap").optJSONObject("entitlement"), null);
            return session;
        }, (session, refused) -> { if (refused != null) activity.toast(refused.getMessage()); });
    }

    /** The payment code's own refusals show as they are; service and connection failures through checkoutFailure. */
    private static String failure(Exception error) {
        // The class is compared exactly, so only a plain IOException keeps its message as-is.
        // IOException subclasses, such as connection failures, go through checkoutFailure.
        return error.getClass() == IOException.class || error instanceof IllegalArgumentException ? error.getMessage()
                : SubscriptionOrders.checkoutFailure(error);
    }

    /** While the request awaits review and its screen shows, SubscriptionOrders follows it on the service. */
    private void follow() {
        // Checks stop without rescheduling once the checkout is left, a step runs, or the status
        // moves on.
        if (!"checkout".equals(activity.page) || busy || order == null || !"pending_review".equals(order.optString("status"))) return;
        // Resumes with the same null arguments as recovery, and the answer goes to shown.
        activity.background(() -> orders().checkout(activity.session(), null, null).optJSONObject("order"), this::shown);
    }

    private void loadQr() {
        // The id is captured so an answer that arrives after the request changed is dropped.
        String id = order.optString("id");
        activity.background(() -> activity.api().subscriptionQr(), (image, error) -> {
            if (order == null || !id.equals(order.optString("id")) || !"checkout".equals(activity.page)) return;
            qr = image;
            // The notice shows the error while qr takes whatever image the call returned.
            if (error != null) notice = error.getMessage();
            checkout();
        });
    }

    /** The image picker for the payment receipt. */
    private void pick() {
        try {
            // RECEIPT routes the picked image back through result.
            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), RECEIPT);
        } catch (RuntimeException noPicker) {
            activity.toast("No image picker is available.");
        }
    }

    /** Saves the receiving QR where the owner chooses. */
    private void saveQr() {
        String type;
        // The type comes from the QR's own bytes; an unknown format toasts and stops before any
        // picker opens.
        try { type = ImportSnapshot.imageType(qr); } catch (IOException unknown) { activity.toast(unknown.getMessage()); return; }
        try {
            // The file suffix is the type after its first six characters, so "image/png" gives
            // "png".
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(type).putExtra(Intent.EXTRA_TITLE, "STROL payment QR." + type.substring(6)), SAVE_QR);
        } catch (RuntimeException noSaver) {
            activity.toast("No app is available to save the QR.");
        }
    }

    /** The owner confirms, then the service cancels the request at its current revision. */
    private void cancelRequest() {
        // Captured so the dialog cancels the request that showed when it opened, even if a review
        // check replaces order meanwhile.
        JSONObject cancelling = order;
        new AlertDialog.Builder(activity).setTitle("Cancel this payment request?")
                .setMessage("Don't send payment for a cancelled request.")
                .setPositiveButton("Cancel request", (dialog, which) -> step(() -> {
                    JSONObject session = activity.session();
                    // The answer is checked against the cancelled id, then observe records it in
                    // the saved progress.
                    JSONObject cancelled = SubscriptionOrders.order(activity.api().post("/v1/subscription/orders/cancel",
                            Json.make("order_id", cancelling.optString("id"), "revision", cancelling.optLong("revision"))),
                            session, cancelling.optString("id"));
                    orders().observe(session, cancelled);
                    return cancelled;
                })).setNegativeButton("Keep request", null).show();
    }

    /** Answers the activity results this part started; false for any other. */
    boolean result(int request, int result, Intent data) {
        if (request != RECEIPT && request != SAVE_QR) return false;
        Uri uri = data == null ? null : data.getData();
        // Own request codes return true even when cancelled or when no request shows, so the
        // caller never passes them on.
        if (result != Activity.RESULT_OK || uri == null || order == null) return true;
        if (request == SAVE_QR) {
            // Captured now so the write uses the QR that showed when the save began.
            byte[] image = qr;
            activity.background(() -> {
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) { out.write(image); }
                return uri;
            }, (saved, error) -> activity.toast(error == null ? "QR saved." : error.getMessage()));
            return true;
        }
        // Captured here so the receipt is tied to the request that showed when the picker
        // returned.
        String id = order.optString("id");
        step(() -> {
            byte[] image;
            // Read to at most 440,000 bytes, so its base64 fits Api's 600,000-byte request body.
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) { image = Api.read(in, 440_000); }
            JSONObject session = activity.session();
            // The receipt is saved before it is submitted. If submitting fails, it stays held, so
            // recoverable stays true and Submit can send it again.
            orders().receipt(session, id, ImportSnapshot.imageType(image), Base64.getEncoder().encodeToString(image));
            return orders().submitReceipt(session).optJSONObject("order");
        });
        return true;
    }
}
