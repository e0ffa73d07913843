package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method locks the instance and then GATE, always in that order. Calls between
 * methods re-enter both locks.
 */
public final class Store extends SQLiteOpenHelper implements AutoCloseable {
    /** Lock shared by every store instance. */
    private static final Object GATE = new Object();

    private final Context context;
    public final String workspaceId;
    public final boolean local;

    public synchronized JSONObject record(String id) {
        synchronized (GATE) {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id,type,revision,archived,data FROM records WHERE id=?", new String[]{id})) {
                return c.moveToFirst() ? row(c) : null;
            }
        }
    }

    public synchronized JSONArray records(String type, boolean includeArchived) {
        synchronized (GATE) {
            JSONArray values = new JSONArray();
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id,type,revision,archived,data FROM records WHERE type=?"
                    + (includeArchived ? "" : " AND archived=0") + " ORDER BY id", new String[]{type})) {
                while (c.moveToNext()) {
                    JSONObject record = row(c);
                    // Deleted fields stay hidden even when archived rows are requested.
                    if ("field".equals(type) && record.optJSONObject("data").optBoolean("deleted")) {
                        continue; // deleted fields are left out.
                    }
                    values.put(record);
                }
            }
            // Products are reordered by display ids rather than kept in id order.
            if ("product".equals(type)) values = ProductOrder.rows(values, productDisplayIds());
            return values;
        }
    }

    public synchronized JSONArray reviewCart(JSONArray lines) {
        synchronized (GATE) {
            // Checkout needs both inventory edit and price view.
            if (!can("inventory", true) || !can("prices", false)) {
                throw new IllegalArgumentException("Inventory edit and price view access are required for cart checkout.");
            }
            CartPolicy.shape(lines);
            JSONArray out = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = Json.at(lines, i), product = record(line.optString("product_id"));
                if (product == null || product.optBoolean("archived"))
                    throw new IllegalArgumentException(line.optString("name") + " is no longer active. Remove it from the cart.");
                // A product with held outbox work blocks the whole checkout until that work is
                // reviewed.
                if (java.util.Arrays.asList("conflict", "rejected").contains(state(line.optString("product_id"))))
                    throw new IllegalArgumentException("Held changes for " + line.optString("name")
                            + ". Review the whole checkout in More > Activity history.");
                JSONObject moved = CartPolicy.line(product, SalesPolicy.quantity(line.opt("quantity_milli")),
                        line.optString("price_kind"));
                // Stock is checked against the cart quantity as a negative change. The first line
                // that fails throws, so no partial result is returned.
                Rules.stock(product.optJSONObject("data").optLong("stock_milli"), -line.optLong("quantity_milli"));
                out.put(moved);
            }
            // Runs once over all lines, after each line has passed.
            CartPolicy.currency(out);
            return out;
        }
    }

    public synchronized String reviewCheckoutFor(String operationId) {
        synchronized (GATE) {
            String checkoutId = checkoutFor(operationId);
            // A direct checkout link wins. Otherwise the held entity's checkout is used, and an
            // empty string means none.
            if (!checkoutId.isEmpty()) return checkoutId;
            JSONArray work = outbox(false);
            for (int i = 0; i < work.length(); i++) {
                JSONObject item = Json.at(work, i);
                if (operationId.equals(item.optString("id")))
                    return heldCheckoutForEntity(item.optJSONObject("operation").optString("entity_id"));
            }
            return "";
        }
    }

    public synchronized void reviewRejectedFieldDeletion(String operationId, JSONObject freshAudited) {
        synchronized (GATE) {
            if (!provisionalFieldReview(operationId) || !can("inventory", true) || !"owner".equals(meta("role", "member")))
                throw new IllegalArgumentException("Only the owner can review this unaccepted deletion.");
            // The fresh permissions must name this workspace and still grant inventory edit. The
            // locally cached role alone is not enough.
            JSONObject workspace = freshAudited.optJSONObject("workspace"), permissions = freshAudited.optJSONObject("permissions");
            if (workspace == null || !workspaceId.equals(workspace.optString("id"))
                    || permissions == null || !Rules.can(permissions.optString("inventory"), true)) {
                throw new IllegalArgumentException("Fresh owner access is required.");
            }
            JSONArray queue = outbox(false);
            String fieldId = ""; JSONObject tombstone = null, metadata = null;
            // There is no break, so the last matching queue item wins. With no match, fieldId
            // stays empty and no fresh record matches it.
            for (int i = 0; i < queue.length(); i++) if (operationId.equals(Json.at(queue, i).optString("id"))) {
                metadata = Json.at(queue, i);
                fieldId = metadata.optJSONObject("operation").optString("entity_id");
            }
            JSONArray deleted = freshAudited.optJSONArray("deleted_fields");
            // A deletion the server already accepted cannot be undone here.
            if (deleted != null) for (int i = 0; i < deleted.length(); i++) if (fieldId.equals(deleted.optString(i)))
                throw new IllegalArgumentException("The server confirmed this removal. Its tombstone is permanent.");
            JSONArray fresh = freshAudited.optJSONArray("records");
            if (fresh == null) throw new IllegalArgumentException("Fresh record snapshot missing.");
            for (int i = 0; i < fresh.length(); i++) { JSONObject record = Json.at(fresh, i);
                if (fieldId.equals(record.optString("id"))) tombstone = record; }
            // A restorable version must exist in the fresh snapshot and must not itself be marked
            // deleted.
            if (tombstone == null || tombstone.optJSONObject("data") == null || tombstone.optJSONObject("data").optBoolean("deleted"))
                throw new IllegalArgumentException("The server has no restorable field version. Refresh access before review.");
            java.util.Set<String> entities = new java.util.HashSet<>(), checkouts = new java.util.HashSet<>();
            for (int i = 0; i < queue.length(); i++) { JSONObject item = Json.at(queue, i);
                if (java.util.Arrays.asList("conflict", "rejected").contains(item.optString("status"))
                        && mentionsField(item, fieldId)) entities.add(item.optJSONObject("operation").optString("entity_id")); }
            // Grows the held set to a fixed point. A held entity pulls in its checkout, and a
            // checkout pulls in every other held entity in it. Example: if field F is held with
            // product P, and P shares checkout C with product Q, then P, C and Q are all marked
            // reviewed. This ends because both sets only grow and the queue is finite.
            boolean grew; do { grew = false; for (int i = 0; i < queue.length(); i++) { JSONObject item = Json.at(queue, i);
                if (!java.util.Arrays.asList("conflict", "rejected").contains(item.optString("status"))) continue;
                String checkout = checkoutFor(item.optString("id")), entity = item.optJSONObject("operation").optString("entity_id");
                // && binds tighter than ||, so a checkout matches only when it is non-empty and
                // already collected.
                if (entities.contains(entity) || !checkout.isEmpty() && checkouts.contains(checkout)) {
                    if (entities.add(entity)) grew = true;
                    if (!checkout.isEmpty() && checkouts.add(checkout)) grew = true;
                } }
            } while (grew);
            // The tombstone removal, the status changes, the snapshot and the audit row commit
            // together. Any throw before setTransactionSuccessful rolls all of them back.
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            // Only unconfirmed tombstones are removed. A confirmed tombstone stays in the table.
            try { db.delete("deleted_fields", "id=? AND status<>'confirmed'", new String[]{fieldId});
                ContentValues values = new ContentValues(); values.put("status", "reviewed");
                for (String entity : entities) { db.update("outbox", values, "entity_id=? AND status IN ('conflict','rejected')", new String[]{entity});
                    db.update("sales", values, "product_id=? AND status IN ('conflict','rejected')", new String[]{entity});
                    db.update("losses", values, "product_id=? AND status IN ('conflict','rejected')", new String[]{entity}); }
                for (String checkout : checkouts) db.update("checkouts", values, "id=? AND status IN ('conflict','rejected')", new String[]{checkout});
                snapshotInternal(freshAudited, false);
                audit(Json.make("id", UUID.randomUUID().toString(), "actor", actor(), "action", "rejected field deletion reviewed",
                    "entity_type", "field", "entity_id", fieldId, "before", metadata == null ? JSONObject.NULL : metadata.optString("after"),
                    "after", tombstone, "operation_id", operationId, "client_time", now(),
                    "server_time", JSONObject.NULL, "status", "local review"), true);
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    public synchronized JSONArray sales(String day) {
        synchronized (GATE) {
            JSONArray values = new JSONArray();
            if (!can("inventory", false)) return values;
            try (Cursor c = getReadableDatabase().rawQuery("SELECT body,status FROM sales"
                    + (day == null ? "" : " WHERE day=?") + " ORDER BY sequence, rowid", day == null ? null : new String[]{day})) {
                while (c.moveToNext()) {
                    JSONObject event = Json.obj(c.getString(0)); Json.put(event, "status", c.getString(1));
                    // For non-local workspaces, the actor is hidden unless the viewer is the owner
                    // or may view activity.
                    if (!local && !"owner".equals(meta("role", "member")) && !can("activity", false)) event.remove("actor");
                    if (!can("prices", false)) { event.remove("amount_minor"); event.remove("currency"); }
                    values.put(event);
                }
            }
            if (!local) {  // Imported history adds events not already listed.
                try (ImportedHistory imported = new ImportedHistory(context, this)) {
                    JSONArray prior = imported.events("sales", day);
                    java.util.Set<String> shown = new java.util.HashSet<>();
                    for (int i = 0; i < values.length(); i++) shown.add(Json.at(values, i).optString("id"));
                    // Set.add returns false for ids already shown, so a local row takes precedence
                    // over an imported event with the same id.
                    for (int i = 0; i < prior.length(); i++) if (shown.add(Json.at(prior, i).optString("id"))) values.put(Json.at(prior, i));
                }
            }
            return values;
        }
    }

    public synchronized void salesPage(JSONObject page, long afterSequence, Long consistentAnchor) {
        synchronized (GATE) {
            if (!can("inventory", false)) throw new IllegalArgumentException("Inventory access required.");
            if (!page.has("next_after_sequence") || !page.has("as_of_revision"))
                throw new IllegalArgumentException("Sales page is incomplete.");
            long anchor = page.optLong("as_of_revision", -1);
            // A missing or non-numeric as_of_revision reads as -1 and fails here. A changed anchor
            // in mid-paging also fails, and the stored cursor is left as it was.
            if (anchor < afterSequence || (consistentAnchor != null && anchor != consistentAnchor))
                throw new IllegalArgumentException("Sales history anchor changed; cursor retained.");
            JSONArray events = page.optJSONArray("events");
            if (events == null) throw new IllegalArgumentException("Sales page missing events.");
            long cursor = afterSequence;
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = Json.at(events, i); SalesPolicy.validate(event, true);
                long sequence = event.optLong("sequence");
                // Sequences must rise strictly within (afterSequence, anchor]. Example: after=10,
                // anchor=15 accepts 11, 13, 15 but rejects 10, a repeated 13, or 16.
                if (sequence <= cursor || sequence > anchor) throw new IllegalArgumentException("Sales history sequence invalid.");
                cursor = sequence;
            }
            // A null next_after_sequence marks the last page.
            boolean complete = page.isNull("next_after_sequence");
            long next = page.optLong("next_after_sequence", -1);
            // A non-final page must hold events and must hand back its last sequence as the next
            // cursor, so paging always moves forward.
            if (!complete && (events.length() == 0 || next != cursor))
                throw new IllegalArgumentException("Sales page cursor invalid.");
            String zone = page.optString("time_zone"); SalesPolicy.zone(Json.make("time_zone", zone));
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try { for (int i = 0; i < events.length(); i++) putSale(Json.at(events, i), "confirmed");
                setMeta("sales_zone", zone);
                // In mid-paging, the anchor and cursor are kept for the next call. The final page
                // clears them and records the anchor as the synced revision.
                if (!complete) { setMeta("sales_anchor", String.valueOf(anchor)); setMeta("sales_after", String.valueOf(next)); }
                else { setMeta("sales_revision", String.valueOf(anchor)); setMeta("sales_anchor", ""); setMeta("sales_after", "");
                    Object serverTime = page.opt("server_time");
                    // Throwing here aborts the transaction, so this page's events and meta writes
                    // are not kept either.
                    if (!(serverTime instanceof Number)) throw new IllegalArgumentException("Invalid sales page time.");
                    // server_time is read as epoch seconds. Example: 0 is stored as
                    // 1970-01-01T00:00:00Z.
                    setMeta("sales_complete_at", java.time.Instant.ofEpochSecond(((Number) serverTime).longValue()).toString()); }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    public synchronized void setDiscounted(String priceId, boolean on) {
        synchronized (GATE) {
            JSONObject price = record(priceId);
            if (!can("inventory", true) || price == null || price.optBoolean("archived")
                    || !"product".equals(price.optString("type")))
                throw new IllegalArgumentException("Choose an active editable product.");
            // Only turning the discount on needs a known discounted price. Turning it off always
            // succeeds for an active product.
            if (on && !PricePolicy.known(rawData(priceId), "discounted"))
                throw new IllegalArgumentException("Discounted price unavailable. Restore it before selecting.");
            setMeta("discount:" + priceId, String.valueOf(on));
        }
    }

    public synchronized void setMeta(String k, String v) {
        synchronized (GATE) {
            // Settings are passed through maskCurrent before storage. Every other key is stored as
            // given. CONFLICT_REPLACE makes this an upsert.
            String stored = "settings".equals(k) ? maskCurrent(Json.obj(v)).toString() : v;
            ContentValues values = new ContentValues(); values.put("k", k); values.put("v", stored);
            getWritableDatabase().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public synchronized void snapshot(JSONObject data) { snapshotInternal(data, true); }

    public synchronized JSONObject sold(String productId, String day) {
        synchronized (GATE) {
            BigInteger confirmed = BigInteger.ZERO, pending = BigInteger.ZERO;
            // sales() returns nothing without inventory view, so every total is then zero.
            int pendingEvents = 0, held = 0; JSONArray values = sales(day);
            for (int i = 0; i < values.length(); i++) {
                JSONObject event = Json.at(values, i);
                if (!productId.equals(event.optString("product_id"))) continue;
                String status = event.optString("status");
                // BigInteger keeps the sum of many signed milli quantities from overflowing a
                // long. Held events are only counted, not summed. Other statuses are ignored.
                if (SalesPolicy.accepted(status)) confirmed = confirmed.add(BigInteger.valueOf(SalesPolicy.signed(event)));
                else if ("pending".equals(status)) { pending = pending.add(BigInteger.valueOf(SalesPolicy.signed(event))); pendingEvents++; }
                else if ("conflict".equals(status) || "rejected".equals(status)) held++;
            }
            return Json.make("confirmed_milli", confirmed, "pending_milli", pending, "pending_events", pendingEvents, "held", held);
        }
    }

    public synchronized String state(String entityId) {
        synchronized (GATE) {
            // Reports the newest unresolved outbox row for the entity. With none, the result
            // depends on whether the workspace is local.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT status FROM outbox WHERE entity_id=? AND status IN ('pending','conflict','rejected') ORDER BY rowid DESC LIMIT 1", new String[]{entityId})) {
                return c.moveToFirst() ? c.getString(0) : (local ? "local only" : "synced");
            }
        }
    }

    public synchronized boolean undone(String saleId) {
        synchronized (GATE) {
            try (Cursor rows = getReadableDatabase().rawQuery("SELECT body,status FROM sales WHERE sale_id=?", new String[]{saleId})) {
                while (rows.moveToNext())
                    if ("undo".equals(Json.obj(rows.getString(0)).optString("kind"))
                            && SalesPolicy.counted(rows.getString(1))) return true;
            }
            return false;
        }
    }

    /** Attaches the fetched server version, or an absent marker, to held outbox work. */
    public synchronized void updateHeldRemote(JSONArray records) {
        synchronized (GATE) {
            if (records == null) return;
            Map<String, JSONObject> byId = new HashMap<>();
            for (int i = 0; i < records.length(); i++) {
                // With duplicate ids, the later record wins.
                JSONObject record = Json.at(records, i); byId.put(record.optString("id"), record);
            }
            JSONArray held = outbox(false);
            for (int i = 0; i < held.length(); i++) {
                JSONObject item = Json.at(held, i);
                if (!QueueLogic.holdsDependents(item.optString("status"))) continue;
                JSONObject operation = item.optJSONObject("operation");
                String entity = operation.optString("entity_id"), type = operation.optString("entity_type");
                if (!can(Rules.section(type), false)) continue; // Only sections the actor can view.
                JSONObject current = byId.get(entity);
                // An entity the server did not return gets an absent marker with revision 0.
                // useServer then deletes the local record instead of writing one.
                if (current == null) current = Json.make("id", entity, "type", type, "revision", 0,
                        "archived", false, "data", new JSONObject(), "absent", true);
                ContentValues values = new ContentValues(); values.put("remote", current.toString());
                // This writes to every held row of the entity, not only the current item.
                getWritableDatabase().update("outbox", values, "entity_id=? AND status IN ('conflict','rejected')", new String[]{entity});
            }
        }
    }

    public synchronized void updatePermissions(JSONObject verifiedPermissions) {
        synchronized (GATE) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            // Permissions are replaced in one transaction, so a failure leaves the previous set
            // intact.
            try { setPermissionsInternal(verifiedPermissions); db.setTransactionSuccessful(); }
            finally { db.endTransaction(); }
        }
    }

    public synchronized void uploaded(String operationId, String mediaId) {
        synchronized (GATE) {
            JSONArray work = outbox(true);
            for (int i = 0; i < work.length(); i++) {
                JSONObject item = Json.at(work, i);
                if (!item.optString("id").equals(operationId)) continue;
                JSONObject op = item.optJSONObject("operation");
                Json.put(op.optJSONObject("payload"), "media_id", mediaId);
                ContentValues values = new ContentValues(); values.put("operation", op.toString()); values.put("attachment", "");
                // Only pending work gets the media id. Clearing attachment marks the upload as
                // done.
                getWritableDatabase().update("outbox", values, "id=? AND status='pending'", new String[]{operationId});
                return;
            }
        }
    }

    public synchronized void useServer(String operationId) {
        synchronized (GATE) {
            JSONArray work = outbox(false);
            JSONObject held = null;
            for (int i = 0; i < work.length(); i++) if (Json.at(work, i).optString("id").equals(operationId)) held = Json.at(work, i);
            if (held == null || !java.util.Arrays.asList("conflict", "rejected").contains(held.optString("status")))
                throw new IllegalArgumentException("Only held work can be reviewed.");
            // Unaccepted field deletions must go through reviewRejectedFieldDeletion, which checks
            // fresh owner access.
            if (provisionalFieldReview(operationId))
                throw new IllegalArgumentException("This deletion was not accepted. Use the specific server-version confirmation to restore the field and current server values.");
            String checkoutId = checkoutFor(operationId);
            // When the operation has no direct checkout link, a held checkout is looked up through
            // its entity.
            if (checkoutId.isEmpty()) checkoutId = heldCheckoutForEntity(held.optJSONObject("operation").optString("entity_id"));
            // Work tied to a checkout is resolved as a whole checkout, never line by line.
            if (!checkoutId.isEmpty()) { useCheckoutServer(checkoutId); return; }
            String remote = held.optString("remote");
            if (remote.isEmpty()) throw new IllegalArgumentException("No server version is attached. Reconnect and fetch it before review.");
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try {
                JSONObject remoteRecord = Json.obj(remote);
                if (remoteRecord.optBoolean("absent"))
                    db.delete("records", "id=?", new String[]{held.optJSONObject("operation").optString("entity_id")});
                else putRecord(remoteRecord);
                // All held outbox, sales and loss rows of the entity are closed together with the
                // record change.
                ContentValues values = new ContentValues(); values.put("status", "reviewed");
                db.update("outbox", values, "entity_id=? AND status IN ('conflict','rejected')", new String[]{held.optJSONObject("operation").optString("entity_id")});
                db.update("sales", values, "product_id=? AND status IN ('conflict','rejected')", new String[]{held.optJSONObject("operation").optString("entity_id")});
                db.update("losses", values, "product_id=? AND status IN ('conflict','rejected')", new String[]{held.optJSONObject("operation").optString("entity_id")});
                audit(Json.make("id", UUID.randomUUID().toString(), "actor", actor(), "action", "reviewed server version",
                    "entity_type", held.optJSONObject("operation").optString("entity_type"),
                    "entity_id", held.optJSONObject("operation").optString("entity_id"),
                    "before", held.optString("after"), "after", Json.obj(remote),
                    "client_time", now(), "server_time", JSONObject.NULL, "status", "local review", "operation_id", operationId), true);
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    public synchronized JSONObject visible(JSONObject envelope) {
        synchronized (GATE) {
            // Order lines are hidden before price checks when inventory cannot be viewed.
            if (!can("inventory", false)) envelope = Json.hideOrderLines(envelope);
            if (can("prices", false)) return Json.copy(envelope);
            java.util.Set<String> priceFields = new java.util.HashSet<>();
            try (Cursor rows = getReadableDatabase().rawQuery("SELECT id,data FROM records WHERE type='field'", null)) {
                while (rows.moveToNext()) if ("amount".equals(Json.obj(rows.getString(1)).optString("field_type")))
                    priceFields.add(rows.getString(0));
            }
            // Tombstoned amount fields are included, so values under deleted price fields are
            // redacted too.
            try (Cursor tombstones = getReadableDatabase().rawQuery("SELECT id FROM deleted_fields WHERE original_type='amount'", null)) {
                while (tombstones.moveToNext()) priceFields.add(tombstones.getString(0));
            }
            return Json.redactPrices(envelope, priceFields);
        }
    }
}
