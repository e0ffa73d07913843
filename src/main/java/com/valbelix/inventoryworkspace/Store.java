package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper implements AutoCloseable {
    private static final Object GATE = new Object();
    private static final Object LIFECYCLE = new Object();
    private static final List<WeakReference<Store>> HANDLES = new ArrayList<>();
    public final String accountId, workspaceId, origin, scope;
    public final boolean local;
    private final Context context;
    private volatile boolean closed, retired;

    public Store(Context context, String accountId, String workspaceId, boolean local) {
        this(context, accountId, workspaceId, local, "");
    }

    public Store(Context context, String accountId, String workspaceId, boolean local, String origin) {
        // The availability check runs before the helper is built, so a removed scope fails before
        // any database name is handed to SQLiteOpenHelper.
        super(context, availableName(context, origin, accountId, workspaceId), null, 6);
        this.context = context.getApplicationContext(); this.accountId = accountId; this.workspaceId = workspaceId;
        this.local = local; this.origin = origin;
        scope = StoreDirectory.scope(origin, accountId, workspaceId);
        // Holding LIFECYCLE makes the recheck and the registration one step against
        // eraseConfirmed. A store either registers before the scope is marked removed, and is then
        // retired and closed, or it fails the recheck.
        synchronized (LIFECYCLE) {
            try {
                StoreDirectory.requireAvailable(this.context, origin, accountId, workspaceId);
                // Opening the writable database here creates or upgrades the file, so schema
                // errors surface in the constructor rather than on first use.
                getWritableDatabase().enableWriteAheadLogging();
            } catch (RuntimeException e) {
                // On failure the helper is closed and marked closed before rethrowing, so a
                // half-built store is never registered.
                closed = true; super.close(); throw e;
            }
            // Collected stores are pruned on each registration so HANDLES does not grow without
            // bound.
            HANDLES.removeIf(reference -> reference.get() == null);
            HANDLES.add(new WeakReference<>(this));
        }
    }

    private static String availableName(Context context, String origin, String accountId, String workspaceId) {
        StoreDirectory.requireAvailable(context, origin, accountId, workspaceId);
        return StoreDirectory.database(origin, accountId, workspaceId);
    }

    private void audit(JSONObject event, boolean local) {
        ContentValues values = new ContentValues();
        values.put("id", event.optString("id"));
        values.put("body", event.toString());
        values.put("local", local ? 1 : 0);
        // A repeated audit id keeps the first row; later events with the same id are dropped.
        getWritableDatabase().insertWithOnConflict("audit", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private void cacheNote(JSONObject record, String status, String target) {
        NotePolicy.canonical(record);
        // An existing note keeps its operation_id and request. An empty target keeps the stored
        // target_type.
        String operationId = "", request = "", stored = target;
        try (Cursor found = getReadableDatabase().rawQuery(
                "SELECT operation_id,request,target_type FROM activity_notes WHERE id=?", new String[] { record.optString("id") })) {
            if (found.moveToFirst()) {
                operationId = found.getString(0);
                request = found.getString(1);
                if (stored.isEmpty()) stored = found.getString(2);
            }
        }
        // The activity is linked only when the stored request carries a non-null operation_id.
        if (!operationId.isEmpty() && !request.isEmpty() && !Json.obj(request).isNull("operation_id"))
            linkActivity(operationId, record.optString("activity_id"));
        ContentValues values = new ContentValues();
        values.put("id", record.optString("id"));
        values.put("activity_id", record.optString("activity_id"));
        values.put("operation_id", operationId);
        values.put("target_type", stored);
        values.put("text", record.optString("text"));
        // The record must carry an actor object; without one this line throws.
        values.put("actor", record.optJSONObject("actor").toString());
        values.put("client_time", record.optString("client_time"));
        values.put("server_time", String.valueOf(record.optLong("server_time")));
        values.put("sequence", record.optLong("sequence"));
        values.put("status", status);
        values.put("error", "");
        values.put("request", request);
        // REPLACE rewrites the whole row, so any earlier error is cleared to an empty string.
        getWritableDatabase().insertWithOnConflict("activity_notes", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @SneakyThrows
    private synchronized String checkoutInternal(String id, JSONArray lines, JSONObject served) {
        // GATE is static, so checkouts are serialised across every Store instance, not just this
        // one.
        synchronized (GATE) {
        // Only lowercase, hyphenated UUID text is accepted as a checkout id.
        if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
            throw new IllegalArgumentException("Invalid checkout identity.");
        // A checkout already stored for the same cart is returned as is.
        try (Cursor existing = getReadableDatabase()
                .rawQuery("SELECT review FROM checkouts WHERE id=?", new String[] { id })) {
            if (existing.moveToFirst()) {
                // Retrying the same id with the same canonical cart writes nothing and returns the
                // id. The same id with a different cart is rejected.
                if (!existing.getString(0).equals(CartPolicy.canonical(lines)))
                    throw new IllegalArgumentException("Checkout identity already belongs to a different cart.");
                return id;
            }
        }
        // Without a served order the cart is reviewed again; with one, the submitted lines are
        // copied and only their currency is applied.
        JSONArray reviewed = served == null ? reviewCart(lines) : CartPolicy.copy(lines);
        if (served != null) CartPolicy.currency(reviewed);
        // Any difference between the reviewed and the submitted cart rejects the checkout before
        // anything is written.
        if (!CartPolicy.canonical(reviewed).equals(CartPolicy.canonical(lines)))
            throw new IllegalArgumentException("Cart changed. Refresh and review every item before confirming again.");
        String time = CartPolicy.clientTime(), status = local ? "local only" : "pending";
        JSONArray operations = new JSONArray();
        // Each cart line becomes one sale operation, and all of them share one client time.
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
        JSONObject checkout = Json.make("workspace_id", workspaceId, "checkout_id", id,
                "operations", operations);
        if (served != null) {
            Json.put(checkout, "order_id", served.optString("id"));
            Json.put(checkout, "order_revision", served.optLong("revision"));
        }
        SQLiteDatabase db = getWritableDatabase();
        // The checkout row, its sale mutations, line memberships, order completion and audits
        // commit together or not at all.
        db.beginTransaction();
        try {
            ContentValues record = new ContentValues();
            record.put("id", id);
            record.put("body", checkout.toString());
            record.put("review", CartPolicy.canonical(lines));
            record.put("status", status);
            db.insertOrThrow("checkouts", null, record);
            setMeta("invoice_business:" + id, name());
            if (served == null) setMeta("last_sales_checkout", id);
            for (int index = 0; index < operations.length(); index++) {
                JSONObject operation = Json.at(operations, index);
                String product = operation.optString("entity_id");
                JSONObject payload = operation.optJSONObject("payload");
                long expected = operation.optLong("base_revision");
                String operationId = operation.optString("id");
                // The reviewed line is passed on only for served orders; plain checkouts pass
                // null.
                JSONObject current = served == null ? null : Json.at(reviewed, index);
                mutateWithQuote("product", product, "sale", payload, "", expected, operationId,
                        time, false, current);
                ContentValues membership = new ContentValues();
                membership.put("checkout_id", id);
                membership.put("operation_id", operation.optString("id"));
                // Position keeps cart order, and the unique index rejects two lines at one
                // position.
                membership.put("position", index);
                db.insertOrThrow("checkout_lines", null, membership);
            }
            if (served != null) {
                ContentValues linked = new ContentValues();
                linked.put("order_id", served.optString("id"));
                linked.put("checkout_id", id);
                db.insertOrThrow("order_checkouts", null, linked);
                JSONObject paid = Json.copy(served);
                Json.put(paid, "revision", QueueLogic.nextRevision(served.optLong("revision")));
                Json.put(paid.optJSONObject("data"), "order_state", "completed");
                Json.put(paid.optJSONObject("data"), "completion_checkout_id", id);
                // completed_at is stored in seconds since the epoch.
                Json.put(paid.optJSONObject("data"), "completed_at", System.currentTimeMillis() / 1000L);
                putRecord(paid);
                audit(Json.make("id", "order:" + id, "actor", actor(), "action", "served and paid",
                        "entity_type", "order", "entity_id", served.optString("id"), "before", served,
                        "after", paid, "client_time", time, "server_time", JSONObject.NULL,
                        "status", status, "operation_id", "order-checkout:" + id), true);
            }
            audit(Json.make("id", "checkout:" + id, "actor", actor(), "action", "checkout confirmed",
                    "entity_type", "product", "entity_id", id, "before", JSONObject.NULL,
                    "after", Json.make("checkout_id", id, "items", operations.length()), "client_time", time,
                    "server_time", JSONObject.NULL, "status", status), true);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sync is scheduled only after commit and never for local-only stores.
        if (!local) SyncJob.schedule(context);
        return id;
        }
    }

    private String checkoutReview(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT review FROM checkouts WHERE id=?",
                new String[] { id })) {
            if (!cursor.moveToFirst()) throw new IllegalArgumentException("Checkout unavailable.");
            // The stored review is a JSON array, wrapped here as the "lines" field of an object.
            return "{\"lines\":" + cursor.getString(0) + "}";
        }
    }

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
                // A missing member aborts the read instead of returning a partial checkout.
                if (operation == null) throw new IllegalStateException("Checkout member missing; group retained.");
                rows.put(operation);
            }
        }
        return rows;
    }

    private void createCheckouts(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE checkouts(id TEXT PRIMARY KEY,body TEXT NOT NULL,review TEXT NOT NULL,status TEXT NOT NULL,error TEXT NOT NULL DEFAULT '',receipt TEXT NOT NULL DEFAULT '')");
        // operation_id is the primary key, so an operation can belong to only one checkout.
        db.execSQL("CREATE TABLE checkout_lines(checkout_id TEXT NOT NULL,operation_id TEXT PRIMARY KEY,position INTEGER NOT NULL,FOREIGN KEY(checkout_id) REFERENCES checkouts(id))");
        db.execSQL("CREATE UNIQUE INDEX checkout_position ON checkout_lines(checkout_id,position)");
    }

    private void createFieldNotes(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE deleted_fields(id TEXT PRIMARY KEY,body TEXT NOT NULL,original_type TEXT NOT NULL DEFAULT '',status TEXT NOT NULL,operation_id TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE activity_links(operation_id TEXT PRIMARY KEY,activity_id TEXT NOT NULL)");
        db.execSQL("CREATE TABLE activity_notes(id TEXT PRIMARY KEY,activity_id TEXT NOT NULL DEFAULT '',operation_id TEXT NOT NULL DEFAULT '',target_type TEXT NOT NULL,text TEXT NOT NULL,actor TEXT NOT NULL,client_time TEXT NOT NULL,server_time TEXT NOT NULL DEFAULT '',sequence INTEGER NOT NULL DEFAULT 0,status TEXT NOT NULL,error TEXT NOT NULL DEFAULT '',request TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX note_target ON activity_notes(activity_id,operation_id)");
    }

    private void createLosses(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE losses(id TEXT PRIMARY KEY,product_id TEXT NOT NULL,loss_id TEXT NOT NULL,day TEXT NOT NULL,sequence INTEGER NOT NULL,body TEXT NOT NULL,status TEXT NOT NULL)");
        db.execSQL("CREATE INDEX losses_day ON losses(day,sequence)");
    }

    private void createOrders(SQLiteDatabase db) {
        // order_id as primary key plus a unique checkout_id keeps orders and checkouts one to one.
        db.execSQL("CREATE TABLE IF NOT EXISTS order_checkouts(order_id TEXT PRIMARY KEY,checkout_id TEXT NOT NULL UNIQUE,FOREIGN KEY(checkout_id) REFERENCES checkouts(id))");
    }

    private void createSales(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sales(id TEXT PRIMARY KEY,product_id TEXT NOT NULL,sale_id TEXT NOT NULL,day TEXT NOT NULL,sequence INTEGER NOT NULL,body TEXT NOT NULL,status TEXT NOT NULL)");
        db.execSQL("CREATE INDEX sales_day ON sales(day,sequence)");
    }

    private JSONArray creationIds(Collection<String> active) {
        JSONArray ids = ProductOrder.merge(ProductOrder.read(meta("product_creation_order_v1", "")), active);
        // The merged order is persisted only for local stores or when can("inventory", false)
        // allows it; otherwise it is only returned.
        if (local || can("inventory", false)) orderMeta("product_creation_order_v1", ids.toString());
        return ids;
    }

    public static void eraseConfirmed(Context context, String origin, String accountId,
                               String workspaceId) throws IOException {
        List<Store> handles = new ArrayList<>();
        String confirmation = StoreDirectory.scope(origin, accountId, workspaceId);
        try (StoreDirectory directory = new StoreDirectory(context)) {
            // Marking the scope removed and collecting its open stores share the lock, so no new
            // store for this scope can register afterwards.
            synchronized (LIFECYCLE) {
                directory.markRemoved(origin, accountId, workspaceId);
                for (WeakReference<Store> reference : HANDLES) {
                    Store store = reference.get();
                    if (store != null && store.scope.equals(confirmation)) {
                        store.retired = true;
                        handles.add(store);
                    }
                }
            }
            // Stores are closed outside the lock, and files are purged only after every open
            // handle for the scope is closed.
            for (Store store : handles) store.close();
            directory.purge(origin, accountId, workspaceId);
        }
    }

}
