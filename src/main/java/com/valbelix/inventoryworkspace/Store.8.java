package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods lock both the instance and the static GATE, so work is serialized across every Store in
 * the process.
 */
public final class Store extends SQLiteOpenHelper implements AutoCloseable {
    private static final Object GATE = new Object();
    private final Context context;
    public final String accountId;
    public final boolean local;

    public synchronized String name() {
        synchronized (GATE) {
            return meta("name", local ? "Private test workspace" : "Workspace");
        }
    }

    public synchronized String meta(String key, String fallback) {
        synchronized (GATE) {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM meta WHERE k=?", new String[]{key})) {
                // A stored empty value is returned as "", not as the fallback.
                return c.moveToFirst() ? c.getString(0) : fallback;
            }
        }
    }

    public synchronized String mutate(String entityType, String entityId, String action, JSONObject data, String revision) {
        synchronized (GATE) {
            return mutate(entityType, entityId, action, data, revision, null);
        }
    }

    public synchronized String mutate(String entityType, String entityId, String action, JSONObject data, String revision,
                                      Long expectedShortageRevision) {
        // Each call gets a fresh UUID and timestamp, so repeating a call records a separate
        // operation.
        return mutateIdentified(entityType, entityId, action, data, revision, expectedShortageRevision,
                UUID.randomUUID().toString(), now(), true);
    }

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
                    // The actor is shown only in local workspaces, to owners, or with activity
                    // access.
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
                        // Local rows were added first, so an imported event whose id is already
                        // present is dropped and the local copy wins. Imported events without an
                        // id share the key "" and only the first such event is kept.
                        if (seen.add(Json.at(imported, i).optString("id"))) {
                            losses.put(Json.at(imported, i));
                        }
                    }
                }
            }
            return losses;
        }
    }

    public synchronized void lossesPage(JSONObject page, long after, Long expected) {
        synchronized (GATE) {
            if (!can("inventory", false)) throw new IllegalArgumentException("Inventory access required.");
            if (!page.has("next_after_sequence") || !page.has("as_of_revision"))
                throw new IllegalArgumentException("Loss page is incomplete.");
            long revision = page.optLong("as_of_revision", -1);
            // A revision below the caller's cursor, or one differing from the expected anchor,
            // means history moved between pages; nothing has been written yet.
            if (revision < after || expected != null && revision != expected)
                throw new IllegalArgumentException("Loss history anchor changed; cursor retained.");
            JSONArray events = page.optJSONArray("events");
            if (events == null) throw new IllegalArgumentException("Loss page missing events.");
            long previous = after;
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = Json.at(events, i);
                LossPolicy.validate(event, true);
                long sequence = event.optLong("sequence");
                // Sequences must rise strictly and stay within the page's revision. With after=10
                // and revision=20, events 11, 14, 17 pass, while 10, a repeated 14 or 21 fail.
                if (sequence <= previous || sequence > revision)
                    throw new IllegalArgumentException("Loss history sequence invalid.");
                previous = sequence;
            }
            boolean complete = page.isNull("next_after_sequence");
            long next = page.optLong("next_after_sequence", -1);
            // An unfinished page must make progress and point its cursor at its last event; with
            // events ending at 17, next_after_sequence must be 17.
            if (!complete && (events.length() == 0 || next != previous))
                throw new IllegalArgumentException("Loss page cursor invalid.");
            String zone = page.optString("time_zone");
            // The zone is checked before the transaction opens, so a bad zone stores nothing.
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
                        // Throwing here is still inside the transaction, so the events and cursor
                        // writes above roll back and the stored cursor stays as it was.
                        throw new IllegalArgumentException("Invalid loss page time.");
                    }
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
                // count(*) always yields one row, even when nothing matches.
                c.moveToFirst();
                return c.getInt(0);
            }
        }
    }

    public synchronized void outcome(JSONObject outcome) {
        // Checkout members are settled only through a whole-cart receipt, never one by one.
        if (!checkoutFor(outcome.optString("id")).isEmpty()) {
            throw new IllegalArgumentException("Checkout members require one whole-cart receipt.");
        }
        outcomeInternal(outcome, true);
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
            try (Cursor c = getReadableDatabase().rawQuery("SELECT status FROM outbox WHERE id=?", new String[]{id})) {
                return c.moveToFirst() && "pending".equals(c.getString(0));
            }
        }
    }

    public synchronized JSONArray pendingNotes() {
        synchronized (GATE) {
            JSONArray notes = new JSONArray();
            if (!can("activity", true)) return notes;
            String[] known = {"member", "workspace", "media"};
            // At most 100 pending notes per call, in insertion order; rows with an empty request
            // are never sent.
            try (Cursor c = getReadableDatabase().rawQuery("SELECT id,request,actor,target_type FROM activity_notes WHERE status='pending' AND request<>'' ORDER BY rowid LIMIT 100", null)) {
                while (c.moveToNext()) {
                    String targetType = c.getString(3);
                    boolean protectedTarget = Arrays.asList(known).contains(targetType);
                    JSONObject request = Json.obj(c.getString(1));
                    // Notes whose operation id collides are held back.
                    if (request.has("operation_id") && operationCollision(request.optString("operation_id"))) continue;
                    // Only this account's notes are sent. Member, workspace and media targets need
                    // a local workspace or the owner role, and other targets need access to their
                    // section.
                    if (accountId.equals(Json.obj(c.getString(2)).optString("id"))
                            && (!protectedTarget || local || "owner".equals(meta("role", "member")))
                            && (protectedTarget || can(Rules.section(targetType), false))) notes.put(Json.obj(c.getString(1)));
                }
            }
            return notes;
        }
    }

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
            // Receipts for unknown or no-longer-pending notes, or notes without a request, are
            // ignored.
            if (pending == null) return;
            // The status is checked before any write, so an unknown status leaves the note
            // pending.
            if (!Arrays.asList("applied", "duplicate", "rejected").contains(status))
                throw new IllegalArgumentException("Unknown note status; pending note retained.");
            if ("rejected".equals(status)) {
                ContentValues values = new ContentValues();
                // A target_not_ready rejection returns the note to pending with its error kept, so
                // pendingNotes offers it again; any other error makes the rejection final.
                values.put("status", "target_not_ready".equals(error) ? "pending" : "rejected");
                values.put("error", error);
                getWritableDatabase().update("activity_notes", values, "id=?", new String[]{id});
                return;
            }
            JSONObject note = outcome.optJSONObject("note");
            NotePolicy.canonical(note);
            // The receipt must echo the pending request. Client times are compared as instants
            // rather than as strings, and activity_id is compared only when the request carried
            // one.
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

    public synchronized JSONArray notes(JSONObject target) {
        synchronized (GATE) {
            if (target.has("provenance") && !local) {
                try (ImportedHistory imported = new ImportedHistory(context, this)) {
                    return imported.notes(target);
                }
            }
            JSONArray notes = new JSONArray();
            if (!canSeeActivity(target)) return notes;
            // Local workspaces key notes by the raw target id, others by the resolved activity id.
            String directId = local ? target.optString("id") : activityId(target);
            String deviceId = target.optBoolean("device_activity")
                    ? NotePolicy.optionalIdentity(target, "operation_id") : "";
            // The <>'' guards keep an empty directId or deviceId from matching rows whose column
            // is empty.
            try (Cursor c = getReadableDatabase().rawQuery(
                    "SELECT id,activity_id,operation_id,text,actor,client_time,server_time,sequence,status,error FROM activity_notes WHERE (activity_id<>'' AND activity_id=?) OR (operation_id<>'' AND operation_id=?) ORDER BY sequence, rowid",
                    new String[]{directId, deviceId})) {
                while (c.moveToNext()) {
                    // When the target has only a device operation id that collides, confirmed rows
                    // are skipped.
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
            // Same cursor rule as loss pages: an unfinished page must be non-empty and end at its
            // cursor.
            if (!complete && (notes.length() == 0
                    || page.optLong("next_after_sequence") != previous))
                throw new IllegalArgumentException("Invalid note cursor.");
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (int i = 0; i < notes.length(); i++)
                    cacheNote(Json.at(notes, i), "confirmed",
                            target.optString("entity_type"));
                // Cursor state is kept per activity, for example notes:abc:anchor, notes:abc:after
                // and notes:abc:revision.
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
        // SQLite leaves foreign keys off unless each connection enables them.
        database.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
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
        // Only upgrades from versions 1 to 5 into 6 are accepted; throwing aborts the upgrade
        // before any table is created. The steps fall through, so a version 2 database gets
        // losses, checkouts, field notes and orders in that order.
        if (newVersion != 6 || oldVersion < 1 || oldVersion > 5) {
            throw new IllegalStateException("Unknown database version; original database retained.");
        }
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
        // Every accepted old version is at most 5, so orders tables are always created here.
        createOrders(database);
    }

    public synchronized String orderCheckout(String orderId) {
        synchronized (GATE) {
            try (Cursor c = getReadableDatabase()
                    .rawQuery("SELECT checkout_id FROM order_checkouts WHERE order_id=?", new String[]{orderId})) {
                // An empty string means the order has no checkout.
                return c.moveToFirst() ? c.getString(0) : "";
            }
        }
    }

    public synchronized JSONObject permissions() {
        synchronized (GATE) {
            JSONObject result = Json.obj(meta("permissions", "{}"));
            // Local workspaces get edit on every section, overriding any stored permissions.
            if (local) for (String s : Rules.SECTIONS) Json.put(result, s, "edit");
            return result;
        }
    }

    // Display order is personal.
    public synchronized JSONArray productDisplayIds() {
        synchronized (GATE) {
            Map<String, String> categories = productCategories();
            JSONArray current = creationIds(categories.keySet());
            String personal = meta("product_personal_order_v1", "");
            // Without a saved personal order, products are grouped by category and nothing is
            // stored.
            if (personal.isEmpty()) return ProductOrder.grouped(current, categories);
            JSONArray order = ProductOrder.merge(
                    ProductOrder.read(personal), ProductOrder.validated(current));
            // The merged order is saved back only for local workspaces or with inventory access.
            if (local || can("inventory", false)) {
                orderMeta("product_personal_order_v1", order.toString());
            }
            return order;
        }
    }

    public synchronized boolean provisionalFieldReview(String id) {
        synchronized (GATE) {
            if (local) return false;
            JSONArray entries = outbox(false);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = Json.at(entries, i);
                JSONObject operation = entry.optJSONObject("operation");
                // True only for a field delete whose outbox entry ended in conflict or rejected
                // and whose deleted field is not yet confirmed.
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

    public synchronized boolean ready(String id) {
        synchronized (GATE) {
            JSONArray entries = outbox(true);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject operation = Json.at(entries, i).optJSONObject("operation");
                // Matches on the operation's own id, not the outbox entry id, and only among
                // pending entries.
                if (!id.equals(operation.optString("id"))) continue;
                if (!Arrays.asList("sale_undo", "loss_undo").contains(operation.optString("action"))) {
                    return true;
                }
                // Undo operations wait until the event they reverse has been accepted.
                JSONObject undone = "loss_undo".equals(operation.optString("action"))
                        ? loss(operation.optJSONObject("payload").optString("loss_id"))
                        : sale(operation.optJSONObject("payload").optString("sale_id"));
                // An undo whose original event is missing or not yet accepted is not ready.
                return undone != null && SalesPolicy.accepted(undone.optString("status"));
            }
            return false;
        }
    }

}
