/*
 * Keeps a per-store SQLite cache of history downloaded from an import and serves it back as
 * filtered JSON. fetch binds the cache to the current import id and a fingerprint of the store's
 * permissions and role. It then pages through each allowed kind, letting page check identity,
 * provenance, row order and cursor before it writes the rows and the resume cursor in one
 * transaction. The state table holds the fingerprint, import id, info, per-kind cursors, done
 * flags and the completion flag, while source_rows holds source objects keyed by kind and row id.
 * Readers recheck validity and permissions on each call, so changed access yields empty results or
 * errors instead of cached rows.
 */
package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing AutoCloseable lets fetch open the helper in try-with-resources so the database is
 * closed when the download ends or throws.
 */
public final class ImportedHistory extends SQLiteOpenHelper implements AutoCloseable {
    /**
     * rights is captured once at construction; valid compares it with a fresh fingerprint so a
     * permission change during the object's life invalidates reads.
     */
    private final Store store; private final Context context; private final String rights;
    public ImportedHistory(Context context, Store store) {
        // One database file per store scope at schema version 1.
        super(context, "import-cache-" + store.scope + ".db", null, 1);
        this.context = context.getApplicationContext();
        this.store = store;
        this.rights = rights(store);
        // Runs before any database access, since SQLiteOpenHelper only opens the file when a
        // database is first requested.
        StoreDirectory.requireAvailable(context, store.origin, store.accountId, store.workspaceId);
    }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE state(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
        db.execSQL("CREATE TABLE source_rows(kind TEXT NOT NULL,source_rowid INTEGER NOT NULL,body TEXT NOT NULL,PRIMARY KEY(kind,source_rowid))");
    }
    /**
     * Refuses to migrate an unknown schema rather than dropping the cached tables.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { throw new IllegalStateException("Unknown imported-history cache version; source remains preserved."); }
    /**
     * Hash of the canonical permissions followed by the role (default "member"); any change to
     * either gives a different value, which makes bind wipe the cache.
     */
    private static String rights(Store s) { return ImportSnapshot.hash(ImportSnapshot.utf8(ImportSnapshot.canonical(s.permissions()) + s.meta("role", "member"))); }
    private String get(String key, String fallback) {
        // The fallback is returned unchanged when the key has no row.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM state WHERE k=?", new String[]{key})) { if (c.moveToFirst()) fallback = c.getString(0); }
        return fallback;
    }
    private void put(String key, String value) {
        ContentValues v = new ContentValues(); v.put("k", key); v.put("v", value);
        // CONFLICT_REPLACE makes this an upsert on the primary key k.
        getWritableDatabase().insertWithOnConflict("state", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
    public static boolean allowed(Store store, String kind) {
        // Local or blocked stores get nothing, not even for owners.
        if (store.local || store.blocked()) return false;
        if ("owner".equals(store.meta("role", "member"))) return true;
        if (Arrays.asList("sales", "losses").contains(kind)) return store.can("inventory", false);
        if (Arrays.asList("audit", "activity_notes", "activity_links").contains(kind)) return store.can("activity", false);
        // Any kind not named above, such as "meta", is allowed only for owners; checkouts need
        // orders, inventory and prices together.
        return Arrays.asList("checkouts", "checkout_lines").contains(kind) && store.can("orders", false) && store.can("inventory", false) && store.can("prices", false);
    }
    public static void fetch(Api api, Context context, Store store, JSONObject info) throws Exception {
        // Without an import id there is nothing to bind or download.
        if (info == null || info.optString("import_id").isEmpty()) return;
        try (ImportedHistory history = new ImportedHistory(context, store)) {
            history.bind(info);
            if (history.complete()) return;
            for (String kind : ImportSnapshot.KINDS) {
                if (!allowed(store, kind)) continue;
                // A missing cursor defaults to 0, so the first request asks for rows after id 0.
                long after = Long.parseLong(history.get("after:" + kind, "0"));
                if ("yes".equals(history.get("done:" + kind, ""))) continue;
                // At most 201 pages per run; the saved cursor lets the next sync continue.
                for (int pageIndex = 0; pageIndex <= 200; pageIndex++) {
                    JSONObject page = api.get("/v1/imports/history?workspace_id=" + URLEncoder.encode(store.workspaceId, "UTF-8") + "&kind=" + kind + "&after=" + after + "&limit=100");
                    // page throws on any mismatch, aborting the whole fetch; pages committed
                    // earlier stay cached with their cursors.
                    history.page(page, info, kind, after);
                    if (page.isNull("next_after")) break;
                    after = page.optLong("next_after");
                    // This check comes after the cursor is advanced, so the 201st page is already
                    // stored; the throw leaves "complete" unset so the next fetch resumes.
                    if (pageIndex == 200) throw new IOException("Imported history download paused; Sync resumes its saved cursor.");
                }
            }
            // Kinds skipped as not allowed don't block completion; a later permission change
            // alters the fingerprint, and bind then clears this flag.
            history.put("complete", "yes");
        }
    }
    public void bind(JSONObject info) {
        String id = info == null ? "" : info.optString("import_id");
        // Rebinding happens only when the import id or the rights fingerprint differs from what is
        // stored.
        if (id.isEmpty() || (rights.equals(get("rights", "")) && id.equals(get("import_id", "")))) { return; }
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            // Clearing state also drops every cursor, done flag and the completion flag, so a new
            // import or changed access restarts each kind from 0.
            db.delete("source_rows", null, null); db.delete("state", null, null);
            // put calls getWritableDatabase, which returns the same open database, so these writes
            // join the transaction.
            put("rights", rights); put("import_id", id); put("info", info.toString());
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    public boolean valid() { return !store.local && !store.blocked() && rights.equals(rights(store)) && rights.equals(get("rights", "")); }
    public boolean complete() { return valid() && "yes".equals(get("complete", "")); }
    public JSONObject info() { return valid() ? Json.obj(get("info", "{}")) : new JSONObject(); }
    public void page(JSONObject page, JSONObject info, String kind, long expected) throws IOException {
        // The page must answer for this workspace, this import and the requested kind, and the
        // store must still be allowed that kind.
        if (!valid() || !allowed(store, kind)
                || !store.workspaceId.equals(page.optString("workspace_id"))
                || !info.optString("import_id").equals(page.optString("import_id"))
                || !kind.equals(page.optString("kind"))) {
            throw new IOException("Imported history identity or access changed.");
        }
        JSONArray rows = page.optJSONArray("rows");
        JSONObject provenance = page.optJSONObject("provenance");
        JSONObject receipt = info.optJSONObject("receipt");
        long last = expected;
        // The checks require a provenance of kind "local_test_import" from the same source, with a
        // snapshot id, a positive import time, an importer, a next_after key and a non-negative
        // total.
        if (rows == null || provenance == null || !"local_test_import".equals(provenance.optString("kind"))
                || !info.optString("source_id").equals(provenance.optString("source_id"))
                || provenance.optString("snapshot_id").isEmpty() || provenance.optLong("imported_at", 0) <= 0
                || provenance.optJSONObject("imported_by") == null
                || !page.has("next_after") || page.optLong("total_rows", -1) < 0) {
            throw new IOException("Imported history provenance is incomplete.");
        }
        // The receipt is optional; when present, its snapshot and canonical importer must match
        // the page's provenance.
        if (receipt != null && (!receipt.optString("snapshot_id").equals(provenance.optString("snapshot_id"))
                || !ImportSnapshot.canonical(receipt.optJSONObject("imported_by"))
                .equals(ImportSnapshot.canonical(provenance.optJSONObject("imported_by"))))) {
            throw new IOException("Imported history owner receipt differs.");
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = Json.at(rows, i);
            JSONObject source = row.optJSONObject("source");
            long rowid = row.optLong("source_rowid");
            // Row ids must rise strictly from the cursor and match the source's _rowid: with
            // expected 5, ids 6, 9, 12 pass while 6, 6 or 4 throw.
            if (source == null || rowid <= last || rowid != source.optLong("_rowid")) {
                throw new IOException("Imported history order differs from its source.");
            }
            last = rowid;
        }
        // A non-final page must be non-empty and end exactly at next_after; rows 6, 9, 12 with
        // next_after 12 pass.
        if (!page.isNull("next_after") && (rows.length() == 0 || last != page.optLong("next_after"))) {
            throw new IOException("Imported history cursor mismatch.");
        }
        // Availability is checked again just before writing, since the network request may have
        // taken time.
        StoreDirectory.requireAvailable(context, store.origin, store.accountId, store.workspaceId);
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject source = Json.at(rows, i).optJSONObject("source");
                String invoice = Json.at(rows, i).optString("invoice_business");
                if ("checkouts".equals(kind) && !invoice.isEmpty()) {
                    // The business name for a checkout is kept in state under its source id for
                    // invoice to read later.
                    put("invoice_business:" + source.optString("id"), Rules.text(invoice, 120, true));
                }
                // CONFLICT_REPLACE lets a re-downloaded page overwrite rows with the same kind and
                // row id instead of failing.
                ContentValues v = new ContentValues(); v.put("kind", kind); v.put("source_rowid", source.optLong("_rowid")); v.put("body", source.toString()); db.insertWithOnConflict("source_rows", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            put("after:" + kind, String.valueOf(last));
            if (page.isNull("next_after")) {
                // On the last page the stored count must equal total_rows; throwing here rolls
                // back this page, its cursor and the done flag together.
                try (Cursor c = db.rawQuery("SELECT count(*) FROM source_rows WHERE kind=?", new String[]{kind})) { c.moveToFirst(); if (c.getLong(0) != page.optLong("total_rows")) throw new IOException("Imported history count is incomplete."); }
                put("done:" + kind, "yes");
            }
            // Only the most recent page's provenance is kept, and readers attach it to every
            // returned item.
            put("provenance", provenance.toString());
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    public JSONArray rows(String kind) {
        JSONArray out = new JSONArray(); if (!valid() || !allowed(store, kind)) { return out; }
        // Rows come back in ascending source row id order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT body FROM source_rows WHERE kind=? ORDER BY source_rowid", new String[]{kind})) { while (c.moveToNext()) out.put(Json.obj(c.getString(0))); }
        return out;
    }
    public JSONArray events(String kind, String date) {
        JSONArray out = new JSONArray(); JSONArray source = rows(kind); JSONObject provenance = Json.obj(get("provenance", "{}"));
        for (int i = 0; i < source.length(); i++) {
            JSONObject r = Json.at(source, i), b = Json.obj(r.optString("body"));
            // A null date returns all rows; otherwise only those whose business_date matches
            // exactly.
            if (date != null && !date.equals(b.optString("business_date"))) continue;
            // With import id "i1" and raw id "s9", id becomes "import:i1:s9" and source_id keeps
            // "s9".
            String raw = b.optString("id"); Json.put(b, "source_id", raw); Json.put(b, "id", "import:" + get("import_id", "") + ":" + raw);
            // Any kind other than "sales" is treated as losses here.
            String idName = "sales".equals(kind) ? "sale_id" : "loss_id";
            Json.put(b, idName, "import:" + get("import_id", "") + ":" + b.optString(idName));
            // Counted statuses are shown as "confirmed"; source_status keeps the original value.
            Json.put(b, "source_status", r.optString("status")); Json.put(b, "status", SalesPolicy.counted(r.optString("status")) ? "confirmed" : r.optString("status"));
            // Amounts and currency are removed without price access, and actors for non-owners
            // without activity access.
            Json.put(b, "provenance", provenance); if (!store.can("prices", false)) { b.remove("amount_minor"); b.remove("currency"); }
            if (!"owner".equals(store.meta("role", "member")) && !store.can("activity", false)) b.remove("actor"); out.put(b);
        }
        return out;
    }
    public JSONArray activity() {
        JSONArray out = new JSONArray(); JSONArray audit = rows("audit"); JSONObject provenance = Json.obj(get("provenance", "{}"));
        // Walking backwards returns audit entries with the highest source row id first.
        for (int i = audit.length() - 1; i >= 0; i--) {
            JSONObject a = Json.obj(Json.at(audit, i).optString("body"));
            Json.put(a, "source_id", a.optString("id")); Json.put(a, "id", "import:" + get("import_id", "") + ":" + a.optString("id"));
            Json.put(a, "provenance", provenance); Json.put(a, "device_activity", true); Json.put(a, "source_status", a.optString("status")); Json.put(a, "status", "Imported local history - unverified original actor");
            if (store.canSeeActivity(a)) out.put(store.visible(a));
        }
        return out;
    }
    public JSONArray notes(JSONObject item) {
        JSONArray out = new JSONArray(), rows = rows("activity_notes");
        if (!store.canSeeActivity(item)) return out;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject n = Json.copy(Json.at(rows, i));
            // A note matches by the item's source_id (or id when absent) against activity_id, or
            // by a shared non-empty operation_id.
            if (item.optString("source_id", item.optString("id")).equals(n.optString("activity_id")) || (!item.optString("operation_id").isEmpty() && item.optString("operation_id").equals(n.optString("operation_id")))) {
                Json.put(n, "actor", Json.obj(n.optString("actor")));
                Json.put(n, "status", "Imported local history - unverified original actor");
                Json.put(n, "provenance", item.optJSONObject("provenance")); out.put(n);
            }
        }
        return out;
    }
    public JSONObject invoice(String checkoutId) {
        if (!store.can("inventory", false) || !store.can("prices", false)) {
            throw new IllegalArgumentException("Inventory and price access are required.");
        }
        JSONArray rows = rows("checkouts"); JSONObject checkout = null;
        // If several rows share the id, the last one wins.
        for (int i = 0; i < rows.length(); i++) if (checkoutId.equals(Json.at(rows, i).optString("id"))) checkout = Json.at(rows, i);
        if (checkout == null) return null;
        if (!SalesPolicy.counted(checkout.optString("status"))) throw new IllegalArgumentException("This imported checkout needs source review.");
        JSONArray lines = Json.obj(checkout.optString("body")).optJSONArray("operations");
        JSONArray allSales = events("sales", null), sales = new JSONArray(); Map<String, JSONObject> bySale = new HashMap<>();
        for (int i = 0; i < allSales.length(); i++) { JSONObject sale = Json.at(allSales, i); bySale.put(sale.optString("source_id"), sale); }
        if (lines == null) throw new IllegalArgumentException("Imported invoice lines unavailable.");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject sale = bySale.get(Json.at(lines, i).optString("id"));
            if (sale == null || !"sale".equals(sale.optString("kind"))) throw new IllegalArgumentException("Imported invoice is incomplete.");
            // Another counted event whose sale_id points at this sale's prefixed id is a
            // correction, so the invoice is refused.
            for (JSONObject other : bySale.values()) if (!sale.optString("id").equals(other.optString("id")) && sale.optString("id").equals(other.optString("sale_id")) && SalesPolicy.counted(other.optString("status"))) {
                throw new IllegalArgumentException("Imported sale has a correction; review its sales history.");
            }
            sales.put(sale);
        }
        // The stored business name wins over store.name(), and a matching "meta" row overrides
        // both.
        String business = get("invoice_business:" + checkoutId, store.name());
        JSONArray meta = rows("meta");
        for (int i = 0; i < meta.length(); i++) { JSONObject m = Json.at(meta, i); if (("invoice_business:" + checkoutId).equals(m.optString("k"))) business = m.optString("v"); }
        // Client time comes from the first line and the time zone from the first sale, defaulting
        // to "Asia/Manila".
        return Json.make("checkout_id", checkoutId, "business", business, "status", "imported", "client_time", Json.at(lines, 0).optString("client_time"), "time_zone", Json.at(sales, 0).optString("time_zone", "Asia/Manila"), "events", sales);
    }
}
