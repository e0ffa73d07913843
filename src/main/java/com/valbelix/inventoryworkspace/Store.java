/*
 * Keeps one workspace's local state in an SQLite database: cached records, an outbox of queued
 * operations, sale and loss facts, checkouts, activity notes, an audit log and a key/value meta
 * table. Local edits go through mutateWithQuote, which checks access and revisions, then writes
 * the new record, the outbox row, any sale or loss fact and an audit entry. Server replies come
 * back through outcome, checkoutOutcome, snapshot and the paging methods, which confirm queued
 * work or hold it together with dependent work. Held work is settled later by useServer,
 * useCheckoutServer or reviewRejectedFieldDeletion. Each constructed store registers a weak handle
 * so eraseConfirmed can retire and close every open copy before purging its files.
 */
package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods lock both the instance and the static GATE, so work is serialized across every Store in
 * the process.
 * Every public method locks the instance and then GATE, always in that order. Calls between
 * methods re-enter both locks.
 */
public final class Store extends SQLiteOpenHelper implements AutoCloseable {
    /** Lock shared by every store instance. */
    private static final Object GATE = new Object();
    /**
     * Guards HANDLES and the availability check at construction and erasure. A constructor checks
     * availability and registers itself inside one LIFECYCLE block, and eraseConfirmed marks
     * removal and scans HANDLES inside another. So a new store is either already registered when
     * the scan runs, and gets retired, or it runs its check after the removal mark.
     */
    private static final Object LIFECYCLE = new Object();
    /**
     * Weak handles to every store built in this process, so open stores can be found for erasure
     * without keeping them alive; cleared references are pruned on each construction.
     */
    private static final List<WeakReference<Store>> HANDLES = new ArrayList<>();
    /**
     * scope is the directory key from StoreDirectory.scope; eraseConfirmed compares it against the
     * key of the workspace being erased to pick which open handles to retire.
     */
    public final String accountId, workspaceId, origin, scope;
    /**
     * A local store syncs nothing: queued work gets status "local only", permissions() grants edit
     * on every section, and owner-only checks pass.
     */
    public final boolean local;
    private final Context context;
    /**
     * Both flags make getReadableDatabase and getWritableDatabase throw; closed is set by close or
     * a failed constructor, retired only by eraseConfirmed. They are volatile because erasure sets
     * retired from another thread's call.
     */
    private volatile boolean closed, retired;

    /**
     * Same as the full constructor with an empty origin.
     */
    public Store(Context context, String accountId, String workspaceId, boolean local) {
        this(context, accountId, workspaceId, local, "");
    }

    public Store(Context context, String accountId, String workspaceId, boolean local, String origin) {
        // availableName runs inside the super() argument list, so the availability check happens
        // before the helper exists; the schema version is 6, which onCreate or onUpgrade must
        // reach.
        super(context, availableName(context, origin, accountId, workspaceId), null, 6);
        // Only the application context is kept; it is later passed to SyncJob.schedule,
        // CustomerAccess and ImportedHistory.
        this.context = context.getApplicationContext(); this.accountId = accountId; this.workspaceId = workspaceId;
        this.local = local; this.origin = origin;
        // Computed before registration so eraseConfirmed can match this handle by scope as soon as
        // it is in HANDLES.
        scope = StoreDirectory.scope(origin, accountId, workspaceId);
        synchronized (LIFECYCLE) {
            try {
                // Availability is checked a second time while holding LIFECYCLE, so a removal
                // marked between the super() call and here is still seen.
                StoreDirectory.requireAvailable(this.context, origin, accountId, workspaceId);
                // Opening the writable database here runs onConfigure and onCreate or onUpgrade at
                // construction, so a schema problem fails the constructor instead of a later call;
                // write-ahead logging is then switched on.
                getWritableDatabase().enableWriteAheadLogging();
            } catch (RuntimeException e) {
                // closed is set before super.close so the overridden close does not run again, and
                // the exception is rethrown so no half-open store escapes.
                closed = true; super.close(); throw e;
            }
            // Cleared references are dropped here rather than on a timer, so the list grows only
            // with live stores plus those collected since the last construction.
            HANDLES.removeIf(reference -> reference.get() == null);
            HANDLES.add(new WeakReference<>(this));
        }
    }

    /**
     * Static because it runs before the instance exists; it throws if the workspace is
     * unavailable, otherwise returns the database file name for this origin, account and
     * workspace.
     */
    private static String availableName(Context context, String origin, String accountId, String workspaceId) {
        StoreDirectory.requireAvailable(context, origin, accountId, workspaceId);
        return StoreDirectory.database(origin, accountId, workspaceId);
    }

    /**
     * Audit rows are keyed by id and inserted with CONFLICT_IGNORE, so repeating an event with the
     * same id, such as "local:<operation>" or a server activity id seen in two snapshots, keeps
     * the first copy. The local flag marks device-made entries; history reports it as
     * device_activity.
     */
    private void audit(JSONObject event, boolean local) {
        ContentValues values = new ContentValues();
        values.put("id", event.optString("id"));
        values.put("body", event.toString());
        values.put("local", local ? 1 : 0);
        getWritableDatabase().insertWithOnConflict("audit", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Stores a server note, merging it with any local row of the same id. A local row's
     * operation_id and request survive, and its target_type is used when target is empty. If that
     * request was sent by operation_id, the operation is linked to the note's activity_id. The row
     * is then replaced, the error column cleared and the given status set.
     */
    private void cacheNote(JSONObject record, String status, String target) {
        NotePolicy.canonical(record);
        // target "" means keep whatever target_type the cached row already has; it stays "" for a
        // new note.
        String operationId = "", request = "", stored = target;
        try (Cursor found = getReadableDatabase().rawQuery(
                "SELECT operation_id,request,target_type FROM activity_notes WHERE id=?", new String[] { record.optString("id") })) {
            if (found.moveToFirst()) {
                operationId = found.getString(0);
                request = found.getString(1);
                if (stored.isEmpty()) stored = found.getString(2);
            }
        }
        // Only notes first sent by operation id get an activity link; linkActivity throws if that
        // operation already maps to a different activity, which aborts the cache.
        if (!operationId.isEmpty() && !request.isEmpty() && !Json.obj(request).isNull("operation_id"))
            linkActivity(operationId, record.optString("activity_id"));
        ContentValues values = new ContentValues();
        values.put("id", record.optString("id"));
        values.put("activity_id", record.optString("activity_id"));
        values.put("operation_id", operationId);
        values.put("target_type", stored);
        values.put("text", record.optString("text"));
        values.put("actor", record.optJSONObject("actor").toString());
        values.put("client_time", record.optString("client_time"));
        // server_time is stored as the text of its numeric value, 0 when the note has none.
        values.put("server_time", String.valueOf(record.optLong("server_time")));
        values.put("sequence", record.optLong("sequence"));
        values.put("status", status);
        values.put("error", "");
        values.put("request", request);
        getWritableDatabase().insertWithOnConflict("activity_notes", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @SneakyThrows
    private synchronized String checkoutInternal(String id, JSONArray lines, JSONObject served) {
        synchronized (GATE) {
        // The id must be a lowercase hyphenated UUID string, the form UUID.randomUUID().toString()
        // produces.
        if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
            throw new IllegalArgumentException("Invalid checkout identity.");
        // A checkout already stored for the same cart is returned as is.
        try (Cursor existing = getReadableDatabase()
                .rawQuery("SELECT review FROM checkouts WHERE id=?", new String[] { id })) {
            if (existing.moveToFirst()) {
                // The stored review column holds the canonical form of the lines first confirmed,
                // so equality here means the same cart is being confirmed again.
                if (!existing.getString(0).equals(CartPolicy.canonical(lines)))
                    throw new IllegalArgumentException("Checkout identity already belongs to a different cart.");
                return id;
            }
        }
        // A plain cart is rebuilt from current records by reviewCart; an order's lines are copied
        // as quoted and only their currency is checked.
        JSONArray reviewed = served == null ? reviewCart(lines) : CartPolicy.copy(lines);
        if (served != null) CartPolicy.currency(reviewed);
        // Any difference between the rebuilt lines and the submitted ones, such as a new price,
        // name or product revision, rejects the checkout so the user reviews the cart again.
        if (!CartPolicy.canonical(reviewed).equals(CartPolicy.canonical(lines)))
            throw new IllegalArgumentException("Cart changed. Refresh and review every item before confirming again.");
        // Every operation of the checkout shares one client time, and every status starts as
        // "local only" or "pending".
        String time = CartPolicy.clientTime(), status = local ? "local only" : "pending";
        JSONArray operations = new JSONArray();
        // Each line's product revision becomes base_revision, so mutateWithQuote rejects the sale
        // if the product changed after review.
        for (int index = 0; index < reviewed.length(); index++) {
            JSONObject line = Json.at(reviewed, index);
            operations.put(Json.make(
                            "id", UUID.randomUUID().toString(),
                            "entity_id", line.optString("product_id"),
                            "entity_type", "product",
                            "action", "sale",
                            "base_revision", line.optLong("revision"),
                            "client_time", time,
                            "payload", Json.make(
                                    "quantity_milli", line.optLong("quantity_milli"),
                                    "price_kind", line.optString("price_kind"))
                    ));
        }
        // The body keeps the full operation list with the checkout id; checkoutInvoice and
        // checkoutOutcome later read it back.
        JSONObject checkout = Json.make("workspace_id", workspaceId, "checkout_id", id,
                "operations", operations);
        // Order checkouts carry the order id and the revision being completed; orderSuccess later
        // requires the server's order revision to be higher.
        if (served != null) {
            Json.put(checkout, "order_id", served.optString("id"));
            Json.put(checkout, "order_revision", served.optLong("revision"));
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues record = new ContentValues();
            record.put("id", id);
            record.put("body", checkout.toString());
            record.put("review", CartPolicy.canonical(lines));
            record.put("status", status);
            db.insertOrThrow("checkouts", null, record);
            // The workspace name is stored per checkout so a later invoice shows the name in force
            // when the checkout was confirmed.
            setMeta("invoice_business:" + id, name());
            // Only plain carts update last_sales_checkout; order payments leave lastCheckout
            // unchanged.
            if (served == null) setMeta("last_sales_checkout", id);
            for (int index = 0; index < operations.length(); index++) {
                JSONObject operation = Json.at(operations, index);
                String product = operation.optString("entity_id");
                JSONObject payload = operation.optJSONObject("payload");
                long expected = operation.optLong("base_revision");
                String operationId = operation.optString("id");
                // For an order, the reviewed line is passed as the quote so the sale fact takes
                // its name, unit and price from the order, not from the product's current data.
                JSONObject current = served == null ? null : Json.at(reviewed, index);
                mutateWithQuote("product", product, "sale", payload, "", expected, operationId,
                        time, false, current);
                ContentValues membership = new ContentValues();
                membership.put("checkout_id", id);
                membership.put("operation_id", operation.optString("id"));
                membership.put("position", index);
                // position comes from the loop index; the unique (checkout_id, position) index and
                // the operation_id primary key make each operation belong to one slot of one
                // checkout.
                db.insertOrThrow("checkout_lines", null, membership);
            }
            // Paying an order links it to this checkout, then writes a completed copy with the
            // next revision, the checkout id and an epoch-seconds completion time, and audits the
            // change as "served and paid".
            if (served != null) {
                ContentValues linked = new ContentValues();
                linked.put("order_id", served.optString("id"));
                linked.put("checkout_id", id);
                db.insertOrThrow("order_checkouts", null, linked);
                JSONObject paid = Json.copy(served);
                Json.put(paid, "revision", QueueLogic.nextRevision(served.optLong("revision")));
                Json.put(paid.optJSONObject("data"), "order_state", "completed");
                Json.put(paid.optJSONObject("data"), "completion_checkout_id", id);
                // Completion time is epoch seconds, from milliseconds divided by 1000.
                Json.put(paid.optJSONObject("data"), "completed_at", System.currentTimeMillis() / 1000L);
                putRecord(paid);
                audit(Json.make("id", "order:" + id, "actor", actor(), "action", "served and paid",
                        "entity_type", "order", "entity_id", served.optString("id"), "before", served,
                        "after", paid, "client_time", time, "server_time", JSONObject.NULL,
                        "status", status, "operation_id", "order-checkout:" + id), true);
            }
            // One summary audit entry for the whole checkout, recording the item count, is added
            // besides the per-sale entries mutateWithQuote writes.
            audit(Json.make("id", "checkout:" + id, "actor", actor(), "action", "checkout confirmed",
                    "entity_type", "product", "entity_id", id, "before", JSONObject.NULL,
                    "after", Json.make("checkout_id", id, "items", operations.length()), "client_time", time,
                    "server_time", JSONObject.NULL, "status", status), true);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sync is scheduled only after the transaction commits, so the job cannot see a
        // half-written checkout.
        if (!local) SyncJob.schedule(context);
        return id;
        }
    }

    /**
     * Returns the stored review lines wrapped as {"lines": [...]}, so checkoutOutcome can read
     * quoted lines by position.
     */
    private String checkoutReview(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT review FROM checkouts WHERE id=?",
                new String[] { id })) {
            if (!cursor.moveToFirst()) throw new IllegalArgumentException("Checkout unavailable.");
            return "{\"lines\":" + cursor.getString(0) + "}";
        }
    }

    /**
     * Returns the checkout's outbox entries in line position order. All outbox rows are loaded
     * first, whatever their status, then matched by operation id; a member with no outbox row
     * throws, so callers never act on a partial cart.
     */
    private JSONArray checkoutRows(String id) {
        JSONArray rows = new JSONArray();
        Map<String, JSONObject> operations = new HashMap<>();
        JSONArray queued = outbox(false);
        for (int index = 0; index < queued.length(); index++)
            operations.put(Json.at(queued, index).optString("id"), Json.at(queued, index));
        try (Cursor membership = getReadableDatabase().rawQuery(
                "SELECT operation_id FROM checkout_lines WHERE checkout_id=? ORDER BY position",
                new String[] { id })) {
            while (membership.moveToNext()) {
                JSONObject operation = operations.get(membership.getString(0));
                if (operation == null) throw new IllegalStateException("Checkout member missing; group retained.");
                rows.put(operation);
            }
        }
        return rows;
    }

    private void createCheckouts(SQLiteDatabase db) {
        // Stores the cart and its review text; error and receipt start empty and are filled by
        // checkoutOutcome or by held-state propagation.
        db.execSQL("CREATE TABLE checkouts(id TEXT PRIMARY KEY,body TEXT NOT NULL,review TEXT NOT NULL,status TEXT NOT NULL,error TEXT NOT NULL DEFAULT '',receipt TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE checkout_lines(checkout_id TEXT NOT NULL,operation_id TEXT PRIMARY KEY,position INTEGER NOT NULL,FOREIGN KEY(checkout_id) REFERENCES checkouts(id))");
        // Allows one operation per position in a checkout, so line order is fixed and cannot
        // repeat.
        db.execSQL("CREATE UNIQUE INDEX checkout_position ON checkout_lines(checkout_id,position)");
    }

    private void createFieldNotes(SQLiteDatabase db) {
        // deleted_fields holds field tombstones; original_type remembers the field's type after
        // its data is replaced, which visible() needs to redact deleted amount fields.
        // activity_links maps an outbox operation id to its server activity id.
        db.execSQL("CREATE TABLE deleted_fields(id TEXT PRIMARY KEY,body TEXT NOT NULL,original_type TEXT NOT NULL DEFAULT '',status TEXT NOT NULL,operation_id TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE activity_links(operation_id TEXT PRIMARY KEY,activity_id TEXT NOT NULL)");
        db.execSQL("CREATE TABLE activity_notes(id TEXT PRIMARY KEY,activity_id TEXT NOT NULL DEFAULT '',operation_id TEXT NOT NULL DEFAULT '',target_type TEXT NOT NULL,text TEXT NOT NULL,actor TEXT NOT NULL,client_time TEXT NOT NULL,server_time TEXT NOT NULL DEFAULT '',sequence INTEGER NOT NULL DEFAULT 0,status TEXT NOT NULL,error TEXT NOT NULL DEFAULT '',request TEXT NOT NULL DEFAULT '')");
        // Notes are looked up either by activity_id or by operation_id; see notes().
        db.execSQL("CREATE INDEX note_target ON activity_notes(activity_id,operation_id)");
    }

    private void createLosses(SQLiteDatabase db) {
        // Loss facts are keyed by their own id; loss_id points at the loss an undo reverses, or at
        // itself for a loss.
        db.execSQL("CREATE TABLE losses(id TEXT PRIMARY KEY,product_id TEXT NOT NULL,loss_id TEXT NOT NULL,day TEXT NOT NULL,sequence INTEGER NOT NULL,body TEXT NOT NULL,status TEXT NOT NULL)");
        db.execSQL("CREATE INDEX losses_day ON losses(day,sequence)");
    }

    private void createOrders(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this for every old version whether or not the table is
        // already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS order_checkouts(order_id TEXT PRIMARY KEY,checkout_id TEXT NOT NULL UNIQUE,FOREIGN KEY(checkout_id) REFERENCES checkouts(id))");
    }

    private void createSales(SQLiteDatabase db) {
        // Sale facts use the same layout as losses, with sale_id for the sale a fact belongs to.
        db.execSQL("CREATE TABLE sales(id TEXT PRIMARY KEY,product_id TEXT NOT NULL,sale_id TEXT NOT NULL,day TEXT NOT NULL,sequence INTEGER NOT NULL,body TEXT NOT NULL,status TEXT NOT NULL)");
        db.execSQL("CREATE INDEX sales_day ON sales(day,sequence)");
    }

    /**
     * Merges the stored creation order with the given product ids and returns the result. It is
     * saved only when the user may view inventory or the store is local; otherwise the merged
     * order is returned but not kept.
     */
    private JSONArray creationIds(Collection<String> active) {
        JSONArray ids = ProductOrder.merge(ProductOrder.read(meta("product_creation_order_v1", "")), active);
        if (local || can("inventory", false)) orderMeta("product_creation_order_v1", ids.toString());
        return ids;
    }

    /**
     * Erases a workspace while stores for it may be open. Under LIFECYCLE it marks the workspace
     * removed and retires every live handle with the same scope; outside that lock it closes those
     * handles and then purges the files. The StoreDirectory is closed by try-with-resources even
     * if closing or purging throws.
     */
    public static void eraseConfirmed(Context context, String origin, String accountId,
                               String workspaceId) throws IOException {
        List<Store> handles = new ArrayList<>();
        String confirmation = StoreDirectory.scope(origin, accountId, workspaceId);
        try (StoreDirectory directory = new StoreDirectory(context)) {
            synchronized (LIFECYCLE) {
                directory.markRemoved(origin, accountId, workspaceId);
                for (WeakReference<Store> reference : HANDLES) {
                    Store store = reference.get();
                    if (store != null && store.scope.equals(confirmation)) {
                        // retired is set before close, so any other thread's next call on this
                        // store throws at getReadableDatabase or getWritableDatabase instead of
                        // touching files about to be purged.
                        store.retired = true;
                        handles.add(store);
                    }
                }
            }
            for (Store store : handles) store.close();
            // Purging starts only after every matched handle has been closed.
            directory.purge(origin, accountId, workspaceId);
        }
    }

    /**
     * True when the entry at index is a field operation and a later entry in the same list deletes
     * that same field. For example, with [edit f1, edit p1, delete f1], index 0 gives true and
     * index 1 gives false. sweepDeletedFields uses it to leave field edits that precede their own
     * deletion untouched.
     */
    private boolean fieldPredecessor(JSONArray pending, int index) {
        JSONObject operation = Json.at(pending, index).optJSONObject("operation");
        if (!"field".equals(operation.optString("entity_type"))) return false;
        for (int next = index + 1; next < pending.length(); next++) {
            JSONObject candidate = Json.at(pending, next).optJSONObject("operation");
            if ("delete".equals(candidate.optString("action")) && operation.optString("entity_id").equals(candidate.optString("entity_id")))
                return true;
        }
        return false;
    }
    /**
     * Finds a held checkout that blocks the entity: first the order's own checkout if its state is
     * conflict or rejected, then the checkout of any held outbox entry for the entity. Returns ""
     * when none.
     */
    private String heldCheckoutForEntity(String entityId) {
        String order = orderCheckout(entityId);
        if (!order.isEmpty() && Arrays.asList("conflict", "rejected").contains(checkoutState(order))) return order;
        JSONArray items = outbox(false);
        for (int index = 0; index < items.length(); index++) {
            JSONObject candidate = Json.at(items, index);
            if (entityId.equals(candidate.optJSONObject("operation").optString("entity_id")) && Arrays.asList("conflict", "rejected").contains(candidate.optString("status"))) {
                String checkout = checkoutFor(candidate.optString("id"));
                if (!checkout.isEmpty()) return checkout;
            }
        }
        return "";
    }
    /**
     * Matches the server's error text for identity reuse by substring, since the error is stored
     * as plain text.
     */
    private boolean identityReuse(String text) { return text.contains("operation_id_reused") || text.contains("checkout_child_id_reused") || text.contains("checkout_id_reused"); }
    /**
     * Records which server activity an operation produced. Both ids pass NotePolicy.identity
     * first; an operation already linked to another activity throws, and relinking to the same
     * activity is a no-op through CONFLICT_IGNORE.
     */
    private void linkActivity(String operationId, String activityId) {
        NotePolicy.identity(operationId); NotePolicy.identity(activityId);
        String existing = linkedActivity(operationId); if (!existing.isEmpty() && !existing.equals(activityId)) throw new IllegalArgumentException("Activity mapping changed; original pending notes retained.");
        ContentValues values = new ContentValues(); values.put("operation_id", operationId); values.put("activity_id", activityId);
        getWritableDatabase().insertWithOnConflict("activity_links", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * Returns "" when the operation has no link.
     */
    private String linkedActivity(String operationId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT activity_id FROM activity_links WHERE operation_id=?", new String[]{operationId})) { return cursor.moveToFirst() ? cursor.getString(0) : ""; }
    }
    /**
     * Returns the stored loss body with the status column written over its status field, or null
     * if the id is unknown.
     */
    private JSONObject loss(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body,status FROM losses WHERE id=?", new String[]{id})) {
            if (!cursor.moveToFirst()) return null; JSONObject loss = Json.obj(cursor.getString(0)); Json.put(loss, "status", cursor.getString(1)); return loss;
        }
    }
    /**
     * Returns a copy with every tombstoned field removed: its key from custom_fields and its
     * "custom:<id>" entry from home.fields. For example, home.fields ["name","custom:f1"] with f1
     * deleted becomes ["name"]; substring(7) strips the seven characters of "custom:". The
     * tombstone list is read fresh on each call.
     */
    private JSONObject maskCurrent(JSONObject source) {
        JSONObject object = Json.copy(source);
        JSONObject custom = object.optJSONObject("custom_fields");
        Set<String> deleted = new HashSet<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM deleted_fields", null)) { while (cursor.moveToNext()) deleted.add(cursor.getString(0)); }
        if (custom != null) for (String id : deleted) custom.remove(id);
        JSONObject home = object.optJSONObject("home");
        if (home != null && home.optJSONArray("fields") != null) {
            JSONArray fields = home.optJSONArray("fields"); JSONArray kept = new JSONArray();
            for (int index = 0; index < fields.length(); index++) if (!(fields.optString(index).startsWith("custom:") && deleted.contains(fields.optString(index).substring(7)))) kept.put(fields.opt(index));
            Json.put(home, "fields", kept);
        }
        return object;
    }
    /**
     * Prepares a record for storage. A field record whose data says deleted gets a confirmed
     * tombstone if it has none. A tombstoned field is stored archived with data {"deleted":true},
     * and its field_type fills original_type only when that is still empty. All other records are
     * masked against the tombstones.
     */
    private JSONObject maskRecord(JSONObject source) {
        JSONObject record = Json.copy(source); String id = record.optString("id"); JSONObject data = record.optJSONObject("data");
        if (data == null) return record;
        JSONObject masked;
        if ("field".equals(record.optString("type"))) {
            if (data.optBoolean("deleted") && !fieldDeleted(id)) rememberDeletion(record, "confirmed", "");
            if (fieldDeleted(id)) {
                if (!data.optString("field_type").isEmpty()) { ContentValues values = new ContentValues(); values.put("original_type", data.optString("field_type")); getWritableDatabase().update("deleted_fields", values, "id=? AND original_type=''", new String[]{id}); }
                Json.put(record, "archived", true); masked = Json.make("deleted", true);
            } else masked = maskCurrent(data);
        } else masked = maskCurrent(data);
        Json.put(record, "data", masked); return record;
    }
    /**
     * True when a queued item touches the field: as its target, as a key in before or after
     * custom_fields, in the payload's custom_fields, or as "custom:<id>" in the payload's
     * home.fields. before and after are stored strings; any failure while reading them is skipped
     * so one bad entry does not stop the search.
     */
    private boolean mentionsField(JSONObject item, String fieldId) {
        JSONObject operation = item.optJSONObject("operation");
        if (fieldId.equals(operation.optString("entity_id"))) return true;
        for (String key : new String[]{"before", "after"}) try { JSONObject data = Json.obj(item.optString(key)).optJSONObject("data"); if (data != null && data.optJSONObject("custom_fields") != null && data.optJSONObject("custom_fields").has(fieldId)) return true; } catch (Exception ignored) {}
        JSONObject payload = operation.optJSONObject("payload");
        if (payload != null && payload.optJSONObject("custom_fields") != null && payload.optJSONObject("custom_fields").has(fieldId)) return true;
        return payload != null && payload.optJSONObject("home") != null && payload.optJSONObject("home").optJSONArray("fields") != null && payload.optJSONObject("home").optJSONArray("fields").toString().contains("\"custom:" + fieldId + "\"");
    }
    /**
     * Same as mutateWithQuote with no quoted product.
     */
    private synchronized String mutateIdentified(String entity, String id, String action, JSONObject payload, String imageUri, Long base, String operationId, String created, boolean transactional) { return mutateWithQuote(entity, id, action, payload, imageUri, base, operationId, created, transactional, null); }

  /**
   * Applies one local change to the cached record and queues it, returning operationId. Checks run
   * first: access, held work, expected revision and the rules of the action; only then are the
   * record, outbox row, any sale or loss fact and the audit entry written. quotedProduct is the
   * order line used by checkoutInternal; with it, the sale's name, unit and price come from the
   * quote.
   */
  @SneakyThrows
  private synchronized String mutateWithQuote(String entity, String id, String action, JSONObject payload, String imageUri, Long base, String operationId, String created, boolean transactional, JSONObject quotedProduct) {
      synchronized (GATE) {
        CustomerAccess.require(context, this);
        // Price changes need the "prices" section; every other action needs the section
        // Rules.section maps the entity type to.
        String permission = "price".equals(action) ? "prices" : Rules.section(entity);
        if (!can(permission, true))
          throw new IllegalArgumentException(blocked() ? "Access requires online verification. Your records and pending work remain saved." : "You do not have edit permission for this section.");
        // state returns the newest pending, conflict or rejected status of the entity's outbox
        // rows; a conflict or rejected result there blocks new work until it is reviewed. Local
        // stores skip this because they never receive server results.
        if (!local && ("conflict".equals(state(id)) || "rejected".equals(state(id))))
          throw new IllegalArgumentException("This record has held work. Review its queued changes before another change.");
        JSONObject current = record(id);
        CustomerAccess.product(context, this, entity, action, current);
        // record() returns data passed through visible(), which may redact prices. Actions that
        // rewrite stock or price, and every order change, restart from rawData so values hidden
        // from this user are not dropped from the stored record.
        JSONObject data = current == null ? new JSONObject() : Json.copy(current.optJSONObject("data"));
        long revision = current == null ? 0 : current.optLong("revision");
        // A null base skips the check. With base 4 and a stored revision of 5, the change is
        // refused.
        if (base != null && base != revision)
          throw new IllegalArgumentException("Record changed since this draft began. Review its current version before saving.");
        boolean archived = current != null && current.optBoolean("archived");
        if (current != null && Arrays.asList("sale", "sale_undo", "stock", "price", "loss", "loss_undo", "restore").contains(action)) data = rawData(id);
        if (current != null && "order".equals(entity)) data = rawData(id);
        JSONObject p = Json.copy(payload);
        String imagePath = imageUri == null ? "" : imageUri;
        // The image value "@remove" asks to drop the photo; it is turned into an empty path so it
        // is never stored as a file location.
        boolean removeImage = "@remove".equals(imagePath);
        if (removeImage) imagePath = "";
        // Price changes apply only to an existing, unarchived product or service the user can
        // view; services also need the services option enabled in settings, which defaults to
        // enabled.
        if ("price".equals(action)) {
          if (current == null || archived || !Arrays.asList("product", "service").contains(entity) || !can(Rules.section(entity), false) || "service".equals(entity)
              && !CatalogPolicy.optional(Json.obj(meta("settings", "{}")), "services", true))
            throw new IllegalArgumentException("Choose an active visible product or enabled service.");
          // PricePolicy chooses which data keys hold the amount and currency for the payload's
          // price kind, so one code path serves both the standard and the discounted price.
          PricePolicy.pricePayload(p); String kind = PricePolicy.kind(p), amountField = PricePolicy.amount(kind), currencyField = PricePolicy.currency(kind);
          // A null amount_minor clears the price of that kind.
          if (p.isNull("amount_minor")) { data.remove(amountField); data.remove(currencyField); }
          else {
            String currency = Json.obj(meta("settings", "{}")).optString("currency");
            // A new price must use the workspace currency from settings; an empty setting rejects
            // any non-empty currency.
            if (!p.optString("currency").equals(currency)) throw new IllegalArgumentException("Choose the matching workspace currency first.");
            Json.put(data, amountField, p.opt("amount_minor")); Json.put(data, currencyField, p.optString("currency"));
          }
        } else if ("sale".equals(action) || "sale_undo".equals(action)) {
          if (current == null || !"product".equals(entity) || "sale".equals(action) && archived) throw new IllegalArgumentException("Choose an active product.");
          if ("sale".equals(action)) {
            PricePolicy.salePayload(p); if (quotedProduct == null) PricePolicy.selected(data, PricePolicy.kind(p));
            // Quantities are in thousandths, so a missing quantity means 1000, one unit. Selling
            // 1500 from 5000 leaves 3500 in stock_milli.
            long quantity = p.has("quantity_milli") ? SalesPolicy.quantity(p.opt("quantity_milli")) : 1000; Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), -quantity));
          } else if (p.length() == 1 && p.has("sale_id")) {
            JSONObject sale = sale(p.optString("sale_id"));
            // Only a counted sale of this same product can be reversed.
            if (sale == null || !id.equals(sale.optString("product_id")) || !"sale".equals(sale.optString("kind")) || !SalesPolicy.counted(sale.optString("status")))
              throw new IllegalArgumentException("This sale cannot be reversed.");
            // Reversal is allowed to the seller, the owner role, or anyone in a local store.
            if (!ownSale(sale) && !local && !"owner".equals(meta("role", "member")))
              throw new IllegalArgumentException("Only the original seller or owner can undo this sale.");
            if (undone(sale.optString("id"))) throw new IllegalArgumentException("This sale already has an Undo.");
            // The reversed quantity is added back to stock.
            Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), sale.optLong("quantity_milli")));
          } else throw new IllegalArgumentException("Choose the original sale.");
        } else if ("loss".equals(action) || "loss_undo".equals(action)) {
          if (current == null || !"product".equals(entity) || "loss".equals(action) && archived) throw new IllegalArgumentException("Choose an active product.");
          if ("loss".equals(action)) {
            // The loss payload is checked first; its quantity is then taken off stock the same way
            // a sale's is.
            LossPolicy.payload(p); long quantity=SalesPolicy.quantity(p.opt("quantity_milli"));
            // The reason stored in the payload is the value Rules.text returns, limited to 500
            // characters.
            Json.put(p, "reason", Rules.text(p.optString("reason"), 500, true));
            Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), -quantity));
          } else if (p.length() == 1 && p.has("loss_id")) {
            JSONObject loss = loss(p.optString("loss_id"));
            if (loss == null || !id.equals(loss.optString("product_id")) || !"loss".equals(loss.optString("kind")) || !SalesPolicy.counted(loss.optString("status")) || lossUndone(loss.optString("id")))
              throw new IllegalArgumentException("This loss cannot be reversed.");
            // As with sales, only the original actor, the owner role or a local store may reverse
            // a loss.
            if (!local && !"owner".equals(meta("role", "member")) && !ownSale(loss)) throw new IllegalArgumentException("Only the original actor or owner can Undo this loss.");
            Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), loss.optLong("quantity_milli")));
          } else throw new IllegalArgumentException("Choose the original loss.");
        } else if ("stock".equals(action)) {
          if (current == null || !"product".equals(entity) || archived) throw new IllegalArgumentException("Choose an active product.");
          // A zero delta is refused; positive deltas add stock and negative ones remove it.
          long delta = p.optLong("delta_milli"); if (delta == 0) throw new IllegalArgumentException("Stock change cannot be zero.");
          if (p.has("reason") && !(p.opt("reason") instanceof String)) throw new IllegalArgumentException("Description must be text.");
          // Only checks the reason; the payload keeps its original text.
          Rules.text(p.optString("reason"), 500, false);
          Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), delta));
        } else if ("delete".equals(action)) {
          // Only the owner, or a local-only workspace, may permanently remove a field.
          if (!"field".equals(entity) || current == null || current.optJSONObject("data").optBoolean("deleted") || p.length() != 0 || !local && !"owner".equals(meta("role", "member")))
            throw new IllegalArgumentException("Only the owner can permanently remove an existing field.");
          // The field's data becomes a deletion marker, and the record is archived.
          archived = true; data = Json.make("deleted", true);
        } else if ("cancel".equals(action)) {
          if (!"order".equals(entity) || !OrderPolicy.cart(current) || p.length() != 0)
            throw new IllegalArgumentException("Choose a pending cart order.");
          if (orderHeld(id)) throw new IllegalArgumentException("Order confirmation is pending or held.");
          // OrderPolicy.editable runs on the current order before its state is set to cancelled.
          OrderPolicy.editable(current); Json.put(data, "order_state", "cancelled");
        } else if ("restore".equals(action)) {
          if (current == null || !"product".equals(entity) || !archived || p.length() != 0)
            throw new IllegalArgumentException("Choose an archived product to restore.");
          // Restore only clears the archived flag; data comes from rawData unchanged.
          archived = false;
        } else if ("archive".equals(action)) {
          // A cart order whose checkout is pending or held cannot be archived until that checkout
          // is reviewed.
          if ("order".equals(entity) && OrderPolicy.cart(current) && orderHeld(id))
            throw new IllegalArgumentException("Review the pending or held confirmation before archiving.");
          if (current == null) throw new IllegalArgumentException("Record no longer exists."); archived = true;
        } else if ("upsert".equals(action)) {
          // A field id with a tombstone can never be saved again, even by an owner.
          if ("field".equals(entity) && fieldDeleted(id)) throw new IllegalArgumentException("Removed field identities cannot be reused.");
          // The cached settings document is the merge base.
          if ("settings".equals(entity)) {
            JSONObject known = Json.obj(meta("settings", "{}"));
            // The incoming settings are merged over the cached ones; a missing currency is filled
            // from them.
            p = CatalogPolicy.merge(known, p); String knownCurrency = Json.obj(meta("settings", "{}")).optString("currency");
            if (!p.has("currency") && !knownCurrency.isEmpty()) Json.put(p, "currency", knownCurrency);
            // Switching currency is refused while any product or service, archived ones included,
            // still stores a standard or discounted amount, since nothing here converts amounts.
            if (!knownCurrency.isEmpty() && !knownCurrency.equals(p.optString("currency")))
              for (String priceEntity : new String[]{"product", "service"}) {
                JSONArray priced = records(priceEntity, true);
                for (int i = 0; i < priced.length(); i++)
                  if (rawData(Json.at(priced, i).optString("id")).has("amount_minor") || rawData(Json.at(priced, i).optString("id")).has("discount_amount_minor"))
                    throw new IllegalArgumentException("Currency changes with existing prices need an explicit migration; no values were converted.");
              }
          }
          // A product edit without stock_warning keeps the current warning instead of clearing it.
          if ("product".equals(entity) && !p.has("stock_warning") && current != null && current.optJSONObject("data").has("stock_warning"))
            Json.put(p, "stock_warning", current.optJSONObject("data").opt("stock_warning"));
          // The name is checked with a 120-character limit for every upserted entity, then the
          // entity's own rules run in validate.
          Rules.text(p.optString("name"), 120, true); validate(entity, p);
          // Orders go through prepareOrder with their raw stored data, so held carts, completion
          // fields and stock limits are enforced.
          if ("order".equals(entity))
            data = prepareOrder(current == null ? null : Json.make("id", id, "type",
                entity, "revision", revision, "archived", archived, "data", rawData(id)), p);
          else data = Json.copy(p);
          // Catalog edits keep the stored stock level.
          if ("product".equals(entity))
            Json.put(data, "stock_milli", current == null ? 0 : current.optJSONObject("data").optLong("stock_milli"));
          // The loop runs for both price kinds; a kind is copied from stored data only when the
          // edit names neither its amount nor its currency.
          if (current != null) {
            // Prices absent from the edited document are carried over, not cleared.
            JSONObject carry = rawData(id);
            for (String priceKind : new String[]{"standard", "discounted"}) {
              String amount = PricePolicy.amount(priceKind), currency = PricePolicy.currency(priceKind);
              if (!p.has(amount) && !p.has(currency) && carry.has(amount)) { Json.put(data, amount, carry.opt(amount)); Json.put(data, currency, carry.opt(currency)); }
            }
          }
          // Carry the existing photo reference through ordinary saves.
          if (current != null && current.optJSONObject("data").has("photo_local"))
            Json.put(data, "photo_local", current.optJSONObject("data").optString("photo_local"));
          // Removal also drops media_id; a removal request leaves imagePath empty, so the next
          // line then sets nothing.
          if (removeImage) { data.remove("photo_local"); data.remove("media_id"); }
          if (!imagePath.isEmpty()) Json.put(data, "photo_local", imagePath);
          // Any successful upsert leaves the record unarchived.
          archived = false;
        } else throw new IllegalArgumentException("Unknown change.");
        // base_revision records the revision actually replaced, not the caller's expected value,
        // which may be null.
        JSONObject update = Json.make("id", operationId, "entity_id", id, "entity_type", entity, "action",
            action, "base_revision", revision, "client_time", created, "payload", p);
        // The new record's revision comes from QueueLogic.nextRevision, and its archived flag is
        // the one set above.
        JSONObject next = Json.make("id", id, "type", entity, "revision",
            QueueLogic.nextRevision(revision), "archived", archived, "data", data);
        // Every row written below shares this status, so a sale, its outbox row and its audit
        // entry start out matching.
        String queueStatus = local ? "local only" : "pending";
        // Keep the previous data for the price of a new sale or loss fact.
        JSONObject previousForFact = Arrays.asList("sale", "loss").contains(action) ? rawData(id) : null;
        // The transaction is opened only when transactional is set. Otherwise each write
        // below commits on its own, and a later failure leaves the earlier writes in place.
        SQLiteDatabase db = getWritableDatabase(); if (transactional) db.beginTransaction();
        try {
        // The tombstone is written before putRecord, so maskRecord stores the field archived with
        // only the deletion marker.
        if ("delete".equals(action)) rememberDeletion(next, queueStatus, operationId);
        // A new product's id joins the creation order before its record exists;
        // rememberProductCreation adds it explicitly.
        if ("product".equals(entity) && current == null) rememberProductCreation(id);
        putRecord(next); ContentValues outbox = new ContentValues();
        outbox.put("id", operationId); outbox.put("entity_id", id); outbox.put("entity_type", entity);
        outbox.put("operation", update.toString()); outbox.put("actor", actor().toString());
        // A new record stores the text "null" as its before value.
        outbox.put("before_data", current == null ? "null" : current.toString());
        outbox.put("after_data", next.toString()); outbox.put("status", queueStatus);
        outbox.put("attachment", imagePath);
        outbox.put("created", created); db.insertOrThrow("outbox", null, outbox);
        // Each sale or undo also writes a fact row. A new sale's fact id and sale_id are both the
        // operation id; an undo's fact id is the operation id while sale_id names the sale it
        // reverses.
        if ("sale".equals(action) || "sale_undo".equals(action)) {
          String zone = SalesPolicy.zone(Json.obj(meta("settings", "{}"))); JSONObject first = "sale_undo".equals(action) ? sale(p.optString("sale_id")) : null;
          // A new sale fact takes the operation id as its sale id.
          String saleId = first == null ? operationId : first.optString("id");
          long quantity = first == null ? (p.has("quantity_milli") ? SalesPolicy.quantity(p.opt("quantity_milli")) : 1000)
              : first.optLong("quantity_milli");
          // An undo reuses the original sale's business date and time zone.
          String business = first == null ? SalesPolicy.day(created, zone) : first.optString("business_date"),
              clientZone = first == null ? zone : first.optString("time_zone");
          // Name and unit come from the original sale for an undo, from the quote for an order
          // checkout, otherwise from the record data.
          String name=first==null?(quotedProduct==null?data.optString("name"):quotedProduct.optString("name")):first.optString("product_name");
          String unit=first==null?(quotedProduct==null?data.optString("unit"):quotedProduct.optString("unit")):first.optString("unit");
          JSONObject fact = Json.make("id", operationId, "sequence", 0, "kind",
              first == null ? "sale" : "undo", "sale_id", saleId, "product_id", id, "quantity_milli", quantity,
              "business_date", business, "time_zone", clientZone, "client_time", created, "server_time", JSONObject.NULL,
              "product_name", name, "unit", unit, "actor", actor());
          // Money follows the same order of sources: the original sale for an undo, the quote, or
          // the price of the payload's kind in the data before the change.
          JSONObject price=first==null?(quotedProduct==null?PricePolicy.selected(previousForFact,PricePolicy.kind(p)):quotedProduct):first;
          SalesPolicy.copyMoney(price,fact);
          putSale(fact, queueStatus);
        }
        // Loss facts mirror sale facts; a new loss is priced from the standard price pair of the
        // data before the change.
        if ("loss".equals(action) || "loss_undo".equals(action)) {
          JSONObject first = "loss_undo".equals(action) ? loss(p.optString("loss_id")) : null;
          String zone = SalesPolicy.zone(Json.obj(meta("settings", "{}"))), lossId = first == null ? operationId : first.optString("id"),
              business = first == null ? SalesPolicy.day(created, zone) : first.optString("business_date"),
              clientZone = first == null ? zone : first.optString("time_zone");
          String name = first == null ? data.optString("name") : first.optString("product_name"),
              unit = first == null ? data.optString("unit") : first.optString("unit"),
              type = first == null ? p.optString("loss_type") : first.optString("loss_type"),
              reason = first == null ? p.optString("reason") : first.optString("reason"); long quantity = first == null ? p.optLong("quantity_milli") : first.optLong("quantity_milli");
          JSONObject fact = Json.make("id", operationId, "sequence", 0, "kind", first == null ? "loss" : "undo", "loss_id", lossId,
              "product_id", id, "quantity_milli", quantity, "business_date", business, "time_zone", clientZone, "client_time", created,
              "server_time", JSONObject.NULL, "product_name", name, "unit", unit, "loss_type", type, "reason", reason, "actor", actor());
          SalesPolicy.copyMoney(first == null ? PricePolicy.pair(previousForFact, "standard") : first, fact);
          putLoss(fact, queueStatus);
        }
        // After a field deletion, cached records and queued work are checked against the new
        // tombstone and any held checkout spreads its hold.
        if ("delete".equals(action)) { sweepDeletedFields(true); propagateCheckoutHolds(); }
        JSONObject auditAfter = Json.copy(next);
        // Sales and price changes also record which price kind was used.
        if (Arrays.asList("sale", "price").contains(action)) Json.put(auditAfter, "operation",
            Json.make("price_kind", PricePolicy.kind(p)));
        // The audit id "local:<operation>" lets outbox replays and later result entries refer to
        // this change.
        audit(Json.make("id", "local:" + operationId, "actor", actor(), "action", action,
            "reason", "sale".equals(action) ? "Sold " + Rules.display(p.has("quantity_milli") ? p.optLong("quantity_milli") : 1000, 3)
                : "sale_undo".equals(action) ? "Explicit sale Undo" : "loss".equals(action) ? p.optString("reason") : "loss_undo".equals(action) ? "Explicit loss Undo" : JSONObject.NULL,
            "entity_type", entity, "entity_id", id, "before", current == null ? JSONObject.NULL : current,
            "after", auditAfter,
            "client_time", created, "server_time", JSONObject.NULL, "status", queueStatus,
            "operation_id", operationId), true);
        // A settings save also updates the cached name and settings document; setMeta masks
        // deleted fields out of the stored settings.
        if ("settings".equals(entity)) { setMeta("name", data.optString("name", name())); setMeta("settings", data.toString()); }
        if (transactional) db.setTransactionSuccessful();
        } finally { if (transactional) db.endTransaction(); }
        // Only the call that owns the transaction schedules sync; checkoutInternal passes false
        // and schedules after its own commit.
        if (transactional && !local) SyncJob.schedule(context);
        return operationId;
      }
  }

  /**
   * Current time as an ISO-8601 instant string.
   */
  private static String now() { return Instant.now().toString(); }

    /**
     * Skips the write when the stored value is already equal.
     */
    private void orderMeta(String id, String value) { if (!value.equals(meta(id, ""))) setMeta(id, value); }

    /**
     * Builds an order's new data from the edited document. Completion keys are refused, since only
     * checkout completion sets them. A held cart cannot be edited. New lines are prepared against
     * the previous ones; with no new lines a cart keeps its stored lines. Either way order_state
     * becomes pending, and lines beyond current stock are refused.
     */
    private JSONObject prepareOrder(JSONObject current, JSONObject next) {
        JSONObject result = Json.copy(next);
        for (String key : new String[]{"order_state", "completion_checkout_id", "completed_at"})
            if (result.has(key)) throw new IllegalArgumentException("Order completion is set only by Confirm served and paid.");
        if (OrderPolicy.cart(current)) {
            if (orderHeld(current.optString("id"))) throw new IllegalArgumentException("Order confirmation is pending or held. Review it before editing.");
            OrderPolicy.editable(current);
        }
        if (result.has("lines")) {
            // Editing lines needs orders edit plus inventory and price view.
            orderAccess(false);
            JSONArray previous = current == null ? null : current.optJSONObject("data").optJSONArray("lines");
            Object lines = OrderPolicy.prepare(result.optJSONArray("lines"), previous, this::record); Json.put(result, "lines", lines); Json.put(result, "order_state", "pending");
        } else if (OrderPolicy.cart(current)) {
            Object lines = Json.copy(current.optJSONObject("data")).opt("lines"); Json.put(result, "lines", lines); Json.put(result, "order_state", "pending");
        }
        JSONArray lines = result.optJSONArray("lines");
        if (lines != null && !OrderPolicy.stockIssue(lines, this::record).isEmpty()) throw new IllegalArgumentException("Order quantity exceeds current available stock. Review its items before saving.");
        return result;
    }

    // Applies a server result to the matching queued operation, validating sale and loss receipts first.
    private synchronized void outcomeInternal(JSONObject result, boolean transaction) {
        synchronized (GATE) {
            // Only the four known statuses are accepted; anything else throws before any write.
            String id = result.optString("id"), status = result.optString("status");
            if (!Arrays.asList("applied", "duplicate", "conflict", "rejected").contains(status)) throw new IllegalArgumentException("Unknown server operation status; pending work retained.");
            // Only pending outbox rows are searched, so a result for work already settled, or an
            // id not in the queue, returns with no change.
            JSONArray items = outbox(true); JSONObject item = null;
            for (int i = 0; i < items.length(); i++) if (Json.at(items, i).optString("id").equals(id)) item = Json.at(items, i);
            if (item == null) return;
            JSONObject operation = item.optJSONObject("operation"), remote = result.optJSONObject("record");
            // A success must carry the server record, since that record replaces the cached one
            // below.
            if (("applied".equals(status) || "duplicate".equals(status)) && remote == null) throw new IllegalArgumentException("Server did not confirm the record; pending work retained.");
            // A sale receipt must repeat the operation id as its sale id and name the same
            // product; the new sale fact took the operation id as its id in mutateWithQuote.
            if (("sale".equals(operation.optString("action")) || "sale_undo".equals(operation.optString("action"))) && ("applied".equals(status) || "duplicate".equals(status))) {
                SalesPolicy.validate(result.optJSONObject("sale"), true);
                if (!id.equals(result.optJSONObject("sale").optString("id")) || !operation.optString("entity_id").equals(result.optJSONObject("sale").optString("product_id"))) throw new IllegalArgumentException("Sale receipt does not match queued work.");
            }
            if (Arrays.asList("loss", "loss_undo").contains(operation.optString("action")) && Arrays.asList("applied", "duplicate").contains(status)) {
                LossPolicy.validate(result.optJSONObject("loss"), true);
                if (!id.equals(result.optJSONObject("loss").optString("id")) || !operation.optString("entity_id").equals(result.optJSONObject("loss").optString("product_id"))) throw new IllegalArgumentException("Loss receipt does not match queued work.");
            }
            // checkoutOutcome passes false and wraps every line's result in its own transaction.
            SQLiteDatabase db = getWritableDatabase();
            if (transaction) db.beginTransaction();
            try {
                String activityId = NotePolicy.optionalIdentity(result, "activity_id");
                // The activity link is skipped when the server reports identity reuse.
                if (!activityId.isEmpty() && !identityReuse(String.valueOf(result.opt("error")))) linkActivity(id, activityId);
                // A server record showing a deleted field becomes a confirmed tombstone tied to
                // this operation.
                if (remote != null && "field".equals(remote.optString("type")) && remote.optJSONObject("data") != null && remote.optJSONObject("data").optBoolean("deleted")) rememberDeletion(remote, "confirmed", id);
                // The outbox row keeps the server status, error text and record for later review.
                ContentValues cv = new ContentValues(); cv.put("status", status); cv.put("error", result.opt("error") == null ? "" : result.opt("error").toString()); cv.put("remote", remote == null ? "" : remote.toString());
                db.update("outbox", cv, "id=?", new String[]{id});
                if (result.optJSONObject("loss") != null) putLoss(result.optJSONObject("loss"), "confirmed");
                // Confirmed facts from the receipt replace local ones. Without a sale receipt, a
                // local sale row with this operation's id takes the status, and the loss row does
                // too when no loss receipt came.
                if (result.optJSONObject("sale") != null) putSale(result.optJSONObject("sale"), "confirmed"); else { ContentValues s = new ContentValues(); s.put("status", status); db.update("sales", s, "id=?", new String[]{id}); if (result.optJSONObject("loss") == null) db.update("losses", s, "id=?", new String[]{id}); }
                if ("applied".equals(status) || "duplicate".equals(status)) {
                    JSONObject localRecord = record(operation.optString("entity_id"));
                    // A local photo path is copied into the server record, since the server record
                    // does not carry it.
                    if (localRecord != null && localRecord.optJSONObject("data").has("photo_local") && remote.optJSONObject("data") != null) Json.put(remote.optJSONObject("data"), "photo_local", localRecord.optJSONObject("data").optString("photo_local"));
                    // held() now ignores this row, which is no longer pending; if other work still
                    // holds the entity, the server record is not written over local data.
                    if (!held(operation.optString("entity_id"))) putRecord(remote);
                } else { ContentValues c = new ContentValues(); c.put("status", status); c.put("error", "Dependent change held after " + status + " of operation " + id); c.put("remote", remote == null ? "" : remote.toString()); db.update("outbox", c, "entity_id=? AND status='pending'", new String[]{operation.optString("entity_id")}); ContentValues skipped = new ContentValues(); skipped.put("status", status); db.update("sales", skipped, "product_id=? AND status='pending'", new String[]{operation.optString("entity_id")}); db.update("losses", skipped, "product_id=? AND status='pending'", new String[]{operation.optString("entity_id")}); }
                audit(Json.make("id", "result:" + id + ":" + status, "actor", item.optJSONObject("actor"), "action", operation.optString("action"), "entity_type", operation.optString("entity_type"), "entity_id", operation.optString("entity_id"), "before", item.optString("before"), "after", item.optString("after"), "client_time", operation.optString("client_time"), "server_time", JSONObject.NULL, "status", status, "operation_id", id, "activity_id", NotePolicy.optionalIdentity(result, "activity_id"), "error", result.opt("error")), true);
                // On identity reuse, pending notes sent against this operation are held.
                if (identityReuse(String.valueOf(result.opt("error")))) { ContentValues note = new ContentValues(); note.put("status", "held"); note.put("error", "Target identity collision · Exact canonical activity review required."); db.update("activity_notes", note, "operation_id=? AND status='pending'", new String[]{id}); }
                sweepDeletedFields(true);
                // Checkout holds spread here only for single results; checkoutOutcome spreads them
                // itself after all lines.
                if (transaction && Arrays.asList("conflict", "rejected").contains(status)) propagateCheckoutHolds();
                if (transaction) db.setTransactionSuccessful();
            } finally { if (transaction) db.endTransaction(); }
        }
    }

    /**
     * True when the item's actor is this account, or, failing that, when the outbox row with the
     * same id was queued by this account.
     */
    private boolean ownSale(JSONObject item) {
        if (item.optJSONObject("actor") != null && accountId.equals(item.optJSONObject("actor").optString("id"))) return true;
        try (Cursor c = getReadableDatabase().rawQuery("SELECT actor FROM outbox WHERE id=?", new String[]{item.optString("id")})) { return c.moveToFirst() && accountId.equals(Json.obj(c.getString(0)).optString("id")); }
    }

    /**
     * Only the first outbox row with the id decides; an empty id is never a collision.
     */
    private boolean operationCollision(String id) {
        if (id.isEmpty()) return false;
        JSONArray items = outbox(false);
        for (int i=0;i<items.length();i++) { JSONObject item=Json.at(items,i); if (id.equals(item.optString("id"))) return identityReuse(item.optString("error")); }
        return false;
    }

    /**
     * Orders edit, inventory view and price view are always needed; inventory edit only when
     * asked.
     */
    private void orderAccess(boolean requireInventoryEdit) {
        if (!can("orders", true) || !can("inventory", false) || !can("prices", false) || requireInventoryEdit && !can("inventory", true))
            throw new IllegalArgumentException("Orders edit, inventory " + (requireInventoryEdit ? "edit" : "view") + " and price view access are required.");
    }

    /**
     * An order is held while its checkout is in a state Rules.preserveLocal keeps.
     */
    private boolean orderHeld(String orderId) {
        String checkout = orderCheckout(orderId); return !checkout.isEmpty() && Rules.preserveLocal(checkoutState(checkout));
    }

    /**
     * Applies the order part of a checkout receipt. Any returned order is saved as the latest
     * server copy and cached. On success only, the order-checkout operation is linked to the
     * order's activity, and notes waiting on that operation get a request aimed at the activity so
     * pendingNotes can send them.
     */
    private void orderOutcome(JSONObject result, JSONObject item, JSONObject order) {
        if (!item.has("order_id")) return; if (order != null) { setMeta("order_remote:" + item.optString("order_id"), order.toString()); putRecord(order); }
        if (!Arrays.asList("applied", "duplicate").contains(result.optString("status"))) return;
        String orderId = item.optString("order_id"), activity = NotePolicy.optionalIdentity(result, "order_activity_id");
        linkActivity("order-checkout:" + item.optString("checkout_id"), activity);
        // Notes on order-checkout targets are saved by appendNote with an empty request; this is
        // where they gain one.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,text,client_time FROM activity_notes WHERE operation_id=? AND status='pending' AND request=''", new String[]{"order-checkout:" + item.optString("checkout_id")})) {
            while (c.moveToNext()) {
                ContentValues c2 = new ContentValues(); c2.put("activity_id", activity); c2.put("error", "");
                c2.put("request", Json.make("workspace_id", workspaceId, "id", c.getString(0), "text", c.getString(1), "client_time", c.getString(2), "activity_id", activity).toString());
                getWritableDatabase().update("activity_notes", c2, "id=?", new String[]{c.getString(0)});
            }
        }
        audit(Json.make("id", "result:order:" + item.optString("checkout_id"), "actor", actor(), "action", "served and paid", "entity_type", "order", "entity_id", orderId, "after", order, "before", JSONObject.NULL, "activity_id", activity, "operation_id", "order-checkout:" + item.optString("checkout_id"), "client_time", Json.at(item.optJSONArray("operations"), 0).optString("client_time"), "server_time", JSONObject.NULL, "status", result.optString("status")), true);
    }

    /**
     * Returns null for a plain cart. For an order checkout the receipt must hold an order key, and
     * an order given must match the id and type. A success also needs a completed state naming
     * this checkout, a revision above the one paid (paying revision 7 needs 8 or more) and an
     * order activity id.
     */
    private JSONObject orderSuccess(JSONObject result, JSONObject item, String status) {
        if (!item.has("order_id")) return null;
        if (!result.has("order")) throw new IllegalArgumentException("Missing whole-order receipt; confirmation remains pending.");
        JSONObject order = result.optJSONObject("order");
        if (order != null && (!item.optString("order_id").equals(order.optString("id")) || !"order".equals(order.optString("type")) || order.optJSONObject("data") == null)) throw new IllegalArgumentException("Order receipt mismatch.");
        if (Arrays.asList("applied", "duplicate").contains(status) && (order == null || !"completed".equals(order.optJSONObject("data").optString("order_state")) || !item.optString("checkout_id").equals(order.optJSONObject("data").optString("completion_checkout_id")) || order.optLong("revision") <= item.optLong("order_revision") || result.optString("order_activity_id").isEmpty()))
            throw new IllegalArgumentException("Order completion was not confirmed; whole sale remains pending.");
        return order;
    }

    /**
     * Maps each cached product id to its category id, in id order; a missing or non-text category
     * becomes "".
     */
    private Map<String, String> productCategories() {
        Map<String, String> values = new LinkedHashMap<>();
        try (Cursor c=getReadableDatabase().rawQuery("SELECT id,data FROM records WHERE type='product' ORDER BY id",null)) { while(c.moveToNext()) { Object v=Json.obj(c.getString(1)).opt("category_id"); values.put(c.getString(0), v instanceof String ? (String) v : ""); } }
        return values;
    }

    /**
     * Applies the server's product order from a snapshot. Older revisions than the stored one are
     * ignored; the default -1 lets the first snapshot through. The creation order becomes the
     * server ids, then previously known local ids the server lacks, then any remaining local
     * products in id order. For server [b,a], old creation [c,a] and local {a,b,c,d}, the result
     * is [b,a,c,d].
     */
    private void productOrderSnapshot(JSONObject raw) {
        JSONObject order = ProductOrder.canonical(raw);
        if (order == null) return;
        long revision = order.optLong("revision");
        if (revision < Long.parseLong(meta("product_order_revision_v1", "-1"))) return;
        JSONArray server = order.optJSONArray("ids");
        Map<String,String> local = productCategories();
        List<String> creation = new ArrayList<>(ProductOrder.validated(server));
        for (String id : ProductOrder.validated(ProductOrder.read(meta("product_creation_order_v1", "")))) {
            if (!creation.contains(id) && local.containsKey(id)) creation.add(id);
        }
        for (String id : local.keySet()) if (!creation.contains(id)) creation.add(id);
        orderMeta("product_creation_order_v1", ProductOrder.array(creation).toString());
        orderMeta("product_server_order_v1", server.toString());
        orderMeta("product_order_revision_v1", Long.toString(revision));
        String personal = meta("product_personal_order_v1", "");
        if (!personal.isEmpty()) {
            // A personal order, if any, is merged with the new creation order so new products
            // appear in it.
            orderMeta("product_personal_order_v1", ProductOrder.merge(ProductOrder.read(personal), creation).toString());
        }
    }

    /**
     * Spreads holds across checkouts until nothing changes. Each held outbox row finds its
     * checkout, by line or through an order link; unless that checkout is already settled, it is
     * marked held and every pending outbox row, sale and loss of its products is held too. Newly
     * held rows can reach other checkouts, so the scan repeats until a pass changes no outbox row.
     */
    private void propagateCheckoutHolds() {
        while (true) {
            boolean changed = false;
            JSONArray outbox = outbox(false);
            for (int i=0;i<outbox.length();i++) {
                JSONObject item = Json.at(outbox, i);
                if (!Arrays.asList("conflict","rejected").contains(item.optString("status"))) continue;
                String checkoutId = checkoutFor(item.optString("id"));
                if (checkoutId.isEmpty()) checkoutId = orderCheckout(item.optJSONObject("operation").optString("entity_id"));
                // Applied, duplicate, local-only and reviewed checkouts are left alone.
                if (checkoutId.isEmpty() || Arrays.asList("applied","duplicate","local only","reviewed").contains(checkoutState(checkoutId))) continue;
                ContentValues hold = new ContentValues();
                hold.put("status", item.optString("status")); hold.put("error", "Whole checkout held; review all items together.");
                getWritableDatabase().update("checkouts", hold, "id=?", new String[]{checkoutId});
                JSONArray rows = checkoutRows(checkoutId);
                for (int j=0;j<rows.length();j++) { String product = Json.at(rows,j).optJSONObject("operation").optString("entity_id");
                    // Only outbox changes count toward another pass; sale and loss updates follow
                    // the same products.
                    changed |= getWritableDatabase().update("outbox", hold, "entity_id=? AND status='pending'", new String[]{product}) > 0;
                    ContentValues review = new ContentValues(); review.put("status", item.optString("status"));
                    getWritableDatabase().update("sales", review, "product_id=? AND status='pending'", new String[]{product});
                    getWritableDatabase().update("losses", review, "product_id=? AND status='pending'", new String[]{product}); }
            }
            if (!changed) return;
        }
    }

    /**
     * Confirmed losses are validated with the stricter flag; the row is replaced by id, so a
     * receipt overwrites the local pending fact.
     */
    private void putLoss(JSONObject loss, String status) {
        LossPolicy.validate(loss, "confirmed".equals(status));
        ContentValues v = new ContentValues(); v.put("id", loss.optString("id")); v.put("product_id", loss.optString("product_id"));
        v.put("loss_id", loss.optString("loss_id")); v.put("day", loss.optString("business_date")); v.put("sequence", loss.optLong("sequence"));
        v.put("body", loss.toString()); v.put("status", status); getWritableDatabase().insertWithOnConflict("losses", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
    private void putRecord(JSONObject value) {
        // Every write is masked first, so deleted fields never reach the records table.
        value = maskRecord(value);
        ContentValues v = new ContentValues(); v.put("id", value.optString("id")); v.put("type", value.optString("type"));
        v.put("revision", value.optLong("revision")); v.put("archived", value.optBoolean("archived") ? 1 : 0);
        v.put("data", value.optJSONObject("data") == null ? "{}" : value.optJSONObject("data").toString());
        getWritableDatabase().insertWithOnConflict("records", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void putSale(JSONObject sale, String status) {
        SalesPolicy.validate(sale, "confirmed".equals(status));
        ContentValues v = new ContentValues(); v.put("id", sale.optString("id")); v.put("product_id", sale.optString("product_id"));
        v.put("sale_id", sale.optString("sale_id")); v.put("day", sale.optString("business_date")); v.put("sequence", sale.optLong("sequence"));
        v.put("body", sale.toString()); v.put("status", status); getWritableDatabase().insertWithOnConflict("sales", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Returns stored data masked for deleted fields but not redacted for permissions, or an empty
     * object when the record is absent.
     */
    private JSONObject rawData(String id) { try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM records WHERE id=?", new String[]{id})) { return c.moveToFirst() ? maskCurrent(Json.obj(c.getString(0))) : new JSONObject(); } }
    /**
     * Expects columns in the order id, type, revision, archived, data; data is masked and then
     * passed through visible().
     */
    private JSONObject row(Cursor c) { return Json.make("id", c.getString(0), "type", c.getString(1), "revision", c.getLong(2), "archived", c.getInt(3)!=0, "data", visible(maskCurrent(Json.obj(c.getString(4))))); }
    private JSONObject sale(String id) { try (Cursor c=getReadableDatabase().rawQuery("SELECT body,status FROM sales WHERE id=?", new String[]{id})) { if(!c.moveToFirst()) return null; JSONObject s=Json.obj(c.getString(0)); Json.put(s,"status",c.getString(1)); return s; } }
    /**
     * Builds a confirmed tombstone for a field id listed by the server, reusing the cached
     * revision when the field is known.
     */
    private void rememberDeletedId(String id) { NotePolicy.identity(id); JSONObject field = record(id); rememberDeletion(Json.make("id",id,"type","field","revision", field==null?0L:field.optLong("revision"),"archived",true,"data",Json.make("deleted",true)),"confirmed",""); }
    /**
     * Writes a tombstone. original_type is kept from an earlier tombstone, or else read from the
     * cached field record. A tombstone already confirmed stays confirmed whatever status is given,
     * so a later provisional write cannot weaken it.
     */
    private void rememberDeletion(JSONObject tombstone, String status, String operationId) {
        String originalType=""; String previousStatus="";
        String id = tombstone.optString("id");
        NotePolicy.identity(id);
        try(Cursor c=getReadableDatabase().rawQuery("SELECT original_type,status FROM deleted_fields WHERE id=?", new String[]{id})){ if(c.moveToFirst()){originalType=c.getString(0); previousStatus=c.getString(1);} }
        if(originalType.isEmpty()) try(Cursor c=getReadableDatabase().rawQuery("SELECT data FROM records WHERE id=? AND type='field'", new String[]{id})){ if(c.moveToFirst()) originalType=Json.obj(c.getString(0)).optString("field_type"); }
        ContentValues v=new ContentValues(); v.put("id",id); v.put("body",tombstone.toString()); v.put("original_type",originalType); v.put("status","confirmed".equals(previousStatus)?"confirmed":status); v.put("operation_id",operationId);
        getWritableDatabase().insertWithOnConflict("deleted_fields", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * Adds the new product to the creation order and then folds the result into any personal
     * order.
     */
    private void rememberProductCreation(String productId) { List<String> ids = new ArrayList<>(productCategories().keySet()); ids.add(productId); JSONArray creation = creationIds(ids); String personal=meta("product_personal_order_v1",""); if(!personal.isEmpty()) orderMeta("product_personal_order_v1", ProductOrder.merge(ProductOrder.read(personal), ProductOrder.validated(creation)).toString()); }
    // Stores the new permissions; when price or activity access widens, the sales and
    // losses sync cursors are reset so they are fetched again from the start.
    private void setPermissionsInternal(JSONObject next) {
        // Permissions are compared before and after. Widening prices or activity from no view to
        // view clears the sales and losses cursors so both histories are fetched again.
        JSONObject previous = permissions();
        boolean salesWiden = !Rules.can(previous.optString("prices","none"), false) && Rules.can(next.optString("prices","none"), false)
            || !Rules.can(previous.optString("activity","none"), false) && Rules.can(next.optString("activity","none"), false);
        setMeta("permissions", next.toString());
        if (salesWiden) { setMeta("sales_revision","0"); setMeta("sales_anchor",""); setMeta("sales_after",""); setMeta("sales_complete_at","");
            setMeta("losses_revision","0"); setMeta("losses_anchor",""); setMeta("losses_after",""); setMeta("losses_complete_at",""); }
    }
    /**
     * Replaces cached workspace state from a server snapshot, which must name this workspace and
     * include permissions. Tombstones are applied first, then permissions, name and settings
     * unless settings have held work, then records. Records held locally are not overwritten, and
     * records missing from the snapshot are removed unless held or tombstoned. Product order,
     * activity and notes follow, and the tombstone sweep runs again at the end.
     */
    private synchronized void snapshotInternal(JSONObject snapshot, boolean transaction) { synchronized(GATE) {
        JSONObject workspace = snapshot.optJSONObject("workspace"), permissions = snapshot.optJSONObject("permissions");
        if (workspace == null || !workspaceId.equals(workspace.optString("id")) || permissions == null)
            throw new IllegalArgumentException("Wrong or incomplete workspace snapshot; local records retained.");
        SQLiteDatabase db = getWritableDatabase();
        if (transaction) db.beginTransaction();
        try {
            JSONArray tombstones = snapshot.optJSONArray("deleted_fields");
            if (tombstones != null) for (int i=0;i<tombstones.length();i++) rememberDeletedId(tombstones.optString(i));
            sweepDeletedFields(true);
            setPermissionsInternal(permissions);
            if (!held("settings")) {
                setMeta("name", workspace.optString("name", name()));
                setMeta("settings", workspace.optJSONObject("settings") == null ? "{}" : workspace.optJSONObject("settings").toString());
            }
            // Import details are kept only for server-backed stores.
            if (!local) setMeta("import_info", snapshot.optJSONObject("import") == null ? "" : snapshot.optJSONObject("import").toString());
            setMeta("members", snapshot.optJSONArray("members") == null ? "[]" : snapshot.optJSONArray("members").toString());
            // A successful snapshot clears the blocked flag and records the server time, or the
            // local time when the snapshot has none.
            setMeta("blocked", ""); setMeta("last_sync", snapshot.optString("server_time", now()));
            JSONArray records = snapshot.optJSONArray("records"); Set<String> seen = new HashSet<>();
            // This throws after metadata is written; the wrapping transaction rolls those writes
            // back.
            if (records == null) throw new IllegalArgumentException("Snapshot has no record collection.");
            for (int i=0;i<records.length();i++) {
                JSONObject record = Json.at(records, i); String id=record.optString("id"); seen.add(id);
                // A held order's server copy is saved so review can restore it later.
                if (orderHeld(id)) setMeta("order_remote:"+id, record.toString());
                if (held(id)) continue; putRecord(record);
            }
            List<String> stale = new ArrayList<>();
            try (Cursor c=db.rawQuery("SELECT id,type FROM records", null)) {
                while (c.moveToNext()) { String id=c.getString(0);
                // A held order missing from the snapshot gets an absent marker, which review turns
                // into deleting the cached order.
                if (!seen.contains(id) && orderHeld(id) && can("orders", false)) setMeta("order_remote:"+id, Json.make("id",id,"type","order","revision",0,"archived",false,"data",new JSONObject(),"absent",true).toString());
                // Records missing from the snapshot are removed, once the cursor is done, unless
                // held or kept as field tombstones.
                if (!seen.contains(id) && !held(id) && !fieldDeleted(id)) stale.add(id); }
            }
            // Deletion waits until the cursor is closed so the table is not changed while it is
            // being read.
            for (String id : stale) db.delete("records","id=?",new String[]{id});
            productOrderSnapshot(snapshot);
            JSONArray activity = snapshot.optJSONArray("activity");
            if (activity != null) for (int i=0;i<activity.length();i++) {
                // Server activity is stored in the audit log as non-device entries, linking
                // operations to their activity when an operation id is given.
                JSONObject event = Json.at(activity,i); String operationId = NotePolicy.optionalIdentity(event,"operation_id"); if(!operationId.isEmpty()) linkActivity(operationId,event.optString("id")); audit(event,false); }
            JSONArray notes = snapshot.optJSONArray("activity_notes");
            // Each note's target type is taken from its activity's audit entry.
            if (notes != null) for (int i=0;i<notes.length();i++) cacheNote(Json.at(notes,i),"confirmed",targetTypeForActivity(Json.at(notes,i).optString("activity_id")));
            // The second sweep checks everything written during the snapshot, and the queue,
            // against the final tombstone set.
            sweepDeletedFields(true);
            if (transaction) db.setTransactionSuccessful();
        } finally { if (transaction) db.endTransaction(); }
    } }
    // Masks deleted custom fields out of cached records and settings; with an active queue,
    // pending operations that depend on a deleted field are rejected.
    private void sweepDeletedFields(boolean activeQueue) {
        // Rewrites cached records and settings after tombstones change, then rejects queued work
        // that can no longer be replayed.
        SQLiteDatabase db = getWritableDatabase();
        Map<String,JSONObject> canonical = new LinkedHashMap<>();
        try (Cursor c=db.rawQuery("SELECT id,type,revision,archived,data FROM records", null)) { while (c.moveToNext()) {
            String id=c.getString(0), type=c.getString(1); JSONObject cached=Json.obj(c.getString(4));
            JSONObject next="field".equals(type)&&fieldDeleted(id)?Json.make("deleted",true):maskCurrent(cached);
            boolean purged="field".equals(type)&&fieldDeleted(id), visibleTombstone=purged&&c.getInt(3)!=0;
            // A record is rewritten only when masking changes its content, or when a deleted field
            // is not yet archived; each rewrite gets the next revision.
            if(!(CartPolicy.canonical(cached).equals(CartPolicy.canonical(next))&&(!purged||visibleTombstone))) canonical.put(id,Json.make("id",id,"type",type,"revision",QueueLogic.nextRevision(c.getLong(2)),"archived",purged||c.getInt(3)!=0,"data",next));
        } }
        for (JSONObject value : canonical.values()) putRecord(value);
        String rawSettings=meta("settings","{}"), cleanedSettings=maskCurrent(Json.obj(rawSettings)).toString();
        // Settings are written back only when masking changed them.
        if(!rawSettings.equals(cleanedSettings)) setMeta("settings",cleanedSettings);
        if(!activeQueue) return;
        // Entities whose cached records changed start the affected set.
        Set<String> affected=new HashSet<>(canonical.keySet()); JSONArray rows=outbox(true);
        // Collects the entities whose queued operations can no longer be replayed.
        for (int i=0;i<rows.length();i++) { JSONObject op=Json.at(rows,i).optJSONObject("operation"), body=op.optJSONObject("payload");
            // Field deletions are never rejected here.
            if("delete".equals(op.optString("action"))&&"field".equals(op.optString("entity_type"))) continue;
            boolean purges=false;
            // An operation on a deleted field is replayable only when a later queued delete of the
            // same field follows it.
            if("field".equals(op.optString("entity_type"))&&fieldDeleted(op.optString("entity_id"))) {
                for(int j=i+1;j<rows.length();j++){ JSONObject later=Json.at(rows,j).optJSONObject("operation"); if("delete".equals(later.optString("action"))&&op.optString("entity_id").equals(later.optString("entity_id"))){purges=true;break;}}
            }
            boolean replayFails=fieldDeleted(op.optString("entity_id"))&&!purges;
            JSONObject fields=body==null?null:body.optJSONObject("custom_fields");
            if(fields!=null) for(Iterator<String> it=fields.keys();it.hasNext();) if(fieldDeleted(it.next())) replayFails=true;
            // A payload that masking would change also counts as unreplayable.
            if(body!=null&&!CartPolicy.canonical(body).equals(CartPolicy.canonical(maskCurrent(body)))) replayFails=true;
            if(replayFails) { affected.add(op.optString("entity_id")); }
        }
        // Pending rows of affected entities are rejected, except field operations followed by
        // their own deletion and field deletions themselves; any rejection sets invalidChain.
        boolean invalidChain=false; for(int i=0;i<rows.length();i++){ JSONObject op=Json.at(rows,i).optJSONObject("operation"); if(!affected.contains(op.optString("entity_id"))||fieldPredecessor(rows,i)||("delete".equals(op.optString("action"))&&"field".equals(op.optString("entity_type")))) continue;
            ContentValues v=new ContentValues(); v.put("status","rejected"); v.put("error","A custom field was removed. Original request bytes are retained; review the server version before a new change. Earlier sends may have completed.");
            // Only pending rows change; rows already held keep their status and error.
            db.update("outbox", v, "id=? AND status='pending'", new String[]{op.optString("id")});
            ContentValues sale=new ContentValues(); sale.put("status","rejected"); db.update("sales", sale, "id=? AND status='pending'", new String[]{op.optString("id")});
            ContentValues loss=new ContentValues(); loss.put("status","rejected"); db.update("losses", loss, "id=? AND status='pending'", new String[]{op.optString("id")});
            invalidChain=true; }
        // Holds the remaining items of every checkout touched by a rejection.
        if(invalidChain) propagateCheckoutHolds();
    }
    /**
     * Returns the entity type of the audit entry with this id, or "" when it is not cached.
     */
    private String targetTypeForActivity(String activityId){
        try(Cursor c=getReadableDatabase().rawQuery("SELECT body FROM audit WHERE id=?", new String[]{activityId})) { return c.moveToFirst()?Json.obj(c.getString(0)).optString("entity_type"):""; }
    }

    /**
     * Accepts the server version for a whole held checkout. The set of checkouts and products
     * grows until every held item linked to either is covered. Each product needs a fetched server
     * copy, which replaces or deletes its cached record; its held rows become reviewed. Order
     * checkouts also restore the order from its saved server copy and drop the order link.
     */
    private void useCheckoutServer(String checkoutId) {
        if (!can("inventory", false)) throw new IllegalArgumentException("Inventory view access required to review this checkout.");
        Set<String> checkouts = new HashSet<>();
        Set<String> products = new HashSet<>();
        checkouts.add(checkoutId);
        // Grow both sets until every linked checkout and product under review is covered.
        boolean grew;
        do {
            JSONArray entries = outbox(false);
            grew = false;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = Json.at(entries, i);
                if (!Arrays.asList("conflict", "rejected").contains(entry.optString("status"))) continue;
                String linked = checkoutFor(entry.optString("id"));
                String productId = entry.optJSONObject("operation").optString("entity_id");
                if (linked.isEmpty()) linked = orderCheckout(productId);
                // A held item joins when its checkout or its product is already in the sets; one
                // pass can add more, so the loop repeats.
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
                // Review stops until every held item in scope has a server copy attached by
                // updateHeldRemote.
                if (entry.optString("remote").isEmpty())
                    throw new IllegalArgumentException("Reconnect and fetch every checkout item's server version before whole-cart review.");
                remotes.put(productId, Json.obj(entry.optString("remote")));
            }
        }
        // Every product must have a server copy, and at least one product must be in scope.
        if (remotes.size() != products.size() || products.isEmpty())
            throw new IllegalArgumentException("Whole checkout review is unavailable.");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("status", "reviewed");
            for (String productId : products) {
                JSONObject remote = remotes.get(productId);
                if (remote.optBoolean("absent")) db.delete("records", "id=?", new String[]{productId});
                else putRecord(remote);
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
                    // Removing the link lets fulfillOrder start a new checkout for the order.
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
    /**
     * Moves one product before or after an anchor in the personal display order, starting from the
     * current display ids.
     */
    public synchronized void arrangeProduct(String moving, String anchor, boolean after) {
        synchronized (GATE) {
            if (!can("inventory", false)) throw new IllegalArgumentException("Current inventory view access is required.");
            orderMeta("product_personal_order_v1", ProductOrder.move(productDisplayIds(), moving, anchor, after).toString());
        }
    }
    /**
     * Only server-backed stores can be blocked; any non-empty blocked value blocks them.
     */
    public synchronized boolean blocked() {
        synchronized (GATE) {
            return !local && !meta("blocked", "").isEmpty();
        }
    }
    public synchronized boolean can(String area, boolean write) {
        synchronized (GATE) {
            // Writes need both the customer access check and an edit grant; a blocked store
            // refuses every area.
            return !blocked() && (!write || CustomerAccess.write(context, this)) && Rules.can(permissions().optString(area, "none"), write);
        }
    }
    public synchronized JSONObject actor() {
        synchronized (GATE) {
            // The actor name falls back to a default label when none is stored.
            return Json.make("id", accountId, "name", meta("actor_name", local ? "Local test owner" : "Account"));
        }
    }
    public synchronized boolean canSeeActivity(JSONObject entry) {
        synchronized (GATE) {
            // The owner role and local stores see all entries NotePolicy allows owners.
            return !blocked() && NotePolicy.visible(entry, permissions(), local || "owner".equals(meta("role", "member")));
        }
    }
    /**
     * Server entries use their own id. Device entries use a recorded activity id, or the activity
     * linked to their operation; a colliding operation gives "", so no note is aimed at the wrong
     * activity.
     */
    public synchronized String activityId(JSONObject entry) {
        synchronized (GATE) {
        if (!entry.optBoolean("device_activity")) return entry.optString("id");
        String id = NotePolicy.optionalIdentity(entry, "activity_id");
        if (!id.isEmpty()) return id;
        String operationId = NotePolicy.optionalIdentity(entry, "operation_id");
        if (operationId.isEmpty() || operationCollision(operationId)) return "";
        return linkedActivity(operationId);
        }
    }
    /**
     * Checks an upsert body before storage. Deleted fields may not appear, price tiers need price
     * edit and the workspace currency, stock warnings only on products, home layouts only known
     * fields, and reserved keys are refused. Products and services also need an active category
     * and every required custom field.
     */
    private void validate(String kind, JSONObject body) {
        JSONObject custom = body.optJSONObject("custom_fields");
        if (custom != null) for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
            if (fieldDeleted(keys.next())) throw new IllegalArgumentException("A removed field is still in this form. Reopen the editor; removed values cannot be saved again.");
        }
        if (Arrays.asList("product", "service").contains(kind)) for (String tier : new String[]{"standard", "discounted"}) {
            // Setting any price key on a product or service needs price edit.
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
        // stock_milli, actor, permissions and role are set only by this store, never by the edited
        // document.
        if (body.has("stock_milli") || body.has("actor") || body.has("permissions")
                || body.has("role"))
            throw new IllegalArgumentException("Reserved record property.");
        // A non-numeric amount reads as -1 and is refused, as is any amount above Rules.MAX.
        if (body.has("amount_minor") && (body.optLong("amount_minor", -1) < 0
                || body.optLong("amount_minor") > Rules.MAX))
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
                // Amount fields are skipped for users without price edit, so a required amount
                // field does not block their edits.
                if ("amount".equals(field.optString("field_type")) && !can("prices", true)) continue;
                String id = Json.at(fields, i).optString("id");
                Object value = values == null ? null : values.opt(id);
                if (field.optBoolean("required") && (value == null || value == JSONObject.NULL
                        || value.toString().trim().isEmpty()))
                    throw new IllegalArgumentException(field.optString("name") + " is required.");
            }
        }
        if ("field".equals(kind)) {
            // Creating a monetary field needs price edit, and the type must be in
            // Rules.FIELD_TYPES.
            if ("amount".equals(body.optString("field_type")) && !can("prices", true))
                throw new IllegalArgumentException("Price edit permission is required for monetary fields.");
            String type = body.optString("field_type");
            if (!Arrays.asList(Rules.FIELD_TYPES).contains(type))
                throw new IllegalArgumentException("Invalid field type.");
            // A choice field needs at least one choice.
            if ("choice".equals(type) && (body.optJSONArray("choices") == null
                    || body.optJSONArray("choices").length() == 0))
                throw new IllegalArgumentException("Add at least one choice.");
        }
    }
    /**
     * Reports whether a sale can be reversed now: inventory edit, an existing product without held
     * work, a counted sale not yet undone, and room to add the quantity back. With MAX 10000 and
     * quantity 3000, stock up to 7000 passes. The seller, the owner role or a local store may
     * undo.
     */
    public synchronized boolean canUndo(String id) {
        synchronized (GATE) {
            JSONObject entry = sale(id);
            JSONObject product = entry == null ? null : record(entry.optString("product_id"));
            return can("inventory", true) && product != null
                    && !Arrays.asList("conflict", "rejected").contains(state(entry.optString("product_id")))
                    && product.optJSONObject("data").optLong("stock_milli") <= Rules.MAX - entry.optLong("quantity_milli")
                    && entry != null && "sale".equals(entry.optString("kind")) && SalesPolicy.counted(entry.optString("status"))
                    && !undone(id) && (local || "owner".equals(meta("role", "member")) || ownSale(entry));
        }
    }
    /**
     * The loss version of canUndo with the same conditions.
     */
    public synchronized boolean canUndoLoss(String id) {
        synchronized (GATE) {
            JSONObject entry = loss(id);
            JSONObject product = entry == null ? null : record(entry.optString("product_id"));
            return can("inventory", true) && product != null
                    && !Arrays.asList("conflict", "rejected").contains(state(entry.optString("product_id")))
                    && product.optJSONObject("data").optLong("stock_milli") <= Rules.MAX - entry.optLong("quantity_milli")
                    && entry != null && "loss".equals(entry.optString("kind")) && SalesPolicy.counted(entry.optString("status"))
                    && !lossUndone(id) && (local || "owner".equals(meta("role", "member")) || ownSale(entry));
        }
    }
    /**
     * Plain cart checkout with no order.
     */
    public synchronized String checkout(String id, JSONArray lines) {
        return checkoutInternal(id, lines, null);
    }
    /**
     * Throws when no checkout has this id.
     */
    public synchronized JSONObject checkoutBody(String id) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body FROM checkouts WHERE id=?", new String[]{id})) {
                if (!cursor.moveToFirst()) throw new IllegalArgumentException("Checkout unavailable.");
                return Json.obj(cursor.getString(0));
            }
        }
    }
    /**
     * Returns "" when the operation is not part of a checkout.
     */
    public synchronized String checkoutFor(String operationId) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT checkout_id FROM checkout_lines WHERE operation_id=?", new String[]{operationId})) {
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            }
        }
    }
    @SneakyThrows
    public synchronized JSONObject checkoutInvoice(String id) {
            synchronized (GATE) {
                if (!local) {
                    try (ImportedHistory history = new ImportedHistory(context, this)) {
                        JSONObject imported = history.invoice(id);
                        if (imported != null) return imported;
                    }
                }
                if (!can("inventory", false) || !can("prices", false))
                    throw new IllegalArgumentException("Inventory and price view access are required for the invoice.");
                String state = checkoutState(id);
                if (!Arrays.asList("pending", "local only", "applied", "duplicate").contains(state))
                    throw new IllegalArgumentException("This checkout needs review; no invoice is available.");
                JSONArray operations = checkoutBody(id).optJSONArray("operations");
                JSONArray events = new JSONArray();
                try (Cursor cursor = getReadableDatabase().rawQuery("SELECT s.body,s.status FROM sales s JOIN checkout_lines l ON s.id=l.operation_id WHERE l.checkout_id=? ORDER BY l.position", new String[]{id})) {
                    while (cursor.moveToNext()) {
                        JSONObject event = Json.obj(cursor.getString(0));
                        Json.put(event, "status", cursor.getString(1));
                        int position = events.length();
                        // Each event must match the operation at the same position; extra facts,
                        // gaps or uncounted ones stop the invoice.
                        if (position >= operations.length()
                                || !Json.at(operations, position).optString("id").equals(event.optString("id"))
                                || !SalesPolicy.counted(event.optString("status")))
                            throw new IllegalArgumentException("Invoice sale snapshots need review.");
                        events.put(event);
                    }
                }
                // An empty checkout has no invoice.
                if (events.length() != operations.length() || events.length() == 0)
                    throw new IllegalArgumentException("Invoice sale snapshots are incomplete.");
                // A counted correction of any line blocks the invoice.
                try (Cursor cursor = getReadableDatabase().rawQuery("SELECT s.status FROM sales s JOIN checkout_lines l ON s.sale_id=l.operation_id WHERE l.checkout_id=? AND s.id<>s.sale_id", new String[]{id})) {
                    // An undo fact has its own id but points its sale_id at the reversed sale, so
                    // s.id<>s.sale_id picks out corrections only.
                    while (cursor.moveToNext()) {
                        if (SalesPolicy.counted(cursor.getString(0)))
                            throw new IllegalArgumentException("This sale has a correction. Review its sales history before requesting an invoice.");
                    }
                }
                String business = meta("invoice_business:" + id, name());
                // The invoice takes the business name stored at checkout, the first operation's
                // client time, and the first event's time zone, or the fallback zone when that is
                // missing.
                return Json.make("checkout_id", id, "business", business, "status", state,
                        "client_time", Json.at(operations, 0).optString("client_time"),
                        "time_zone", Json.at(events, 0).optString("time_zone", "Asia/Manila"), "events", events);
            }
    }
    /**
     * Saves a note on an activity entry and returns its new id. Imported targets are read-only,
     * and the user needs activity edit and sight of the target.
     */
    public synchronized String appendNote(JSONObject target, String body) {
        String id;
        // The request goes by activity id when one is known, else by operation id unless it is an
        // order checkout or collides. With neither, request stays empty and the note waits for a
        // target. Status is "local only", "held" for a collision, or "pending", and the error
        // explains any wait.
        synchronized (GATE) { if (target.has("provenance")) throw new IllegalArgumentException("Imported local notes are read-only. The original actor and text stay preserved."); if (!can("activity", true) || !canSeeActivity(target)) throw new IllegalArgumentException("Activity edit and target visibility are required to add notes."); id = UUID.randomUUID().toString(); String createdAt = CartPolicy.clientTime(), targetId = activityId(target), operation = target.optBoolean("device_activity") ? NotePolicy.optionalIdentity(target, "operation_id") : ""; JSONObject request = Json.make("workspace_id", workspaceId, "id", id, "text", Rules.text(body, 1000, true), "client_time", createdAt); if (!targetId.isEmpty()) Json.put(request, "activity_id", targetId); else if (!operation.isEmpty() && !operation.startsWith("order-checkout:") && !operationCollision(operation)) Json.put(request, "operation_id", operation); ContentValues values = new ContentValues(); values.put("id", id); values.put("activity_id", local || (targetId.isEmpty() && operation.isEmpty()) ? target.optString("id") : targetId); values.put("operation_id", operation); values.put("target_type", target.optString("entity_type")); values.put("text", request.optString("text")); values.put("actor", actor().toString()); values.put("client_time", createdAt); values.put("status", local ? "local only" : targetId.isEmpty() && operationCollision(operation) ? "held" : "pending"); values.put("error", !local && targetId.isEmpty() && operationCollision(operation) ? "Target identity collision · Select the exact server activity before adding a new note." : !local && targetId.isEmpty() && (operation.isEmpty() || operation.startsWith("order-checkout:")) ? "Waiting for the exact server activity target. Note remains saved on this device." : ""); values.put("request", request.has("activity_id") || request.has("operation_id") ? request.toString() : ""); getWritableDatabase().insertOrThrow("activity_notes", null, values); if (!local) SyncJob.schedule(context); }
        return id;
    }

    /**
     * Applies one receipt for a whole checkout. Only a pending checkout changes, so repeated
     * receipts are ignored. Every line and the order part are checked before any write. Each
     * line's result then goes through outcomeInternal in one transaction, followed by the order
     * part, the checkout row and, on failure, hold propagation.
     */
    public synchronized void checkoutOutcome(JSONObject receipt) {
        synchronized (GATE) {
            String checkoutId = receipt.optString("checkout_id");
            String status = receipt.optString("status");
            if (!Arrays.asList("applied", "duplicate", "conflict", "rejected").contains(status)) {
                throw new IllegalArgumentException("Unknown checkout status; whole cart remains pending.");
            }
            // A checkout no longer pending has already taken a receipt, so this one is ignored.
            if (!"pending".equals(checkoutState(checkoutId))) {
                return;
            }
            JSONArray rows = checkoutRows(checkoutId);
            JSONArray results = receipt.optJSONArray("results");
            // Results must match the lines one for one; an empty checkout cannot complete.
            if (results == null || results.length() != rows.length() || rows.length() == 0) {
                throw new IllegalArgumentException("Incomplete checkout receipt; whole cart remains pending.");
            }
            boolean succeeded = "applied".equals(status) || "duplicate".equals(status);
            JSONObject body = checkoutBody(checkoutId);
            // The order receipt is checked before the lines so a mismatch changes nothing.
            JSONObject order = orderSuccess(receipt, body, status);
            // Every line must match before anything is written.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = Json.at(rows, i);
                JSONObject operation = row.optJSONObject("operation");
                JSONObject result = Json.at(results, i);
                JSONObject record = result.optJSONObject("record");
                // Each result must name the line at the same position and repeat the overall
                // status.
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
                    // A successful line needs a product record of revision 1 or more, and a sale
                    // fact whose id and sale_id equal the operation id, on the same product with
                    // the same quantity.
                    if (record == null || record.optJSONObject("data") == null || record.optLong("revision") < 1L
                            || !"sale".equals(sale.optString("kind"))
                            || !row.optString("id").equals(sale.optString("sale_id"))
                            || !row.optString("id").equals(sale.optString("id"))
                            || !operation.optString("entity_id").equals(sale.optString("product_id"))
                            || sale.optLong("quantity_milli")
                            != operation.optJSONObject("payload").optLong("quantity_milli")) {
                        throw new IllegalArgumentException("Checkout sale receipt mismatch.");
                    }
                    // For orders, a user with price view also checks the sale against the quoted
                    // price, currency, name and unit.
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
                    // A failed checkout may not report any sale.
                    throw new IllegalArgumentException("Failed checkout cannot contain a sale receipt.");
                }
            }
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (int i = 0; i < results.length(); i++) {
                    // Line results run without their own transactions, inside this one.
                    outcomeInternal(Json.at(results, i), false);
                }
                ContentValues values = new ContentValues();
                values.put("status", status);
                values.put("error", receipt.opt("error") == null ? "" : receipt.opt("error").toString());
                values.put("receipt", receipt.toString());
                orderOutcome(receipt, body, order);
                db.update("checkouts", values, "id=?", new String[]{checkoutId});
                if (!succeeded) {
                    propagateCheckoutHolds();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * True only when a pending checkout can be sent now: every line is this account's pending
     * work, and no earlier queued work by anyone else touches its products. Order checkouts also
     * need orders and inventory edit, price view, and no pending operation on the order itself.
     */
    public synchronized boolean checkoutReady(String checkoutId) {
        synchronized (GATE) {
            if (!"pending".equals(checkoutState(checkoutId))) {
                return false;
            }
            JSONObject body = checkoutBody(checkoutId);
            if (body.has("order_id")) {
                if (!can("orders", true) || !can("inventory", true) || !can("prices", false)) {
                    return false;
                }
                String orderId = body.optString("order_id");
                JSONArray pending = outbox(true);
                // A pending change to the order itself must go first.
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
                // The queue is scanned only up to the line's own entry; a later entry cannot block
                // it.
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
            // An empty checkout is never ready.
            return rows.length() > 0;
        }
    }

    public synchronized String checkoutState(String checkoutId) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase()
                    .rawQuery("SELECT status FROM checkouts WHERE id=?", new String[]{checkoutId})) {
                // "" when there is no checkout with that id.
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            }
        }
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            super.close();
        }
    }

    /**
     * Counts outbox rows with exactly this status.
     */
    public synchronized int count(String status) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase()
                    .rawQuery("SELECT count(*) FROM outbox WHERE status=?", new String[]{status})) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        }
    }

    public synchronized boolean discounted(String productId) {
        synchronized (GATE) {
            // Reads the per-product flag set by setDiscounted; a missing flag is false.
            return "true".equals(meta("discount:" + productId, "false"));
        }
    }

    /**
     * True when the field has any tombstone, confirmed or not.
     */
    public synchronized boolean fieldDeleted(String fieldId) {
        synchronized (GATE) {
            try (Cursor cursor = getReadableDatabase()
                    .rawQuery("SELECT id FROM deleted_fields WHERE id=?", new String[]{fieldId})) {
                return cursor.moveToFirst();
            }
        }
    }

    /**
     * Starts or reuses the checkout that pays a saved cart order. An existing link is returned
     * unless its checkout is held. Otherwise the order must be a current cart at the given
     * revision, each product active and free of held work with enough stock. The lines become a
     * cart at current product revisions and go to checkoutInternal.
     */
    public synchronized String fulfillOrder(String checkoutId, String orderId, long revision) {
        synchronized (GATE) {
            String existing = orderCheckout(orderId);
            if (!existing.isEmpty()) {
                String existingState = checkoutState(existing);
                if (!Arrays.asList("pending", "local only", "applied", "duplicate").contains(existingState)) {
                    throw new IllegalArgumentException("This order's previous confirmation is held. Review the whole checkout before trying again.");
                }
                return existing;
            }
            // A checkout id already used by any other checkout is refused.
            if (!checkoutState(checkoutId).isEmpty()) {
                throw new IllegalArgumentException("Checkout identity already belongs to another sale.");
            }
            orderAccess(true);
            JSONObject order = record(orderId);
            if (!OrderPolicy.cart(order)) {
                throw new IllegalArgumentException("Choose a saved cart order.");
            }
            OrderPolicy.editable(order);
            if (order.optLong("revision") != revision
                    || Arrays.asList("conflict", "rejected").contains(state(orderId))) {
                throw new IllegalArgumentException("Order changed or has held work. Review it again.");
            }
            JSONArray lines = order.optJSONObject("data").optJSONArray("lines");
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
                // Called only to check stock; the result is not kept.
                Rules.stock(product.optJSONObject("data").optLong("stock_milli"),
                        -SalesPolicy.quantity(line.opt("quantity_milli")));
                // Each order line is shaped as a cart line through OrderPolicy.display, then
                // stamped with the product's current revision.
                JSONObject cartLine = Json.at(OrderPolicy.display(new JSONArray().put(line)), 0);
                Json.put(cartLine, "revision", product.optLong("revision"));
                cart.put(cartLine);
            }
            return checkoutInternal(checkoutId, cart, order);
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Every database access goes through these two overrides, so closing or erasing a store
        // stops all further use.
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
            // Checks the raw data, so the result does not depend on price visibility.
            return PricePolicy.known(rawData(productId), "discounted");
        }
    }

    public synchronized boolean held(String id) {
        synchronized (GATE) {
            // Held means held outbox work on the entity or a held checkout for the order.
            return Rules.preserveLocal(state(id)) || orderHeld(id);
        }
    }

    /**
     * Returns up to the 500 newest audit entries the user may see, redacted by visible(), then
     * imported activity for server-backed stores.
     */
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
            // Complete unless a server-backed store has import details and the import says
            // otherwise.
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
            // Imported receipts need inventory and price view.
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
            // Runs once, for a local store with no name yet.
            if (!local || !meta("name", "").isEmpty()) {
                throw new IllegalArgumentException("Only a new local store can be initialized.");
            }
            SQLiteDatabase db = getWritableDatabase();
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
            // A hash of the invoice's canonical form.
            return Rules.hash(CartPolicy.canonical(checkoutInvoice(checkoutId)));
        }
    }

    /**
     * Id of the last plain cart checkout, or "".
     */
    public synchronized String lastCheckout() {
        synchronized (GATE) {
            return meta("last_sales_checkout", "");
        }
    }

    @SneakyThrows
    public synchronized JSONObject localCopyRows() {
            synchronized (GATE) {
                if (!local) {
                    throw new IllegalArgumentException("Only a local store is a copy source.");
                }
                creationIds(productCategories().keySet());
                JSONObject copy = new JSONObject();
                SQLiteDatabase db = getReadableDatabase();
                db.beginTransaction();
                try {
                    for (int i = 0; i < ImportSnapshot.KINDS.length; i++) {
                        String kind = ImportSnapshot.KINDS[i];
                        String[] columns = ImportSnapshot.COLUMNS[i];
                        JSONArray rows = new JSONArray();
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
    }

    /**
     * Replaces or adds one test member in a local store. The member is moved to the end of the
     * list, always with role "member".
     */
    public synchronized void localMember(String memberId, String name, String status, JSONObject permissions) {
        synchronized (GATE) {
            if (!local) {
                throw new IllegalArgumentException("Local team controls are test-only.");
            }
            JSONArray members = new JSONArray();
            try {
                members = new JSONArray(meta("members", "[]"));
            } catch (JSONException ignored) {
                // An unreadable member list starts empty.
            }
            JSONArray kept = new JSONArray();
            JSONObject before = null;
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
            // True when a counted undo fact points at this loss.
            try (Cursor cursor = getReadableDatabase()
                    .rawQuery("SELECT body,status FROM losses WHERE loss_id=?", new String[]{lossId})) {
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

    public synchronized String name() {
        synchronized (GATE) {
            // Falls back to a default label when no name is stored.
            return meta("name", local ? "Private test workspace" : "Workspace");
        }
    }

    public synchronized String meta(String key, String fallback) {
        synchronized (GATE) {
            // Returns fallback when the key is missing.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM meta WHERE k=?", new String[]{key})) {
                return c.moveToFirst() ? c.getString(0) : fallback;
            }
        }
    }

    public synchronized String mutate(String entityType, String entityId, String action, JSONObject data, String imageUri) {
        synchronized (GATE) {
            // Adds no expected revision, so the change is applied whatever the current revision.
            return mutate(entityType, entityId, action, data, imageUri, null);
        }
    }

    public synchronized String mutate(String entityType, String entityId, String action, JSONObject data, String imageUri,
                                      Long expectedRevision) {
        // Each call gets a new operation id and the current time, and runs in its own transaction.
        return mutateIdentified(entityType, entityId, action, data, imageUri, expectedRevision,
                UUID.randomUUID().toString(), now(), true);
    }

    /**
     * Lists loss facts, optionally for one business day, in sequence order with insertion order as
     * tie-break. The actor is hidden from server-store members without owner role or activity
     * view, and money from users without price view. Imported events are added only for ids not
     * already listed.
     */
    public synchronized JSONArray losses(String day) {
        synchronized (GATE) {
            JSONArray losses = new JSONArray();
            if (!can("inventory", false)) return losses;
            try (Cursor c = getReadableDatabase().rawQuery("SELECT body,status FROM losses"
                            + (day == null ? "" : " WHERE day=?") + " ORDER BY sequence, rowid",
                    day == null ? null : new String[]{day})) {
                while (c.moveToNext()) {
                    JSONObject loss = Json.obj(c.getString(0));
                    Json.put(loss, "status", c.getString(1));
                    if (!local && !"owner".equals(meta("role", "member")) && !can("activity", false)) {
                        loss.remove("actor");
                    }
                    if (!can("prices", false)) {
                        loss.remove("amount_minor");
                        loss.remove("currency");
                    }
                    losses.put(loss);
                }
            }
            if (!local) {
                try (ImportedHistory history = new ImportedHistory(context, this)) {
                    JSONArray imported = history.events("losses", day);
                    Set<String> seen = new HashSet<>();
                    for (int i = 0; i < losses.length(); i++) {
                        seen.add(Json.at(losses, i).optString("id"));
                    }
                    // Imported events only fill in ids not already cached locally.
                    for (int i = 0; i < imported.length(); i++) {
                        if (seen.add(Json.at(imported, i).optString("id"))) {
                            losses.put(Json.at(imported, i));
                        }
                    }
                }
            }
            return losses;
        }
    }

    /**
     * Stores one page of confirmed losses. Sequences must rise strictly above after and stay at or
     * below the page revision; with after 10 and revision 15, events 11 and 13 pass and next must
     * be 13. A null next means complete, so the cursor is cleared and the revision and server time
     * saved.
     */
    public synchronized void lossesPage(JSONObject page, long after, Long expected) {
        synchronized (GATE) {
            if (!can("inventory", false)) throw new IllegalArgumentException("Inventory access required.");
            if (!page.has("next_after_sequence") || !page.has("as_of_revision"))
                throw new IllegalArgumentException("Loss page is incomplete.");
            long revision = page.optLong("as_of_revision", -1);
            // expected pins the revision of the first page so later pages come from the same view.
            if (revision < after || expected != null && revision != expected)
                throw new IllegalArgumentException("Loss history anchor changed; cursor retained.");
            JSONArray events = page.optJSONArray("events");
            if (events == null) throw new IllegalArgumentException("Loss page missing events.");
            long previous = after;
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = Json.at(events, i);
                LossPolicy.validate(event, true);
                long sequence = event.optLong("sequence");
                if (sequence <= previous || sequence > revision)
                    throw new IllegalArgumentException("Loss history sequence invalid.");
                previous = sequence;
            }
            boolean complete = page.isNull("next_after_sequence");
            long next = page.optLong("next_after_sequence", -1);
            if (!complete && (events.length() == 0 || next != previous))
                throw new IllegalArgumentException("Loss page cursor invalid.");
            String zone = page.optString("time_zone");
            SalesPolicy.zone(Json.make("time_zone", zone));
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (int i = 0; i < events.length(); i++) {
                    putLoss(Json.at(events, i), "confirmed");
                }
                setMeta("losses_zone", zone);
                if (!complete) {
                    setMeta("losses_anchor", String.valueOf(revision));
                    setMeta("losses_after", String.valueOf(next));
                } else {
                    setMeta("losses_revision", String.valueOf(revision));
                    setMeta("losses_anchor", "");
                    setMeta("losses_after", "");
                    Object serverTime = page.opt("server_time");
                    if (!(serverTime instanceof Number)) {
                        throw new IllegalArgumentException("Invalid loss page time.");
                    }
                    // server_time is read as epoch seconds.
                    setMeta("losses_complete_at", Instant.ofEpochSecond(((Number) serverTime).longValue()).toString());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public synchronized int noteCount(String status) {
        synchronized (GATE) {
            try (Cursor c = getReadableDatabase()
                    .rawQuery("SELECT count(*) FROM activity_notes WHERE status=?", new String[]{status})) {
                // Counts notes with exactly this status.
                c.moveToFirst();
                return c.getInt(0);
            }
        }
    }

    public synchronized void outcome(JSONObject outcome) {
        synchronized (GATE) {
            // Checkout members are settled only by checkoutOutcome, so every line takes the same
            // result.
            if (!checkoutFor(outcome.optString("id")).isEmpty()) {
                throw new IllegalArgumentException("Checkout members require one whole-cart receipt.");
            }
            outcomeInternal(outcome, true);
        }
    }

    public synchronized JSONArray outbox(boolean pendingOnly) {
        synchronized (GATE) {
            JSONArray entries = new JSONArray();
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT id,operation,actor,before_data,after_data,status,error,remote,attachment,created FROM outbox"
                            + (pendingOnly ? " WHERE status='pending'" : "") + " ORDER BY rowid", null)) {
                while (c.moveToNext()) {
                    entries.put(Json.make("id", c.getString(0), "operation", Json.obj(c.getString(1)),
                            "actor", Json.obj(c.getString(2)), "before", c.getString(3),
                            "after", c.getString(4), "status", c.getString(5), "error", c.getString(6),
                            "remote", c.getString(7), "attachment", c.getString(8),
                            "created", c.getString(9)));
                }
            }
            return entries;
        }
    }

    public synchronized boolean pending(String id) {
        synchronized (GATE) {
            // True only when the row exists and is pending.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT status FROM outbox WHERE id=?", new String[]{id})) {
                return c.moveToFirst() && "pending".equals(c.getString(0));
            }
        }
    }

    /**
     * Returns up to 100 sendable note requests, oldest first. Only this account's notes are sent.
     * Member, workspace and media targets need the owner role or a local store; other targets need
     * view access to their section. Notes aimed at a colliding operation are skipped.
     */
    public synchronized JSONArray pendingNotes() {
        synchronized (GATE) {
            JSONArray notes = new JSONArray();
            if (!can("activity", true)) return notes;
            String[] known = {"member", "workspace", "media"};
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id,request,actor,target_type FROM activity_notes WHERE status='pending' AND request<>'' ORDER BY rowid LIMIT 100", null)) {
                while (c.moveToNext()) {
                    String targetType = c.getString(3);
                    boolean protectedTarget = Arrays.asList(known).contains(targetType);
                    JSONObject request = Json.obj(c.getString(1));
                    if (request.has("operation_id") && operationCollision(request.optString("operation_id"))) continue;
                    if (accountId.equals(Json.obj(c.getString(2)).optString("id"))
                            && (!protectedTarget || local || "owner".equals(meta("role", "member")))
                            && (protectedTarget || can(Rules.section(targetType), false))) notes.put(Json.obj(c.getString(1)));
                }
            }
            return notes;
        }
    }

    /**
     * Applies a server result to a pending note that has a request. A "target_not_ready" rejection
     * keeps it pending with that error; other rejections mark it rejected. Success needs a receipt
     * matching id, actor, text, client time and any activity id.
     */
    public synchronized void noteOutcome(JSONObject outcome) {
        synchronized (GATE) {
            String id = outcome.optString("id");
            String status = outcome.optString("status");
            String error = outcome.optString("error");
            JSONObject pending = null;
            try (Cursor c = getReadableDatabase()
                    .rawQuery("SELECT request FROM activity_notes WHERE id=? AND status='pending'", new String[]{id})) {
                if (c.moveToFirst() && !c.getString(0).isEmpty()) pending = Json.obj(c.getString(0));
            }
            if (pending == null) return;
            if (!Arrays.asList("applied", "duplicate", "rejected").contains(status))
                throw new IllegalArgumentException("Unknown note status; pending note retained.");
            if ("rejected".equals(status)) {
                ContentValues values = new ContentValues();
                values.put("status", "target_not_ready".equals(error) ? "pending" : "rejected");
                values.put("error", error);
                getWritableDatabase().update("activity_notes", values, "id=?", new String[]{id});
                return;
            }
            JSONObject note = outcome.optJSONObject("note");
            NotePolicy.canonical(note);
            if (!id.equals(note.optString("id"))
                    || !accountId.equals(note.optJSONObject("actor").optString("id"))
                    || !pending.optString("text").equals(note.optString("text"))
                    || !Instant.parse(pending.optString("client_time"))
                    .equals(Instant.parse(note.optString("client_time")))
                    || pending.has("activity_id")
                    && !pending.optString("activity_id").equals(note.optString("activity_id")))
                throw new IllegalArgumentException("Note receipt mismatch; pending note retained.");
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                cacheNote(note, "confirmed", "");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Lists notes for an activity entry. Imported targets read from imported history. Otherwise
     * notes match by activity id or by the device operation id, in sequence order. Confirmed notes
     * are left out when the operation collides and no activity id is known. A target with neither
     * id falls back to notes stored under its raw id.
     */
    public synchronized JSONArray notes(JSONObject target) {
        synchronized (GATE) {
            if (target.has("provenance") && !local) {
                try (ImportedHistory imported = new ImportedHistory(context, this)) {
                    return imported.notes(target);
                }
            }
            JSONArray notes = new JSONArray();
            if (!canSeeActivity(target)) return notes;
            // Local stores key notes by the entry's own id.
            String directId = local ? target.optString("id") : activityId(target);
            String deviceId = target.optBoolean("device_activity")
                    ? NotePolicy.optionalIdentity(target, "operation_id") : "";
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT id,activity_id,operation_id,text,actor,client_time,server_time,sequence,status,error FROM activity_notes WHERE (activity_id<>'' AND activity_id=?) OR (operation_id<>'' AND operation_id=?) ORDER BY sequence, rowid",
                    new String[]{directId, deviceId})) {
                while (c.moveToNext()) {
                    if (directId.isEmpty() && operationCollision(deviceId)
                            && "confirmed".equals(c.getString(8))) continue;
                    notes.put(Json.make("id", c.getString(0), "activity_id", c.getString(1),
                            "operation_id", c.getString(2), "text", c.getString(3),
                            "actor", Json.obj(c.getString(4)), "client_time", c.getString(5),
                            "server_time", c.getString(6), "sequence", c.getLong(7),
                            "status", c.getString(8), "error", c.getString(9)));
                }
            }
            // Without an activity or operation id, fall back to rows keyed by the raw target id.
            if (directId.isEmpty() && deviceId.isEmpty())
                try (Cursor c = getReadableDatabase().rawQuery(
                        "SELECT id,text,actor,client_time,status,error FROM activity_notes WHERE activity_id=?",
                        new String[]{target.optString("id")})) {
                    while (c.moveToNext()) notes.put(Json.make(
                            "id", c.getString(0), "text", c.getString(1),
                            "actor", Json.obj(c.getString(2)), "client_time", c.getString(3),
                            "status", c.getString(4), "error", c.getString(5)));
                }
            return notes;
        }
    }

    /**
     * Stores one page of confirmed notes for an activity, checking target, anchor, rising
     * sequences and cursor as lossesPage does. Progress is saved under "notes:<id>:" keys; a
     * complete page clears anchor and after and records the revision.
     */
    public synchronized void notesPage(JSONObject target, JSONObject page, long after, Long expected) {
        synchronized (GATE) {
            if (!canSeeActivity(target)) throw new IllegalArgumentException("Activity view access changed.");
            String id = activityId(target);
            if (id.isEmpty() || !id.equals(page.optString("activity_id")))
                throw new IllegalArgumentException("Note target mismatch.");
            long revision = page.optLong("as_of_revision", -1);
            if (revision < after || expected != null && revision != expected)
                throw new IllegalArgumentException("Note history anchor changed.");
            JSONArray notes = page.optJSONArray("notes");
            if (notes == null || !page.has("next_after_sequence"))
                throw new IllegalArgumentException("Incomplete note page.");
            long previous = after;
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = Json.at(notes, i);
                NotePolicy.canonical(note);
                if (!id.equals(note.optString("activity_id"))
                        || note.optLong("sequence") <= previous
                        || note.optLong("sequence") > revision)
                    throw new IllegalArgumentException("Note page sequence mismatch.");
                previous = note.optLong("sequence");
            }
            boolean complete = page.isNull("next_after_sequence");
            if (!complete && (notes.length() == 0
                    || page.optLong("next_after_sequence") != previous))
                throw new IllegalArgumentException("Invalid note cursor.");
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (int i = 0; i < notes.length(); i++)
                    cacheNote(Json.at(notes, i), "confirmed",
                            target.optString("entity_type"));
                String prefix = "notes:" + id + ":";
                setMeta(prefix + "anchor", complete ? "" : String.valueOf(revision));
                setMeta(prefix + "after", complete ? "" : String.valueOf(previous));
                if (complete) setMeta(prefix + "revision", String.valueOf(revision));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        // Runs on every open, so the foreign keys on checkout_lines and order_checkouts are
        // enforced.
        database.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Builds the whole version 6 schema for a new database.
        database.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
        database.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY,type TEXT NOT NULL,revision INTEGER NOT NULL,archived INTEGER NOT NULL,data TEXT NOT NULL)");
        database.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY,entity_id TEXT NOT NULL,entity_type TEXT NOT NULL,operation TEXT NOT NULL,actor TEXT NOT NULL,before_data TEXT NOT NULL,after_data TEXT NOT NULL,status TEXT NOT NULL,error TEXT NOT NULL DEFAULT '',remote TEXT NOT NULL DEFAULT '',attachment TEXT NOT NULL DEFAULT '',created TEXT NOT NULL)");
        database.execSQL("CREATE TABLE audit(id TEXT PRIMARY KEY,body TEXT NOT NULL,local INTEGER NOT NULL)");
        database.execSQL("CREATE INDEX outbox_entity ON outbox(entity_id,status)");
        createSales(database);
        createLosses(database);
        createCheckouts(database);
        createFieldNotes(database);
        createOrders(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only versions 1 to 5 can be upgraded, and only to 6; anything else throws.
        if (newVersion != 6 || oldVersion < 1 || oldVersion > 5) {
            throw new IllegalStateException("Unknown database version; original database retained.");
        }
        // Each step creates what the older version lacks; from version 3, checkouts, field notes
        // and orders are added.
        if (oldVersion == 1) {
            createSales(database);
        }
        if (oldVersion <= 2) {
            createLosses(database);
        }
        if (oldVersion <= 3) {
            createCheckouts(database);
        }
        if (oldVersion <= 4) {
            createFieldNotes(database);
        }
        createOrders(database);
    }

    public synchronized String orderCheckout(String orderId) {
        synchronized (GATE) {
            try (Cursor c = getReadableDatabase()
                    .rawQuery("SELECT checkout_id FROM order_checkouts WHERE order_id=?", new String[]{orderId})) {
                // "" when the order has no checkout link.
                return c.moveToFirst() ? c.getString(0) : "";
            }
        }
    }

    public synchronized JSONObject permissions() {
        synchronized (GATE) {
            JSONObject result = Json.obj(meta("permissions", "{}"));
            // Local stores grant edit on every section in Rules.SECTIONS whatever is stored.
            if (local) for (String s : Rules.SECTIONS) Json.put(result, s, "edit");
            return result;
        }
    }

    // Display order is personal.
    public synchronized JSONArray productDisplayIds() {
        // Without a personal order, products are grouped by category; with one, it is merged with
        // the creation order and saved when the user may view inventory.
        synchronized (GATE) {
            Map<String, String> categories = productCategories();
            JSONArray current = creationIds(categories.keySet());
            String personal = meta("product_personal_order_v1", "");
            if (personal.isEmpty()) return ProductOrder.grouped(current, categories);
            JSONArray order = ProductOrder.merge(
                    ProductOrder.read(personal), ProductOrder.validated(current));
            if (local || can("inventory", false)) {
                orderMeta("product_personal_order_v1", order.toString());
            }
            return order;
        }
    }

    /**
     * True for a held field deletion whose tombstone exists but is not confirmed;
     * reviewRejectedFieldDeletion handles such cases, and useServer refuses them.
     */
    public synchronized boolean provisionalFieldReview(String id) {
        synchronized (GATE) {
            if (local) return false;
            JSONArray entries = outbox(false);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = Json.at(entries, i);
                JSONObject operation = entry.optJSONObject("operation");
                if (id.equals(entry.optString("id")) && "delete".equals(operation.optString("action"))
                        && "field".equals(operation.optString("entity_type"))
                        && Arrays.asList("conflict", "rejected").contains(entry.optString("status"))) {
                    try (Cursor c = getReadableDatabase().rawQuery("SELECT status FROM deleted_fields WHERE id=?",
                            new String[]{operation.optString("entity_id")})) {
                        return c.moveToFirst() && !"confirmed".equals(c.getString(0));
                    }
                }
            }
            return false;
        }
    }

    /**
     * Decides whether a pending operation may be sent. Undos wait until the sale or loss they
     * reverse is accepted; every other pending operation is ready, and unknown ids are not.
     */
    public synchronized boolean ready(String id) {
        synchronized (GATE) {
            JSONArray entries = outbox(true);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject operation = Json.at(entries, i).optJSONObject("operation");
                if (!id.equals(operation.optString("id"))) continue;
                if (!Arrays.asList("sale_undo", "loss_undo").contains(operation.optString("action"))) {
                    return true;
                }
                // Undo operations wait until the event they reverse has been accepted.
                JSONObject undone = "loss_undo".equals(operation.optString("action"))
                        ? loss(operation.optJSONObject("payload").optString("loss_id"))
                        : sale(operation.optJSONObject("payload").optString("sale_id"));
                return undone != null && SalesPolicy.accepted(undone.optString("status"));
            }
            return false;
        }
    }

    public synchronized JSONObject record(String id) {
        synchronized (GATE) {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id,type,revision,archived,data FROM records WHERE id=?", new String[]{id})) {
                // null when the record is absent.
                return c.moveToFirst() ? row(c) : null;
            }
        }
    }

    /**
     * Lists records of a type in id order, skipping archived ones unless asked and always skipping
     * deleted fields. Products are then reordered by display order.
     */
    public synchronized JSONArray records(String type, boolean includeArchived) {
        synchronized (GATE) {
            JSONArray values = new JSONArray();
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id,type,revision,archived,data FROM records WHERE type=?"
                    + (includeArchived ? "" : " AND archived=0") + " ORDER BY id", new String[]{type})) {
                while (c.moveToNext()) {
                    JSONObject record = row(c);
                    if ("field".equals(type) && record.optJSONObject("data").optBoolean("deleted")) {
                        continue; // deleted fields are left out.
                    }
                    values.put(record);
                }
            }
            if ("product".equals(type)) values = ProductOrder.rows(values, productDisplayIds());
            return values;
        }
    }

    /**
     * Rebuilds cart lines from current products. Each product must be active and free of held
     * work, with enough stock for its quantity, and all lines must share one currency.
     */
    public synchronized JSONArray reviewCart(JSONArray lines) {
        synchronized (GATE) {
            if (!can("inventory", true) || !can("prices", false)) {
                throw new IllegalArgumentException("Inventory edit and price view access are required for cart checkout.");
            }
            CartPolicy.shape(lines);
            JSONArray out = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = Json.at(lines, i), product = record(line.optString("product_id"));
                if (product == null || product.optBoolean("archived"))
                    throw new IllegalArgumentException(line.optString("name") + " is no longer active. Remove it from the cart.");
                if (Arrays.asList("conflict", "rejected").contains(state(line.optString("product_id"))))
                    throw new IllegalArgumentException("Held changes for " + line.optString("name")
                            + ". Review the whole checkout in More > Activity history.");
                JSONObject moved = CartPolicy.line(product, SalesPolicy.quantity(line.opt("quantity_milli")),
                        line.optString("price_kind"));
                // Only checks stock; the result is not kept.
                Rules.stock(product.optJSONObject("data").optLong("stock_milli"), -line.optLong("quantity_milli"));
                out.put(moved);
            }
            CartPolicy.currency(out);
            return out;
        }
    }

    /**
     * The operation's own checkout, else a held checkout blocking its entity, else "".
     */
    public synchronized String reviewCheckoutFor(String operationId) {
        synchronized (GATE) {
            String checkoutId = checkoutFor(operationId);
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

    /**
     * Undoes an unaccepted field deletion. Only the owner may, with fresh owner access in a new
     * snapshot. The server must not list the field as deleted and must still hold a live version.
     * Held work mentioning the field, and the checkouts linked to it, becomes reviewed, the
     * tombstone is removed and the snapshot applied in one transaction.
     */
    public synchronized void reviewRejectedFieldDeletion(String operationId, JSONObject freshAudited) {
        synchronized (GATE) {
            if (!provisionalFieldReview(operationId) || !can("inventory", true) || !"owner".equals(meta("role", "member")))
                throw new IllegalArgumentException("Only the owner can review this unaccepted deletion.");
            JSONObject workspace = freshAudited.optJSONObject("workspace"), permissions = freshAudited.optJSONObject("permissions");
            if (workspace == null || !workspaceId.equals(workspace.optString("id"))
                    || permissions == null || !Rules.can(permissions.optString("inventory"), true)) {
                throw new IllegalArgumentException("Fresh owner access is required.");
            }
            JSONArray queue = outbox(false);
            String fieldId = ""; JSONObject restorable = null, queued = null;
            for (int i = 0; i < queue.length(); i++) if (operationId.equals(Json.at(queue, i).optString("id"))) {
                queued = Json.at(queue, i);
                fieldId = queued.optJSONObject("operation").optString("entity_id");
            }
            JSONArray deleted = freshAudited.optJSONArray("deleted_fields");
            if (deleted != null) for (int i = 0; i < deleted.length(); i++) if (fieldId.equals(deleted.optString(i)))
                throw new IllegalArgumentException("The server confirmed this removal. Its tombstone is permanent.");
            JSONArray fresh = freshAudited.optJSONArray("records");
            if (fresh == null) throw new IllegalArgumentException("Fresh record snapshot missing.");
            for (int i = 0; i < fresh.length(); i++) { JSONObject record = Json.at(fresh, i);
                if (fieldId.equals(record.optString("id"))) restorable = record; }
            if (restorable == null || restorable.optJSONObject("data") == null || restorable.optJSONObject("data").optBoolean("deleted"))
                throw new IllegalArgumentException("The server has no restorable field version. Refresh access before review.");
            Set<String> entities = new HashSet<>(), checkouts = new HashSet<>();
            for (int i = 0; i < queue.length(); i++) { JSONObject item = Json.at(queue, i);
                if (Arrays.asList("conflict", "rejected").contains(item.optString("status"))
                        && mentionsField(item, fieldId)) entities.add(item.optJSONObject("operation").optString("entity_id")); }
            // Entities and checkouts keep growing until no held item adds either.
            boolean grew; do { grew = false; for (int i = 0; i < queue.length(); i++) { JSONObject item = Json.at(queue, i);
                if (!Arrays.asList("conflict", "rejected").contains(item.optString("status"))) continue;
                String checkout = checkoutFor(item.optString("id")), entity = item.optJSONObject("operation").optString("entity_id");
                if (entities.contains(entity) || !checkout.isEmpty() && checkouts.contains(checkout)) {
                    if (entities.add(entity)) grew = true;
                    if (!checkout.isEmpty() && checkouts.add(checkout)) grew = true;
                } }
            } while (grew);
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            // Only an unconfirmed tombstone is removed; a confirmed one stays.
            try { db.delete("deleted_fields", "id=? AND status<>'confirmed'", new String[]{fieldId});
                ContentValues values = new ContentValues(); values.put("status", "reviewed");
                for (String entity : entities) { db.update("outbox", values, "entity_id=? AND status IN ('conflict','rejected')", new String[]{entity});
                    db.update("sales", values, "product_id=? AND status IN ('conflict','rejected')", new String[]{entity});
                    db.update("losses", values, "product_id=? AND status IN ('conflict','rejected')", new String[]{entity}); }
                for (String checkout : checkouts) db.update("checkouts", values, "id=? AND status IN ('conflict','rejected')", new String[]{checkout});
                // The snapshot runs inside this transaction, so a bad snapshot undoes the review
                // too.
                snapshotInternal(freshAudited, false);
                audit(Json.make("id", UUID.randomUUID().toString(), "actor", actor(), "action", "rejected field deletion reviewed",
                    "entity_type", "field", "entity_id", fieldId, "before", queued == null ? JSONObject.NULL : queued.optString("after"),
                    "after", restorable, "operation_id", operationId, "client_time", now(),
                    "server_time", JSONObject.NULL, "status", "local review"), true);
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    /**
     * The sales version of losses(), with the same redactions and imported additions.
     */
    public synchronized JSONArray sales(String day) {
        synchronized (GATE) {
            JSONArray values = new JSONArray();
            if (!can("inventory", false)) return values;
            try (Cursor c = getReadableDatabase().rawQuery("SELECT body,status FROM sales"
                    + (day == null ? "" : " WHERE day=?") + " ORDER BY sequence, rowid", day == null ? null : new String[]{day})) {
                while (c.moveToNext()) {
                    JSONObject event = Json.obj(c.getString(0)); Json.put(event, "status", c.getString(1));
                    if (!local && !"owner".equals(meta("role", "member")) && !can("activity", false)) event.remove("actor");
                    if (!can("prices", false)) { event.remove("amount_minor"); event.remove("currency"); }
                    values.put(event);
                }
            }
            if (!local) {  // Imported history adds events not already listed.
                try (ImportedHistory imported = new ImportedHistory(context, this)) {
                    JSONArray prior = imported.events("sales", day);
                    Set<String> shown = new HashSet<>();
                    for (int i = 0; i < values.length(); i++) shown.add(Json.at(values, i).optString("id"));
                    for (int i = 0; i < prior.length(); i++) if (shown.add(Json.at(prior, i).optString("id"))) values.put(Json.at(prior, i));
                }
            }
            return values;
        }
    }

    /**
     * The sales version of lossesPage, with the same anchor, sequence and cursor rules.
     */
    public synchronized void salesPage(JSONObject page, long afterSequence, Long consistentAnchor) {
        synchronized (GATE) {
            if (!can("inventory", false)) throw new IllegalArgumentException("Inventory access required.");
            if (!page.has("next_after_sequence") || !page.has("as_of_revision"))
                throw new IllegalArgumentException("Sales page is incomplete.");
            long anchor = page.optLong("as_of_revision", -1);
            if (anchor < afterSequence || (consistentAnchor != null && anchor != consistentAnchor))
                throw new IllegalArgumentException("Sales history anchor changed; cursor retained.");
            JSONArray events = page.optJSONArray("events");
            if (events == null) throw new IllegalArgumentException("Sales page missing events.");
            long cursor = afterSequence;
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = Json.at(events, i); SalesPolicy.validate(event, true);
                long sequence = event.optLong("sequence");
                if (sequence <= cursor || sequence > anchor) throw new IllegalArgumentException("Sales history sequence invalid.");
                cursor = sequence;
            }
            boolean complete = page.isNull("next_after_sequence");
            long next = page.optLong("next_after_sequence", -1);
            if (!complete && (events.length() == 0 || next != cursor))
                throw new IllegalArgumentException("Sales page cursor invalid.");
            String zone = page.optString("time_zone"); SalesPolicy.zone(Json.make("time_zone", zone));
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try { for (int i = 0; i < events.length(); i++) putSale(Json.at(events, i), "confirmed");
                setMeta("sales_zone", zone);
                if (!complete) { setMeta("sales_anchor", String.valueOf(anchor)); setMeta("sales_after", String.valueOf(next)); }
                else { setMeta("sales_revision", String.valueOf(anchor)); setMeta("sales_anchor", ""); setMeta("sales_after", "");
                    Object serverTime = page.opt("server_time");
                    if (!(serverTime instanceof Number)) throw new IllegalArgumentException("Invalid sales page time.");
                    setMeta("sales_complete_at", Instant.ofEpochSecond(((Number) serverTime).longValue()).toString()); }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    /**
     * Sets or clears the discount flag for an active product; turning it on needs a known
     * discounted price.
     */
    public synchronized void setDiscounted(String productId, boolean on) {
        synchronized (GATE) {
            JSONObject product = record(productId);
            if (!can("inventory", true) || product == null || product.optBoolean("archived")
                    || !"product".equals(product.optString("type")))
                throw new IllegalArgumentException("Choose an active editable product.");
            if (on && !PricePolicy.known(rawData(productId), "discounted"))
                throw new IllegalArgumentException("Discounted price unavailable. Restore it before selecting.");
            setMeta("discount:" + productId, String.valueOf(on));
        }
    }

    /**
     * Settings are masked against tombstones before storage; other keys are stored as given.
     */
    public synchronized void setMeta(String k, String v) {
        synchronized (GATE) {
            String stored = "settings".equals(k) ? maskCurrent(Json.obj(v)).toString() : v;
            ContentValues values = new ContentValues(); values.put("k", k); values.put("v", stored);
            getWritableDatabase().insertWithOnConflict("meta", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public synchronized void snapshot(JSONObject data) { snapshotInternal(data, true); }

    /**
     * Totals one product's sales for a day. Accepted facts count as confirmed, pending ones count
     * separately, and conflict or rejected ones are only counted. BigInteger keeps the sums exact.
     */
    public synchronized JSONObject sold(String productId, String day) {
        synchronized (GATE) {
            BigInteger confirmed = BigInteger.ZERO, pending = BigInteger.ZERO;
            int pendingEvents = 0, held = 0; JSONArray values = sales(day);
            for (int i = 0; i < values.length(); i++) {
                JSONObject event = Json.at(values, i);
                if (!productId.equals(event.optString("product_id"))) continue;
                String status = event.optString("status");
                if (SalesPolicy.accepted(status)) confirmed = confirmed.add(BigInteger.valueOf(SalesPolicy.signed(event)));
                else if ("pending".equals(status)) { pending = pending.add(BigInteger.valueOf(SalesPolicy.signed(event))); pendingEvents++; }
                else if ("conflict".equals(status) || "rejected".equals(status)) held++;
            }
            return Json.make("confirmed_milli", confirmed, "pending_milli", pending, "pending_events", pendingEvents, "held", held);
        }
    }

    public synchronized String state(String entityId) {
        synchronized (GATE) {
            // Returns the newest pending, conflict or rejected status, else "local only" or
            // "synced".
            try (Cursor c = getReadableDatabase().rawQuery("SELECT status FROM outbox WHERE entity_id=? AND status IN ('pending','conflict','rejected') ORDER BY rowid DESC LIMIT 1", new String[]{entityId})) {
                return c.moveToFirst() ? c.getString(0) : (local ? "local only" : "synced");
            }
        }
    }

    /**
     * True when a counted undo fact points at this sale.
     */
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
                JSONObject record = Json.at(records, i); byId.put(record.optString("id"), record);
            }
            JSONArray held = outbox(false);
            for (int i = 0; i < held.length(); i++) {
                JSONObject item = Json.at(held, i);
                // Only rows whose status QueueLogic.holdsDependents accepts are updated.
                if (!QueueLogic.holdsDependents(item.optString("status"))) continue;
                JSONObject operation = item.optJSONObject("operation");
                String entity = operation.optString("entity_id"), type = operation.optString("entity_type");
                if (!can(Rules.section(type), false)) continue; // Only sections the actor can view.
                JSONObject current = byId.get(entity);
                // An entity missing from the fetched records gets an absent marker so review
                // deletes it.
                if (current == null) current = Json.make("id", entity, "type", type, "revision", 0,
                        "archived", false, "data", new JSONObject(), "absent", true);
                ContentValues values = new ContentValues(); values.put("remote", current.toString());
                getWritableDatabase().update("outbox", values, "entity_id=? AND status IN ('conflict','rejected')", new String[]{entity});
            }
        }
    }

    public synchronized void updatePermissions(JSONObject verifiedPermissions) {
        synchronized (GATE) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try { setPermissionsInternal(verifiedPermissions); db.setTransactionSuccessful(); }
            finally { db.endTransaction(); }
        }
    }

    /**
     * Puts the uploaded media id into the pending operation and clears its attachment path.
     */
    public synchronized void uploaded(String operationId, String mediaId) {
        synchronized (GATE) {
            JSONArray work = outbox(true);
            for (int i = 0; i < work.length(); i++) {
                JSONObject item = Json.at(work, i);
                if (!item.optString("id").equals(operationId)) continue;
                JSONObject op = item.optJSONObject("operation");
                Json.put(op.optJSONObject("payload"), "media_id", mediaId);
                ContentValues values = new ContentValues(); values.put("operation", op.toString()); values.put("attachment", "");
                getWritableDatabase().update("outbox", values, "id=? AND status='pending'", new String[]{operationId});
                return;
            }
        }
    }

    /**
     * Accepts the server version for one held operation. Checkout members and entities blocked by
     * a checkout go to useCheckoutServer. Otherwise the attached server copy replaces or deletes
     * the cached record, all held rows for the entity become reviewed, and the review is audited.
     */
    public synchronized void useServer(String operationId) {
        synchronized (GATE) {
            JSONArray work = outbox(false);
            JSONObject held = null;
            for (int i = 0; i < work.length(); i++) if (Json.at(work, i).optString("id").equals(operationId)) held = Json.at(work, i);
            if (held == null || !Arrays.asList("conflict", "rejected").contains(held.optString("status")))
                throw new IllegalArgumentException("Only held work can be reviewed.");
            if (provisionalFieldReview(operationId))
                throw new IllegalArgumentException("This deletion was not accepted. Use the specific server-version confirmation to restore the field and current server values.");
            String checkoutId = checkoutFor(operationId);
            if (checkoutId.isEmpty()) checkoutId = heldCheckoutForEntity(held.optJSONObject("operation").optString("entity_id"));
            if (!checkoutId.isEmpty()) { useCheckoutServer(checkoutId); return; }
            String remote = held.optString("remote");
            if (remote.isEmpty()) throw new IllegalArgumentException("No server version is attached. Reconnect and fetch it before review.");
            SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
            try {
                JSONObject remoteRecord = Json.obj(remote);
                if (remoteRecord.optBoolean("absent"))
                    db.delete("records", "id=?", new String[]{held.optJSONObject("operation").optString("entity_id")});
                else putRecord(remoteRecord);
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

    /**
     * Returns a copy fit for the user: order lines hidden without inventory view and, without
     * price view, prices redacted, including any amount field, live or deleted.
     */
    public synchronized JSONObject visible(JSONObject envelope) {
        synchronized (GATE) {
            if (!can("inventory", false)) envelope = Json.hideOrderLines(envelope);
            if (can("prices", false)) return Json.copy(envelope);
            Set<String> priceFields = new HashSet<>();
            try (Cursor rows = getReadableDatabase().rawQuery("SELECT id,data FROM records WHERE type='field'", null)) {
                while (rows.moveToNext()) if ("amount".equals(Json.obj(rows.getString(1)).optString("field_type")))
                    priceFields.add(rows.getString(0));
            }
            try (Cursor tombstones = getReadableDatabase().rawQuery("SELECT id FROM deleted_fields WHERE original_type='amount'", null)) {
                while (tombstones.moveToNext()) priceFields.add(tombstones.getString(0));
            }
            return Json.redactPrices(envelope, priceFields);
        }
    }
}
