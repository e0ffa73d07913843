/*
 * Drives a subscription payment flow against a remote API, keeping each account's progress in the
 * injected Storage under the key from scope(session). prepare saves a "create" request with a
 * random request_id, and create posts it and moves the verified order into "last_order". receipt
 * stages a "receipt" image and submitReceipt posts it, while observe merges server snapshots of an
 * order back into the same state. checkout chains these steps: it lists server orders, resumes an
 * unfinished one or prepares and creates a request, and recovers from 409 conflicts. Each public
 * mutator is synchronized and reloads state from storage before writing.
 */
package com.valbelix.inventoryworkspace;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubscriptionOrders {
    /**
     * Holds one JSON state object per scope string; load may return null, which state() turns into
     * an empty object.
     */
    public interface Storage {
        JSONObject load(String scope) throws Exception;
        void save(String scope, JSONObject state) throws Exception;
    }

    private final Storage storage;

    public SubscriptionOrders(Storage storage) { this.storage = storage; }

    /**
     * Checks plan and term against fixed lists. If a request is already saved, it returns a copy
     * of it only when plan and period match, so a retry reuses the same request_id instead of
     * minting another. A saved unfinished last_order blocks any new request.
     */
    public synchronized JSONObject prepare(JSONObject session, String plan, String period) throws Exception {
        if (!Arrays.asList("basic", "standard", "business").contains(plan)
                || !Arrays.asList("monthly", "annual").contains(period))
            throw new IllegalArgumentException("Choose an available plan and term.");
        JSONObject state = state(session);
        JSONObject existing = state.optJSONObject("create");
        if (existing != null) {
            if (!plan.equals(existing.optString("plan_id"))
                    || !period.equals(existing.optString("period")))
                throw new IllegalArgumentException("Retry the saved unconfirmed request before choosing another plan.");
            return Json.copy(existing);
        }
        if (unfinished(state.optJSONObject("last_order")))
            throw new IllegalArgumentException("An unfinished payment is already saved. Resume it before choosing another plan.");
        JSONObject request = Json.make(
                "request_id", UUID.randomUUID().toString(),
                "plan_id", plan,
                "period", period);
        Json.put(state, "create", request);
        storage.save(scope(session), state);
        return Json.copy(request);
    }

    /**
     * Posts the saved request, never the caller's copy, and only when both are canonically equal.
     * State is changed only after every check passes, so on any failure the saved request stays
     * for a retry.
     */
    public synchronized JSONObject create(JSONObject session, JSONObject request) throws Exception {
        JSONObject state = state(session);
        JSONObject saved = state.optJSONObject("create");
        if (saved == null || !CartPolicy.canonical(saved)
                .equals(CartPolicy.canonical(request)))
            throw new IOException("Saved payment request changed.");
        JSONObject response = new Api(session.optString("origin"),
                session.optString("token")).post("/v1/subscription/orders", saved);
        // Passing request_id as the expected id means the returned order's id must equal the
        // request_id.
        JSONObject order = order(response, session, request.optString("request_id"));
        if (!request.optString("plan_id").equals(order.optString("plan_id"))
                || !request.optString("period").equals(order.optString("period")))
            throw new IOException("Payment quote differs. Retry the saved request.");
        if (order.has("request_id")
                && !request.optString("request_id").equals(order.optString("request_id")))
            throw new IOException("Payment quote request identity differs.");
        state.remove("create");
        Json.put(state, "last_order", order);
        storage.save(scope(session), state);
        return response;
    }

    /**
     * Staging the identical receipt again is accepted, but a different image is refused while one
     * is pending, so a retry always resends the same bytes.
     */
    public synchronized void receipt(JSONObject session, String orderId, String type, String base64) throws Exception {
        JSONObject state = state(session);
        JSONObject next = Json.make(
                "order_id", NotePolicy.identity(orderId),
                "content_type", type,
                "base64", base64);
        JSONObject pending = state.optJSONObject("receipt");
        if (pending != null && !CartPolicy.canonical(pending)
                .equals(CartPolicy.canonical(next)))
            throw new IllegalArgumentException("Retry the previously saved receipt before selecting another image.");
        Json.put(state, "receipt", next);
        storage.save(scope(session), state);
    }

    /**
     * Clears the staged receipt only when the returned order verifies for that order_id and
     * reports receipt_submitted true; otherwise the receipt stays saved.
     */
    public synchronized JSONObject submitReceipt(JSONObject session) throws Exception {
        JSONObject state = state(session);
        JSONObject pending = state.optJSONObject("receipt");
        if (pending == null) throw new IllegalArgumentException("Select a payment receipt first.");
        JSONObject response = new Api(session.optString("origin"),
                session.optString("token")).post("/v1/subscription/orders/receipt", pending);
        JSONObject order = order(response, session, pending.optString("order_id"));
        if (!order.optBoolean("receipt_submitted"))
            throw new IOException("Receipt submission was not confirmed. Retry the saved image.");
        state.remove("receipt");
        Json.put(state, "last_order", order);
        storage.save(scope(session), state);
        return response;
    }

    /**
     * Validates the snapshot through order() by wrapping it as a response. last_order is replaced
     * only when it is empty or holds the same id, so a snapshot of another order never overwrites
     * the tracked one.
     */
    public synchronized void observe(JSONObject session, JSONObject expectedOrder) throws Exception {
        String orderId = expectedOrder.optString("id");
        JSONObject order = order(Json.make("order", expectedOrder), session, orderId);
        JSONObject state = state(session);
        JSONObject current = state.optJSONObject("last_order");
        // Ignore responses older than the revision already stored.
        if (current != null && orderId.equals(current.optString("id"))
                && order.optLong("revision") < current.optLong("revision")) return;
        // Equal revisions fall through, so a snapshot at revision 5 replaces a stored revision 5
        // but not a stored 6.
        boolean changed = false;
        if (current == null || orderId.equals(current.optString("id"))) {
            Json.put(state, "last_order", Json.copy(order));
            changed = true;
        }
        // A pending receipt for this order is dropped once the order is approved, rejected or
        // cancelled, since nothing remains to submit.
        JSONObject pending = state.optJSONObject("receipt");
        if (pending != null && orderId.equals(pending.optString("order_id"))
                && Arrays.asList("approved", "rejected", "cancelled")
                        .contains(order.optString("status"))) {
            state.remove("receipt");
            changed = true;
        }
        if (changed) storage.save(scope(session), state);
    }

    /**
     * Returns the stored state as loaded, or an empty object when nothing is stored.
     */
    public synchronized JSONObject pending(JSONObject session) throws Exception {
        return state(session);
    }

    /**
     * Without a saved create request, an unfinished server order is resumed. With plan null and
     * nothing saved, only the remembered last_order is reopened, and only if the server still
     * lists it. Otherwise the saved or newly prepared request is posted, unless the active order
     * already carries its request_id.
     */
    public synchronized JSONObject checkout(JSONObject session, String plan, String period) throws Exception {
        JSONArray visible = currentOrders(session);
        JSONObject active = activeOrder(visible);
        JSONObject state = state(session);
        JSONObject dormant = state.optJSONObject("create");
        boolean liveRequest = dormant != null;
        if (!liveRequest && active != null) {
            observe(session, active);
            return Json.make("order", active, "resumed", true);
        }
        JSONObject request = dormant;
        // true when reusing a request saved by an earlier call, false once prepare builds one
        // here.
        boolean requested = true;
        if (request == null) {
            if (plan == null) {
                JSONObject remembered = state.optJSONObject("last_order");
                if (remembered != null) for (int index = 0; index < visible.length(); ++index)
                    if (remembered.optString("id").equals(Json.at(visible, index).optString("id")))
                        return Json.make("order", Json.at(visible, index), "resumed", true);
                throw new IOException("No unfinished payment request was found.");
            }
            request = prepare(session, plan, period);
            requested = false;
        }
        // create requires the order id to equal the request_id, so an active order with that id
        // means an earlier post reached the server even if its reply was lost; the request is
        // resolved without posting again.
        if (active != null && request.optString("request_id").equals(active.optString("id"))) {
            sameTerms(request, active);
            resolvedCreate(session, request, active);
            return Json.make("order", active, "resumed", true);
        }
        try {
            JSONObject created = create(session, request);
            JSONObject accepted = order(created, session, request.optString("request_id"));
            // When the created order is already approved, rejected or cancelled, an unfinished
            // order listed by the server takes precedence.
            if (!unfinished(accepted)) {
                JSONObject latest = activeOrder(currentOrders(session));
                if (latest != null) {
                    observe(session, latest);
                    return Json.make("order", latest, "resumed", true);
                }
            }
            // Since a null plan with nothing saved has already thrown, this flag is true exactly
            // when a previously saved request was reused.
            Json.put(created, "resumed", liveRequest || plan == null || requested);
            return created;
        } catch (Api.Failure failure) {
            // The server refused the plan for current usage, so the saved request is moved to
            // rejected_create, letting a later checkout start fresh; the failure is still
            // rethrown.
            if (failure.http == 409
                    && "subscription_usage_exceeded".equals(failure.code)) {
                JSONObject current = state(session);
                JSONObject saved = current.optJSONObject("create");
                if (saved == null || !CartPolicy.canonical(saved)
                        .equals(CartPolicy.canonical(request)))
                    throw new IOException("Saved payment request changed.");
                Json.put(current, "rejected_create", Json.copy(saved));
                current.remove("create");
                storage.save(scope(session), current);
                throw failure;
            }
            // For a pending-order conflict, the server's unfinished order is adopted and the saved
            // request cleared. Any other failure propagates with the request kept.
            if (failure.http != 409
                    || !"subscription_order_pending".equals(failure.code)) throw failure;
            JSONObject latest = activeOrder(currentOrders(session));
            if (latest == null) throw failure;
            resolvedCreate(session, request, latest);
            return Json.make("order", latest, "resumed", true);
        }
    }

    /**
     * Validates every listed order through order() with no expected id and refuses a list holding
     * more than one unfinished order, because activeOrder takes only the first. Entries matching
     * the local last_order or pending receipt go through observe, so local state tracks the server
     * before checkout decides.
     */
    private JSONArray currentOrders(JSONObject session) throws Exception {
        JSONObject response = new Api(session.optString("origin"),
                session.optString("token")).get("/v1/subscription/orders");
        JSONArray orders = response.optJSONArray("orders");
        if (orders == null) throw new IOException("Payment requests could not be verified.");
        int unfinishedCount = 0;
        for (int index = 0; index < orders.length(); ++index)
            if (unfinished(order(Json.make("order", Json.at(orders, index)),
                    session, null))) unfinishedCount++;
        if (unfinishedCount > 1)
            throw new IOException("More than one unfinished payment was returned.");
        JSONObject local = state(session);
        JSONObject lastOrder = local.optJSONObject("last_order");
        JSONObject pendingReceipt = local.optJSONObject("receipt");
        for (int index = 0; index < orders.length(); ++index)
            if ((lastOrder != null && lastOrder.optString("id")
                            .equals(Json.at(orders, index).optString("id")))
                    || (pendingReceipt != null && pendingReceipt.optString("order_id")
                            .equals(Json.at(orders, index).optString("id"))))
                observe(session, Json.at(orders, index));
        return orders;
    }

    /**
     * Returns the first unfinished order, or null when none is unfinished, including for an empty
     * list.
     */
    private static JSONObject activeOrder(JSONArray orders) {
        for (int index = 0; index < orders.length(); ++index)
            if (unfinished(Json.at(orders, index))) return Json.at(orders, index);
        return null;
    }

    /**
     * A null order counts as finished.
     */
    private static boolean unfinished(JSONObject order) {
        return order != null && Arrays.asList(
                "awaiting_receipt", "pending_review").contains(order.optString("status"));
    }

    private static void sameTerms(JSONObject request, JSONObject order) throws IOException {
        if (!request.optString("plan_id").equals(order.optString("plan_id"))
                || !request.optString("period").equals(order.optString("period")))
            throw new IOException("Saved payment quote differs from the request.");
    }

    /**
     * Replaces the saved request with an order the server already holds, after confirming the
     * saved request still matches the one being resolved.
     */
    private void resolvedCreate(JSONObject session, JSONObject request, JSONObject order) throws Exception {
        JSONObject state = state(session);
        JSONObject saved = state.optJSONObject("create");
        if (saved == null || !CartPolicy.canonical(saved)
                .equals(CartPolicy.canonical(request)))
            throw new IOException("Saved payment request changed.");
        state.remove("create");
        Json.put(state, "last_order", Json.copy(order));
        storage.save(scope(session), state);
    }

    /**
     * Returns a working object; edits reach storage only through an explicit save.
     */
    private JSONObject state(JSONObject session) throws Exception {
        JSONObject value = storage.load(scope(session));
        return value != null ? value : new JSONObject();
    }

    /**
     * Joins a fixed prefix, the normalized endpoint and the account identity with newlines before
     * hashing, so each origin and account pair gets its own storage slot.
     */
    public static String scope(JSONObject session) {
        return Rules.hash("inventory-payments\n"
                + Rules.endpoint(session.optString("origin")) + "\n"
                + NotePolicy.identity(session.optString("account_id")));
    }

    /**
     * Requires an "order" object owned by the session account, with a non-empty id, an id equal to
     * expectedId when given, currency PHP and one of five known statuses. Every failure is an
     * IOException, which callers treat as retryable and so keep their saved state.
     */
    public static JSONObject order(JSONObject response, JSONObject session, String expectedId) throws IOException {
        JSONObject order = response.optJSONObject("order");
        if (order == null
                || !session.optString("account_id")
                        .equals(order.optString("owner_account_id"))
                || NotePolicy.optionalIdentity(order, "id").isEmpty()
                || (expectedId != null && !expectedId.equals(order.optString("id")))
                || !"PHP".equals(order.optString("currency"))
                || !Arrays.asList(
                        "awaiting_receipt", "pending_review", "approved",
                        "rejected", "cancelled").contains(order.optString("status")))
            throw new IOException("Payment request response could not be verified. Retry the saved request.");
        // Both must be whole numbers from 1 to 9_000_000_000_000; the range error from integer is
        // rethrown as an IOException.
        try {
            SubscriptionPolicy.integer(order.opt("amount_minor"), 1, 9_000_000_000_000L);
            SubscriptionPolicy.integer(order.opt("revision"), 1, 9_000_000_000_000L);
        } catch (Exception failure) {
            throw new IOException("Payment request amount/revision is invalid.");
        }
        return order;
    }

    /**
     * Checks known API codes first, then 401 or 403, then transport failures, and otherwise falls
     * back to a generic message. Apart from the code-specific cases, the messages tell the user
     * the saved request is kept.
     */
    public static String checkoutFailure(Exception failure) {
        if (failure instanceof Api.Failure) {
            Api.Failure api = (Api.Failure) failure;
            if ("subscription_usage_exceeded".equals(api.code))
                return "This plan does not cover your current stores, staff or products. Your current access is unchanged. Review your plan choice in STROL.";
            if ("subscription_order_pending".equals(api.code))
                return "An unfinished payment already exists. Resume payment to verify and open that request.";
            if ("subscription_interval_change_at_renewal".equals(api.code))
                return "A different billing period can be selected at renewal. Your current access is unchanged.";
            if ("subscription_downgrade_at_renewal".equals(api.code))
                return "A lower plan can be selected at renewal. Your current access is unchanged.";
            if ("subscription_prepaid_limit".equals(api.code))
                return "A future subscription period is already saved. Review your current payment history.";
            if (api.http == 401 || api.http == 403)
                return "Your payment access needs verification. Reopen STROL and verify your account before continuing.";
        }
        if (failure instanceof Api.NotSent
                || failure instanceof SocketTimeoutException
                || failure instanceof UnknownHostException
                || failure instanceof ConnectException)
            return "The connection was interrupted. Your saved request is retained. Resume payment to verify it before trying another payment.";
        return "We couldn’t verify that payment step. Your saved request is retained. Resume payment to check its current status.";
    }
}
