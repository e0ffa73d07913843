package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper implements AutoCloseable {
    private static final Object GATE = new Object();
    private volatile boolean retired;
    private final Context context;
    public final String accountId;
    public final String workspaceId;
    public final boolean local;
    private volatile boolean closed;

    /**
     * Takes this store's monitor and then the shared static GATE, as every other method here does.
     * GATE serializes work across all Store instances, not just this one.
     */
    public synchronized void checkoutOutcome(JSONObject receipt) {
        synchronized (GATE) {
            String checkoutId = receipt.optString("checkout_id");
            String status = receipt.optString("status");
            // The status is checked before the pending check, so an unknown status throws even for
            // a checkout that is already settled.
            if (!Arrays.asList("applied", "duplicate", "conflict", "rejected").contains(status)) {
                throw new IllegalArgumentException("Unknown checkout status; whole cart remains pending.");
            }
            // A checkout that is already settled, or missing (state ""), is left alone, so a
            // repeated receipt changes nothing.
            if (!"pending".equals(checkoutState(checkoutId))) {
                return;
            }
            JSONArray rows = checkoutRows(checkoutId);
            JSONArray results = receipt.optJSONArray("results");
            // Results are matched to rows by position, so the counts must be equal. An empty cart
            // is never settled.
            if (results == null || results.length() != rows.length() || rows.length() == 0) {
                throw new IllegalArgumentException("Incomplete checkout receipt; whole cart remains pending.");
            }
            boolean succeeded = "applied".equals(status) || "duplicate".equals(status);
            JSONObject body = checkoutBody(checkoutId);
            // Computed before any write, so a failure here also leaves the whole cart pending.
            JSONObject order = orderSuccess(receipt, body, status);
            // Every line must match before anything is written.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = Json.at(rows, i);
                JSONObject operation = row.optJSONObject("operation");
                JSONObject result = Json.at(results, i);
                JSONObject record = result.optJSONObject("record");
                if (!row.optString("id").equals(result.optString("id"))
                        || !status.equals(result.optString("status"))) {
                    throw new IllegalArgumentException("Checkout line receipt mismatch; whole cart remains pending.");
                }
                if (record != null && (!operation.optString("entity_id").equals(record.optString("id"))
                        || !"product".equals(record.optString("type")))) {
                    throw new IllegalArgumentException("Checkout record mismatch.");
                }
                if (succeeded) {
                    SalesPolicy.validate(result.optJSONObject("sale"), true);
                    JSONObject sale = result.optJSONObject("sale");
                    // A successful line needs a stored record with revision 1 or higher. Its sale
                    // must name this line as both sale_id and id, name the row's product, and
                    // carry the same quantity_milli as the queued payload.
                    if (record == null || record.optJSONObject("data") == null || record.optLong("revision") < 1L
                            || !"sale".equals(sale.optString("kind"))
                            || !row.optString("id").equals(sale.optString("sale_id"))
                            || !row.optString("id").equals(sale.optString("id"))
                            || !operation.optString("entity_id").equals(sale.optString("product_id"))
                            || sale.optLong("quantity_milli")
                            != operation.optJSONObject("payload").optLong("quantity_milli")) {
                        throw new IllegalArgumentException("Checkout sale receipt mismatch.");
                    }
                    // For an order-backed cart, the sale must repeat the saved quote line at the
                    // same index for amount, currency, name and unit. The check only runs when
                    // prices can be read.
                    if (body.has("order_id") && can("prices", false)) {
                        JSONObject quote = Json.at(Json.obj(checkoutReview(checkoutId)).optJSONArray("lines"), i);
                        if (!String.valueOf(quote.opt("amount_minor"))
                                .equals(String.valueOf(sale.opt("amount_minor")))
                                || !quote.optString("currency").equals(sale.optString("currency"))
                                || !quote.optString("name").equals(sale.optString("product_name"))
                                || !quote.optString("unit").equals(sale.optString("unit"))) {
                            throw new IllegalArgumentException("Saved order quote receipt mismatch.");
                        }
                    }
                } else if (result.optJSONObject("sale") != null) {
                    throw new IllegalArgumentException("Failed checkout cannot contain a sale receipt.");
                }
            }
            // Line outcomes, the checkout row and the order outcome commit together or not at all.
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (int i = 0; i < results.length(); i++) {
                    outcomeInternal(Json.at(results, i), false);
                }
                ContentValues values = new ContentValues();
                values.put("status", status);
                // A missing error is stored as an empty string.
                values.put("error", receipt.opt("error") == null ? "" : receipt.opt("error").toString());
                values.put("receipt", receipt.toString());
                orderOutcome(receipt, body, order);
                db.update("checkouts", values, "id=?", new String[]{checkoutId});
                // Holds spread only after a failed checkout.
                if (!succeeded) {
                    propagateCheckoutHolds();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public synchronized boolean checkoutReady(String checkoutId) {
        synchronized (GATE) {
            if (!"pending".equals(checkoutState(checkoutId))) {
                return false;
            }
            JSONObject body = checkoutBody(checkoutId);
            // An order-backed checkout also needs order and inventory write access and price read
            // access. It is not ready while any pending outbox entry still targets the order
            // itself.
            if (body.has("order_id")) {
                if (!can("orders", true) || !can("inventory", true) || !can("prices", false)) {
                    return false;
                }
                String orderId = body.optString("order_id");
                JSONArray pending = outbox(true);
                for (int i = 0; i < pending.length(); i++) {
                    if (orderId.equals(Json.at(pending, i).optJSONObject("operation").optString("entity_id"))) {
                        return false;
                    }
                }
            }
            JSONArray rows = checkoutRows(checkoutId);
            Set<String> lineIds = new HashSet<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = Json.at(rows, i);
                lineIds.add(row.optString("id"));
                // Every line must belong to the current account and still be pending.
                if (!accountId.equals(row.optJSONObject("actor").optString("id"))
                        || !"pending".equals(row.optString("status"))) {
                    return false;
                }
            }
            // No earlier outside work may touch a product of this cart.
            JSONArray pending = outbox(true);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = Json.at(rows, i);
                String entityId = row.optJSONObject("operation").optString("entity_id");
                // The outbox is scanned in order only up to this line's own entry. An earlier
                // entry on the same product blocks the cart unless it is another line of this
                // cart.
                for (int j = 0; j < pending.length(); j++) {
                    JSONObject queued = Json.at(pending, j);
                    if (queued.optString("id").equals(row.optString("id"))) {
                        break;
                    }
                    if (entityId.equals(queued.optJSONObject("operation").optString("entity_id"))
                            && !lineIds.contains(queued.optString("id"))) {
                        return false;
                    }
                }
            }
            // An empty cart is never ready.
            return rows.length() > 0;
        }
    }

    public synchronized String checkoutState(String checkoutId) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase()
                    .rawQuery("SELECT status FROM checkouts WHERE id=?", new String[]{checkoutId})) {
                // An unknown checkout id yields "".
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            }
        }
    }

    @Override
    public synchronized void close() {
        // Repeated close calls do nothing after the first.
        if (!closed) {
            closed = true;
            super.close();
        }
    }

    public synchronized int count(String status) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase()
                    .rawQuery("SELECT count(*) FROM outbox WHERE status=?", new String[]{status})) {
                // count(*) always returns one row, so moveToFirst needs no check.
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        }
    }

    public synchronized boolean discounted(String productId) {
        synchronized (GATE) {
            // A product with no stored flag counts as not discounted.
            return "true".equals(meta("discount:" + productId, "false"));
        }
    }

    public synchronized boolean fieldDeleted(String fieldId) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase()
                    .rawQuery("SELECT id FROM deleted_fields WHERE id=?", new String[]{fieldId})) {
                return cursor.moveToFirst();
            }
        }
    }

    public synchronized String fulfillOrder(String checkoutId, String orderId, long revision) {
        synchronized (GATE) {
            // One checkout per order. A repeat call returns the existing checkout while it is
            // pending, local only or settled as a success, and refuses while it is held.
            String existing = orderCheckout(orderId);
            if (!existing.isEmpty()) {
                String existingState = checkoutState(existing);
                if (!Arrays.asList("pending", "local only", "applied", "duplicate").contains(existingState)) {
                    throw new IllegalArgumentException("This order's previous confirmation is held. Review the whole checkout before trying again.");
                }
                return existing;
            }
            // A fresh checkout id must not already exist.
            if (!checkoutState(checkoutId).isEmpty()) {
                throw new IllegalArgumentException("Checkout identity already belongs to another sale.");
            }
            orderAccess(true);
            JSONObject order = record(orderId);
            if (!OrderPolicy.cart(order)) {
                throw new IllegalArgumentException("Choose a saved cart order.");
            }
            OrderPolicy.editable(order);
            // The caller's revision must match the stored order, so a cart confirmed from a stale
            // view is refused.
            if (order.optLong("revision") != revision
                    || Arrays.asList("conflict", "rejected").contains(state(orderId))) {
                throw new IllegalArgumentException("Order changed or has held work. Review it again.");
            }
            JSONArray lines = order.optJSONObject("data").optJSONArray("lines");
            // Lines are absent until the order's items have been synced.
            if (lines == null) {
                throw new IllegalArgumentException("Sync to load this order\u2019s saved items before confirming.");
            }
            JSONArray cart = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = Json.at(lines, i);
                JSONObject product = record(line.optString("product_id"));
                if (product == null || product.optBoolean("archived") || !"product".equals(product.optString("type"))
                        || Arrays.asList("conflict", "rejected").contains(state(product.optString("id")))) {
                    throw new IllegalArgumentException("An order product is inactive or has held work.");
                }
                // Applies the sold quantity as a negative stock change for each line.
                Rules.stock(product.optJSONObject("data").optLong("stock_milli"),
                        -SalesPolicy.quantity(line.opt("quantity_milli")));
                JSONObject cartLine = Json.at(OrderPolicy.display(new JSONArray().put(line)), 0);
                // Each cart line records the product revision it was built from.
                Json.put(cartLine, "revision", product.optLong("revision"));
                cart.put(cartLine);
            }
            return checkoutInternal(checkoutId, cart, order);
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Both open calls refuse once the store is closed or retired.
        if (retired || closed) {
            throw new IllegalStateException("Store is closed or permanently deleted.");
        }
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (retired || closed) {
            throw new IllegalStateException("Store is closed or permanently deleted.");
        }
        return super.getWritableDatabase();
    }

    public synchronized boolean hasDiscount(String productId) {
        synchronized (GATE) {
            return PricePolicy.known(rawData(productId), "discounted");
        }
    }

    public synchronized boolean held(String id) {
        synchronized (GATE) {
            return Rules.preserveLocal(state(id)) || orderHeld(id);
        }
    }

    public synchronized JSONArray history() {
        synchronized (GATE) {
            JSONArray out = new JSONArray();
            try (Cursor cursor = getReadableDatabase()
                    .rawQuery("SELECT body,local FROM audit ORDER BY rowid DESC LIMIT 500", null)) {
                while (cursor.moveToNext()) {
                    JSONObject entry = Json.obj(cursor.getString(0));
                    Json.put(entry, "device_activity", cursor.getInt(1) != 0);
                    JSONObject permissions = permissions();
                    boolean owner = local || "owner".equals(meta("role", "member"));
                    if (NotePolicy.visible(entry, permissions, owner)) {
                        out.put(visible(entry));
                    }
                }
            }
            // Imported activity is appended after local entries and only for non-local stores.
            if (!local) {
                try (ImportedHistory history = new ImportedHistory(context, this)) {
                    JSONArray imported = history.activity();
                    for (int i = 0; i < imported.length(); i++) {
                        out.put(Json.at(imported, i));
                    }
                }
            }
            return out;
        }
    }

    public synchronized boolean importHistoryComplete() {
        synchronized (GATE) {
            // Local stores, and stores with no import_info, report the import as complete.
            if (!local && !meta("import_info", "").isEmpty()) {
                try (ImportedHistory history = new ImportedHistory(context, this)) {
                    return history.complete();
                }
            }
            return true;
        }
    }

    public synchronized JSONArray importedReceipts() {
        synchronized (GATE) {
            // Imported receipts need both inventory and prices read access. Otherwise an empty
            // array is returned.
            if (!local && can("inventory", false) && can("prices", false)) {
                try (ImportedHistory history = new ImportedHistory(context, this)) {
                    return history.rows("checkouts");
                }
            }
            return new JSONArray();
        }
    }

    public synchronized void initializeLocalStore(String name, String actorName) {
        synchronized (GATE) {
            // Only a local store whose name is still unset can be initialized, so this runs once.
            if (!local || !meta("name", "").isEmpty()) {
                throw new IllegalArgumentException("Only a new local store can be initialized.");
            }
            SQLiteDatabase db = getWritableDatabase();
            // Name, actor name and the creation audit entry commit together.
            db.beginTransaction();
            try {
                setMeta("name", Rules.text(name, 120, true));
                setMeta("actor_name", Rules.text(actorName, 120, true));
                audit(Json.make("id", UUID.randomUUID().toString(), "actor", actor(), "action", "create store",
                        "entity_type", "settings", "entity_id", workspaceId, "before", JSONObject.NULL,
                        "after", Json.make("name", name), "client_time", now(), "server_time", JSONObject.NULL,
                        "status", "local only"), true);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public synchronized String invoiceStamp(String checkoutId) {
        synchronized (GATE) {
            return Rules.hash(CartPolicy.canonical(checkoutInvoice(checkoutId)));
        }
    }

    public synchronized String lastCheckout() {
        synchronized (GATE) {
            return meta("last_sales_checkout", "");
        }
    }

    public synchronized JSONObject localCopyRows() {
        try {
            synchronized (GATE) {
                if (!local) {
                    throw new IllegalArgumentException("Only a local store is a copy source.");
                }
                // Runs before the snapshot is read.
                creationIds(productCategories().keySet());
                JSONObject copy = new JSONObject();
                SQLiteDatabase db = getReadableDatabase();
                // One transaction gives all tables a single consistent read.
                db.beginTransaction();
                try {
                    for (int i = 0; i < ImportSnapshot.KINDS.length; i++) {
                        String kind = ImportSnapshot.KINDS[i];
                        String[] columns = ImportSnapshot.COLUMNS[i];
                        JSONArray rows = new JSONArray();
                        // rowid is column 0, so the listed columns are read at index c + 1. It is
                        // kept as _rowid in each row.
                        try (Cursor cursor = db.rawQuery("SELECT rowid,"
                                + String.join(",", columns) + " FROM " + kind + " ORDER BY rowid", null)) {
                            while (cursor.moveToNext()) {
                                JSONObject row = Json.make("_rowid", cursor.getLong(0));
                                for (int c = 0; c < columns.length; c++) {
                                    String column = columns[c];
                                    Object value;
                                    // Numeric columns are copied as numbers, the rest as text.
                                    if (Arrays.asList("revision", "archived", "local", "sequence", "position")
                                            .contains(column)) {
                                        value = cursor.getLong(c + 1);
                                    } else {
                                        value = cursor.getString(c + 1);
                                    }
                                    Json.put(row, column, value);
                                }
                                rows.put(row);
                            }
                        }
                        Json.put(copy, kind, rows);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return copy;
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    public synchronized void localMember(String memberId, String name, String status, JSONObject permissions) {
        synchronized (GATE) {
            if (!local) {
                throw new IllegalArgumentException("Local team controls are test-only.");
            }
            // Stays empty when meta holds unreadable JSON.
            JSONArray members = new JSONArray();
            try {
                members = new JSONArray(meta("members", "[]"));
            } catch (JSONException ignored) {
                // An unreadable member list starts empty.
            }
            JSONArray kept = new JSONArray();
            JSONObject before = null;
            // Any entry with the same id is dropped and its new version is appended at the end, so
            // ids stay unique.
            for (int i = 0; i < members.length(); i++) {
                JSONObject member = Json.at(members, i);
                if (memberId.equals(member.optString("id"))) {
                    before = member;
                } else {
                    kept.put(member);
                }
            }
            JSONObject after = Json.make("id", memberId, "name", Rules.text(name, 120, true), "status", status,
                    "role", "member", "permissions", permissions);
            kept.put(after);
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                setMeta("members", kept.toString());
                audit(Json.make("id", UUID.randomUUID().toString(), "actor", actor(), "action", "test team permissions",
                        "entity_type", "member", "entity_id", memberId,
                        "before", before == null ? JSONObject.NULL : before, "after", after,
                        "client_time", now(), "server_time", JSONObject.NULL, "status", "local only"), true);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public synchronized boolean lossUndone(String lossId) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase()
                    .rawQuery("SELECT body,status FROM losses WHERE loss_id=?", new String[]{lossId})) {
                // A loss counts as undone when any of its undo rows has a counted status.
                while (cursor.moveToNext()) {
                    if ("undo".equals(Json.obj(cursor.getString(0)).optString("kind"))
                            && SalesPolicy.counted(cursor.getString(1))) {
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
