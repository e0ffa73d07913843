package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper implements AutoCloseable {
    private static final Object GATE = new Object();
    private final Context context;
    public final String workspaceId;
    public final String accountId;
    public final boolean local;

    private void useCheckoutServer(String checkoutId) {
        // View access is enough to resolve conflicts. Orders access is checked later, only when a
        // checkout belongs to an order.
        if (!can("inventory", false)) throw new IllegalArgumentException("Inventory view access required to review this checkout.");
        Set<String> checkouts = new HashSet<>();
        Set<String> products = new HashSet<>();
        checkouts.add(checkoutId);
        // Grow both sets until every linked checkout and product under review is covered.
        boolean grew;
        // Repeat until a full pass adds nothing, since a product picked up late can tie in a
        // checkout whose other products were seen earlier in the pass. The sets only grow and the
        // outbox is finite, so the loop ends.
        do {
            JSONArray entries = outbox(false);
            grew = false;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = Json.at(entries, i);
                if (!Arrays.asList("conflict", "rejected").contains(entry.optString("status"))) continue;
                String linked = checkoutFor(entry.optString("id"));
                String productId = entry.optJSONObject("operation").optString("entity_id");
                // Operations with no checkout line fall back to the checkout linked through the
                // product's order.
                if (linked.isEmpty()) linked = orderCheckout(productId);
                // An entry joins only when it shares a checkout or a product already under review.
                // Unrelated conflicts are left alone.
                if (checkouts.contains(linked) || products.contains(productId)) {
                    if (products.add(productId)) grew = true;
                    if (!linked.isEmpty() && checkouts.add(linked)) grew = true;
                }
            }
        } while (grew);
        Map<String, JSONObject> remotes = new HashMap<>();
        JSONArray entries = outbox(false);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = Json.at(entries, i);
            String productId = entry.optJSONObject("operation").optString("entity_id");
            if (products.contains(productId)
                    && Arrays.asList("conflict", "rejected").contains(entry.optString("status"))) {
                if (entry.optString("remote").isEmpty())
                    throw new IllegalArgumentException("Reconnect and fetch every checkout item's server version before whole-cart review.");
                remotes.put(productId, Json.obj(entry.optString("remote")));
            }
        }
        // Every product under review needs its server snapshot. An empty set also throws, so a
        // review never commits with nothing in it.
        if (remotes.size() != products.size() || products.isEmpty())
            throw new IllegalArgumentException("Whole checkout review is unavailable.");
        SQLiteDatabase db = getWritableDatabase();
        // Record replacements, status changes and the audit entry commit together. A throw partway
        // through, such as missing orders access, rolls back every product already replaced.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("status", "reviewed");
            for (String productId : products) {
                JSONObject remote = remotes.get(productId);
                // A server snapshot flagged absent means the server has no such record, so the
                // local copy is removed rather than overwritten.
                if (remote.optBoolean("absent")) db.delete("records", "id=?", new String[]{productId});
                else putRecord(remote);
                // Only conflict and rejected rows become reviewed. Pending or applied rows for the
                // same product keep their status.
                db.update("outbox", values, "entity_id=? AND status IN ('conflict','rejected')", new String[]{productId});
                db.update("sales", values, "product_id=? AND status IN ('conflict','rejected')", new String[]{productId});
                db.update("losses", values, "product_id=? AND status IN ('conflict','rejected')", new String[]{productId});
            }
            for (String linked : checkouts) {
                JSONObject body = checkoutBody(linked);
                if (body.has("order_id")) {
                    if (!can("orders", false)) throw new IllegalArgumentException("Orders view access required for whole-order review.");
                    String orderId = body.optString("order_id");
                    String remoteOrder = meta("order_remote:" + orderId, "");
                    if (remoteOrder.isEmpty()) throw new IllegalArgumentException("Reconnect to fetch the current order before review.");
                    JSONObject order = Json.obj(remoteOrder);
                    if (order.optBoolean("absent")) db.delete("records", "id=?", new String[]{orderId});
                    else putRecord(order);
                    // After the order is replaced by its server version, its local checkout links
                    // are dropped.
                    db.delete("order_checkouts", "order_id=?", new String[]{orderId});
                }
                db.update("checkouts", values, "id=? AND status IN ('conflict','rejected')", new String[]{linked});
            }
            audit(Json.make("id", UUID.randomUUID().toString(), "actor", actor(), "action", "whole checkout reviewed",
                    "entity_type", "product", "entity_id", checkoutId, "before", JSONObject.NULL, "after",
                    Json.make("checkout_id", checkoutId, "items", products.size()), "client_time", now(), "server_time",
                    JSONObject.NULL, "status", "local review"), true);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    public synchronized void arrangeProduct(String moving, String anchor, boolean after) {
        // The static GATE serializes work across every Store instance, not just this one.
        synchronized (GATE) {
            if (!can("inventory", false)) throw new IllegalArgumentException("Current inventory view access is required.");
            orderMeta("product_personal_order_v1", ProductOrder.move(productDisplayIds(), moving, anchor, after).toString());
        }
    }
    public synchronized boolean blocked() {
        synchronized (GATE) {
            // Local workspaces are never blocked. Any non-empty blocked value blocks a server
            // workspace.
            return !local && !meta("blocked", "").isEmpty();
        }
    }
    public synchronized boolean can(String area, boolean write) {
        synchronized (GATE) {
            // A blocked workspace denies everything. Writes also need CustomerAccess, and an area
            // missing from permissions counts as none.
            return !blocked() && (!write || CustomerAccess.write(context, this)) && Rules.can(permissions().optString(area, "none"), write);
        }
    }
    public synchronized JSONObject actor() {
        synchronized (GATE) {
            return Json.make("id", accountId, "name", meta("actor_name", local ? "Local test owner" : "Account"));
        }
    }
    public synchronized boolean canSeeActivity(JSONObject entry) {
        synchronized (GATE) {
            return !blocked() && NotePolicy.visible(entry, permissions(), local || "owner".equals(meta("role", "member")));
        }
    }
    public synchronized String activityId(JSONObject entry) {
        synchronized (GATE) {
        // Server activity uses its own id. Device activity prefers its activity_id, then its
        // operation id, and an empty result means no unique server target.
        if (!entry.optBoolean("device_activity")) return entry.optString("id");
        String id = NotePolicy.optionalIdentity(entry, "activity_id");
        if (!id.isEmpty()) return id;
        String operationId = NotePolicy.optionalIdentity(entry, "operation_id");
        // A colliding operation id could match more than one activity, so it resolves to nothing.
        if (operationId.isEmpty() || operationCollision(operationId)) return "";
        return linkedActivity(operationId);
        }
    }
    private void validate(String kind, JSONObject body) {
        JSONObject custom = body.optJSONObject("custom_fields");
        // Any value for a deleted field rejects the whole body, so removed data cannot be resaved
        // from a stale form.
        if (custom != null) for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
            if (fieldDeleted(keys.next())) throw new IllegalArgumentException("A removed field is still in this form. Reopen the editor; removed values cannot be saved again.");
        }
        if (Arrays.asList("product", "service").contains(kind)) for (String tier : new String[]{"standard", "discounted"}) {
            // Sending either the amount or the currency of a tier needs price edit access. Each
            // tier is then checked against the workspace currency.
            if ((body.has(PricePolicy.amount(tier)) || body.has(PricePolicy.currency(tier))) && !can("prices", true)) throw new IllegalArgumentException("Price edit access required.");
            PricePolicy.validate(body, tier, Json.obj(meta("settings", "{}")).optString("currency"));
        }
        if ("settings".equals(kind) && body.has("time_zone")) SalesPolicy.zone(body);
        if (body.has("stock_warning")) {
            if (!"product".equals(kind)) throw new IllegalArgumentException("Stock warnings apply only to products.");
            if (!body.isNull("stock_warning")) CatalogPolicy.validateWarning(body.optJSONObject("stock_warning"));
        }
        if ("settings".equals(kind) && body.has("home")) {
            Set<String> fieldIds = new HashSet<>();
            JSONArray fields = records("field", false);
            for (int i = 0; i < fields.length(); i++) fieldIds.add(Json.at(fields, i).optString("id"));
            CatalogPolicy.validateHome(body.optJSONObject("home"), fieldIds,
                    Json.obj(meta("settings", "{}")).optJSONObject("home"));
        }
        // These properties are set only by the store, never taken from a submitted body.
        if (body.has("stock_milli") || body.has("actor") || body.has("permissions")
                || body.has("role"))
            throw new IllegalArgumentException("Reserved record property.");
        // A non-numeric amount_minor reads as -1 and is rejected. The valid range is 0 to
        // 9000000000000.
        if (body.has("amount_minor") && (body.optLong("amount_minor", -1) < 0
                || body.optLong("amount_minor") > 9000000000000L))
            throw new IllegalArgumentException("Invalid price.");
        if ("product".equals(kind) || "service".equals(kind)) {
            String category = body.optString("category_id");
            if (!category.isEmpty()) {
                JSONObject categoryRecord = record(category);
                if (categoryRecord == null || categoryRecord.optBoolean("archived")
                        || !"category".equals(categoryRecord.optString("type")))
                    throw new IllegalArgumentException("Choose an active category.");
            }
            JSONObject values = body.optJSONObject("custom_fields");
            JSONArray fields = records("field", false);
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = Json.at(fields, i).optJSONObject("data");
                // Users without price edit access are not held to required amount fields they
                // could not fill.
                if ("amount".equals(field.optString("field_type")) && !can("prices", true)) continue;
                String id = Json.at(fields, i).optString("id");
                Object value = values == null ? null : values.opt(id);
                // Null, JSON null and whitespace-only values all count as missing.
                if (field.optBoolean("required") && (value == null || value == JSONObject.NULL
                        || value.toString().trim().isEmpty()))
                    throw new IllegalArgumentException(field.optString("name") + " is required.");
            }
        }
        if ("field".equals(kind)) {
            if ("amount".equals(body.optString("field_type")) && !can("prices", true))
                throw new IllegalArgumentException("Price edit permission is required for monetary fields.");
            String type = body.optString("field_type");
            if (!Arrays.asList(Rules.FIELD_TYPES).contains(type))
                throw new IllegalArgumentException("Invalid field type.");
            if ("choice".equals(type) && (body.optJSONArray("choices") == null
                    || body.optJSONArray("choices").length() == 0))
                throw new IllegalArgumentException("Add at least one choice.");
        }
    }
    public synchronized boolean canUndo(String id) {
        synchronized (GATE) {
            JSONObject entry = sale(id);
            JSONObject product = entry == null ? null : record(entry.optString("product_id"));
            return can("inventory", true) && product != null
                    && !Arrays.asList("conflict", "rejected").contains(state(entry.optString("product_id")))
                    && product.optJSONObject("data").optLong("stock_milli") <= 9000000000000L - entry.optLong("quantity_milli")
                    && entry != null && "sale".equals(entry.optString("kind")) && SalesPolicy.counted(entry.optString("status"))
                    && !undone(id) && (local || "owner".equals(meta("role", "member")) || ownSale(entry));
        }
    }
    public synchronized boolean canUndoLoss(String id) {
        synchronized (GATE) {
            JSONObject entry = loss(id);
            JSONObject product = entry == null ? null : record(entry.optString("product_id"));
            return can("inventory", true) && product != null
                    && !Arrays.asList("conflict", "rejected").contains(state(entry.optString("product_id")))
                    && product.optJSONObject("data").optLong("stock_milli") <= 9000000000000L - entry.optLong("quantity_milli")
                    && entry != null && "loss".equals(entry.optString("kind")) && SalesPolicy.counted(entry.optString("status"))
                    && !lossUndone(id) && (local || "owner".equals(meta("role", "member")) || ownSale(entry));
        }
    }
    public synchronized String checkout(String id, JSONArray lines) {
        return checkoutInternal(id, lines, null);
    }
    public synchronized JSONObject checkoutBody(String id) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM checkouts WHERE id=?", new String[]{id})) {
                if (!cursor.moveToFirst()) throw new IllegalArgumentException("Checkout unavailable.");
                return Json.obj(cursor.getString(0));
            }
        }
    }
    public synchronized String checkoutFor(String operationId) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT checkout_id FROM checkout_lines WHERE operation_id=?", new String[]{operationId})) {
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            }
        }
    }
    public synchronized JSONObject checkoutInvoice(String id) {
        try {
            synchronized (GATE) {
                if (!local) {
                    // For server workspaces, an imported invoice wins and skips the local
                    // permission and state checks below.
                    try (ImportedHistory history = new ImportedHistory(context, this)) {
                        JSONObject imported = history.invoice(id);
                        if (imported != null) return imported;
                    }
                }
                if (!can("inventory", false) || !can("prices", false))
                    throw new IllegalArgumentException("Inventory and price view access are required for the invoice.");
                String state = checkoutState(id);
                // Only these states have settled sale snapshots. Conflicted or rejected checkouts
                // need review first.
                if (!Arrays.asList("pending", "local only", "applied", "duplicate").contains(state))
                    throw new IllegalArgumentException("This checkout needs review; no invoice is available.");
                JSONArray operations = checkoutBody(id).optJSONArray("operations");
                JSONArray events = new JSONArray();
                // Sales are read in checkout_lines position order. Each must match the operation
                // at the same index and still be counted, so a reordered, missing or uncounted
                // line blocks the invoice.
                try (Cursor cursor = getReadableDatabase().rawQuery("SELECT s.body,s.status FROM sales s JOIN checkout_lines l ON s.id=l.operation_id WHERE l.checkout_id=? ORDER BY l.position", new String[]{id})) {
                    while (cursor.moveToNext()) {
                        JSONObject event = Json.obj(cursor.getString(0));
                        Json.put(event, "status", cursor.getString(1));
                        int position = events.length();
                        if (position >= operations.length()
                                || !Json.at(operations, position).optString("id").equals(event.optString("id"))
                                || !SalesPolicy.counted(event.optString("status")))
                            throw new IllegalArgumentException("Invoice sale snapshots need review.");
                        events.put(event);
                    }
                }
                // Equal counts also catch operations with no sale row. An empty checkout has no
                // invoice.
                if (events.length() != operations.length() || events.length() == 0)
                    throw new IllegalArgumentException("Invoice sale snapshots are incomplete.");
                // A counted correction of any line blocks the invoice.
                try (Cursor cursor = getReadableDatabase().rawQuery("SELECT s.status FROM sales s JOIN checkout_lines l ON s.sale_id=l.operation_id WHERE l.checkout_id=? AND s.id<>s.sale_id", new String[]{id})) {
                    while (cursor.moveToNext()) {
                        if (SalesPolicy.counted(cursor.getString(0)))
                            throw new IllegalArgumentException("This sale has a correction. Review its sales history before requesting an invoice.");
                    }
                }
                String business = meta("invoice_business:" + id, name());
                return Json.make("checkout_id", id, "business", business, "status", state,
                        "client_time", Json.at(operations, 0).optString("client_time"),
                        "time_zone", Json.at(events, 0).optString("time_zone", "Asia/Manila"), "events", events);
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }
    public synchronized String appendNote(JSONObject target, String body) {
        String id;
        // Imported notes and targets the user cannot see are refused before anything is written.
        // The request carries activity_id when the target resolves, and otherwise operation_id
        // only if it is non-empty, not an order-checkout operation and not colliding. With neither
        // identity the stored request is empty and the note stays on this device. Colliding
        // targets are held, other unresolved ones stay pending with an explanatory error, and
        // local workspaces never schedule a sync.
        synchronized (GATE) { if (target.has("provenance")) throw new IllegalArgumentException("Imported local notes are read-only. The original actor and text stay preserved."); if (!can("activity", true) || !canSeeActivity(target)) throw new IllegalArgumentException("Activity edit and target visibility are required to add notes."); id = UUID.randomUUID().toString(); String createdAt = CartPolicy.clientTime(), target_id = activityId(target), operation = target.optBoolean("device_activity") ? NotePolicy.optionalIdentity(target, "operation_id") : ""; JSONObject request = Json.make("workspace_id", workspaceId, "id", id, "text", Rules.text(body, 1000, true), "client_time", createdAt); if (!target_id.isEmpty()) Json.put(request, "activity_id", target_id); else if (!operation.isEmpty() && !operation.startsWith("order-checkout:") && !operationCollision(operation)) Json.put(request, "operation_id", operation); ContentValues values = new ContentValues(); values.put("id", id); values.put("activity_id", local || (target_id.isEmpty() && operation.isEmpty()) ? target.optString("id") : target_id); values.put("operation_id", operation); values.put("target_type", target.optString("entity_type")); values.put("text", request.optString("text")); values.put("actor", actor().toString()); values.put("client_time", createdAt); values.put("status", local ? "local only" : target_id.isEmpty() && operationCollision(operation) ? "held" : "pending"); values.put("error", !local && target_id.isEmpty() && operationCollision(operation) ? "Target identity collision · Select the exact server activity before adding a new note." : !local && target_id.isEmpty() && (operation.isEmpty() || operation.startsWith("order-checkout:")) ? "Waiting for the exact server activity target. Note remains saved on this device." : ""); values.put("request", request.has("activity_id") || request.has("operation_id") ? request.toString() : ""); getWritableDatabase().insertOrThrow("activity_notes", null, values); if (!local) SyncJob.schedule(context); }
        return id;
    }
}
