package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper implements AutoCloseable {
    private static final Object GATE = new Object();
    public final String workspaceId;
    public final boolean local;

    private void productOrderSnapshot(JSONObject raw) {
        JSONObject order = ProductOrder.canonical(raw);
        if (order == null) return;
        long revision = order.optLong("revision");
        // Snapshots with an older order revision are ignored; an equal revision is applied again.
        // The "-1" default lets the first revision, even 0, through.
        if (revision < Long.parseLong(meta("product_order_revision_v1", "-1"))) return;
        JSONArray server = order.optJSONArray("ids");
        Map<String,String> local = productCategories();
        // Creation order is rebuilt as the server ids, then earlier remembered ids still held
        // locally, then any local product not yet listed. For example, server [b,a], remembered
        // [a,c], local {a,c,d} gives [b,a,c,d].
        List<String> creation = new ArrayList<>(ProductOrder.validated(server));
        for (String id : ProductOrder.validated(ProductOrder.read(meta("product_creation_order_v1", "")))) {
            if (!creation.contains(id) && local.containsKey(id)) creation.add(id);
        }
        for (String id : local.keySet()) if (!creation.contains(id)) creation.add(id);
        orderMeta("product_creation_order_v1", ProductOrder.array(creation).toString());
        orderMeta("product_server_order_v1", server.toString());
        orderMeta("product_order_revision_v1", Long.toString(revision));
        String personal = meta("product_personal_order_v1", "");
        // A personal order exists only once set, so it is merged with the new creation order only
        // when non-empty.
        if (!personal.isEmpty()) {
            orderMeta("product_personal_order_v1", ProductOrder.merge(ProductOrder.read(personal), creation).toString());
        }
    }

    private void propagateCheckoutHolds() {
        // Repeats until a pass moves no outbox row out of pending. Holding one checkout can reject
        // products that belong to another checkout, which the next pass then holds. Each pass only
        // touches pending rows, so the loop ends.
        while (true) {
            boolean changed = false;
            JSONArray outbox = outbox(false);
            for (int i=0;i<outbox.length();i++) {
                JSONObject transient_ = Json.at(outbox, i);
                if (!Arrays.asList("conflict","rejected").contains(transient_.optString("status"))) continue;
                String checkoutId = checkoutFor(transient_.optString("id"));
                // Falls back to the checkout of the operation's entity when the outbox row has
                // none recorded.
                if (checkoutId.isEmpty()) checkoutId = orderCheckout(transient_.optJSONObject("operation").optString("entity_id"));
                if (checkoutId.isEmpty() || Arrays.asList("applied","duplicate","local only","reviewed").contains(checkoutState(checkoutId))) continue;
                ContentValues hold = new ContentValues();
                hold.put("status", transient_.optString("status")); hold.put("error", "Whole checkout held; review all items together.");
                getWritableDatabase().update("checkouts", hold, "id=?", new String[]{checkoutId});
                JSONArray rows = checkoutRows(checkoutId);
                for (int j=0;j<rows.length();j++) { String product = Json.at(rows,j).optJSONObject("operation").optString("entity_id");
                    // Only outbox changes drive another pass; the sales and losses updates below
                    // do not.
                    changed |= getWritableDatabase().update("outbox", hold, "entity_id=? AND status='pending'", new String[]{product}) > 0;
                    // Sales and losses get the status only, without the hold message.
                    ContentValues review = new ContentValues(); review.put("status", transient_.optString("status"));
                    getWritableDatabase().update("sales", review, "product_id=? AND status='pending'", new String[]{product});
                    getWritableDatabase().update("losses", review, "product_id=? AND status='pending'", new String[]{product}); }
            }
            if (!changed) return;
        }
    }

    private void putLoss(JSONObject loss, String status) {
        // Confirmed rows are validated differently from local ones.
        LossPolicy.validate(loss, "confirmed".equals(status));
        ContentValues v = new ContentValues(); v.put("id", loss.optString("id")); v.put("product_id", loss.optString("product_id"));
        v.put("loss_id", loss.optString("loss_id")); v.put("day", loss.optString("business_date")); v.put("sequence", loss.optLong("sequence"));
        // Replaces any row with the same key, including its status.
        v.put("body", loss.toString()); v.put("status", status); getWritableDatabase().insertWithOnConflict("losses", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
    private void putRecord(JSONObject value) {
        // Masked before storing, so deleted fields never reach the records table. Missing data is
        // stored as "{}".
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
    private JSONObject rawData(String id) { try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM records WHERE id=?", new String[]{id})) { return c.moveToFirst() ? maskCurrent(Json.obj(c.getString(0))) : new JSONObject(); } }
    private JSONObject row(Cursor c) { return Json.make("id", c.getString(0), "type", c.getString(1), "revision", c.getLong(2), "archived", c.getInt(3)!=0, "data", visible(maskCurrent(Json.obj(c.getString(4))))); }
    private JSONObject sale(String id) { try (Cursor c=getReadableDatabase().rawQuery("SELECT body,status FROM sales WHERE id=?", new String[]{id})) { if(!c.moveToFirst()) return null; JSONObject s=Json.obj(c.getString(0)); Json.put(s,"status",c.getString(1)); return s; } }
    /**
     * A field with no cached record gets a tombstone at revision 0.
     */
    private void rememberDeletedId(String id) { NotePolicy.identity(id); JSONObject field = record(id); rememberDeletion(Json.make("id",id,"type","field","revision", field==null?0L:field.optLong("revision"),"archived",true,"data",Json.make("deleted",true)),"confirmed",""); }
    private void rememberDeletion(JSONObject tombstone, String status, String operationId) {
        String originalType=""; String previousStatus="";
        String id = tombstone.optString("id");
        NotePolicy.identity(id);
        // Keeps the original type from an earlier tombstone; the cached field record is read only
        // when no tombstone has one.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT original_type,status FROM deleted_fields WHERE id=?", new String[]{id})){ if(c.moveToFirst()){originalType=c.getString(0); previousStatus=c.getString(1);} }
        if(originalType.isEmpty()) try(Cursor c=getReadableDatabase().rawQuery("SELECT data FROM records WHERE id=? AND type='field'", new String[]{id})){ if(c.moveToFirst()) originalType=Json.obj(c.getString(0)).optString("field_type"); }
        // A confirmed tombstone stays confirmed; a later local deletion cannot downgrade it.
        ContentValues v=new ContentValues(); v.put("id",id); v.put("body",tombstone.toString()); v.put("original_type",originalType); v.put("status","confirmed".equals(previousStatus)?"confirmed":status); v.put("operation_id",operationId);
        getWritableDatabase().insertWithOnConflict("deleted_fields", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
    /**
     * The new product goes after all existing products in creation order.
     */
    private void rememberProductCreation(String productId) { List<String> ids = new ArrayList<>(productCategories().keySet()); ids.add(productId); JSONArray creation = creationIds(ids); String personal=meta("product_personal_order_v1",""); if(!personal.isEmpty()) orderMeta("product_personal_order_v1", ProductOrder.merge(ProductOrder.read(personal), ProductOrder.validated(creation)).toString()); }
    // Stores the new permissions; when price or activity access widens, the sales and
    // losses sync cursors are reset so they are fetched again from the start.
    private void setPermissionsInternal(JSONObject next) {
        JSONObject previous = permissions();
        // Only a change from denied to allowed counts; narrowing keeps the cursors.
        boolean salesWiden = !Rules.can(previous.optString("prices","none"), false) && Rules.can(next.optString("prices","none"), false)
            || !Rules.can(previous.optString("activity","none"), false) && Rules.can(next.optString("activity","none"), false);
        setMeta("permissions", next.toString());
        if (salesWiden) { setMeta("sales_revision","0"); setMeta("sales_anchor",""); setMeta("sales_after",""); setMeta("sales_complete_at","");
            setMeta("losses_revision","0"); setMeta("losses_anchor",""); setMeta("losses_after",""); setMeta("losses_complete_at",""); }
    }
    /**
     * Locks both this instance and the shared GATE, so snapshots of all stores run one at a time.
     */
    private synchronized void snapshotInternal(JSONObject snapshot, boolean transaction) { synchronized(GATE) {
        JSONObject workspace = snapshot.optJSONObject("workspace"), permissions = snapshot.optJSONObject("permissions");
        // Checked before any write, so a wrong snapshot leaves local data unchanged.
        if (workspace == null || !workspaceId.equals(workspace.optString("id")) || permissions == null)
            throw new IllegalArgumentException("Wrong or incomplete workspace snapshot; local records retained.");
        SQLiteDatabase db = getWritableDatabase();
        // Callers that already hold a transaction pass false. Then the writes before a later throw
        // are kept.
        if (transaction) db.beginTransaction();
        try {
            JSONArray tombstones = snapshot.optJSONArray("deleted_fields");
            if (tombstones != null) for (int i=0;i<tombstones.length();i++) rememberDeletedId(tombstones.optString(i));
            // Tombstones are applied first so records from this snapshot are masked when stored.
            sweepDeletedFields(true);
            setPermissionsInternal(permissions);
            if (!held("settings")) {
                setMeta("name", workspace.optString("name", name()));
                setMeta("settings", workspace.optJSONObject("settings") == null ? "{}" : workspace.optJSONObject("settings").toString());
            }
            if (!local) setMeta("import_info", snapshot.optJSONObject("import") == null ? "" : snapshot.optJSONObject("import").toString());
            setMeta("members", snapshot.optJSONArray("members") == null ? "[]" : snapshot.optJSONArray("members").toString());
            // last_sync falls back to the local clock when the server sends no time.
            setMeta("blocked", ""); setMeta("last_sync", snapshot.optString("server_time", now()));
            JSONArray records = snapshot.optJSONArray("records"); Set<String> seen = new HashSet<>();
            if (records == null) throw new IllegalArgumentException("Snapshot has no record collection.");
            for (int i=0;i<records.length();i++) {
                JSONObject record = Json.at(records, i); String id=record.optString("id"); seen.add(id);
                // The server copy of a held order is kept for comparison even when the local
                // record stays.
                if (orderHeld(id)) setMeta("order_remote:"+id, record.toString());
                if (held(id)) continue; putRecord(record);
            }
            try (Cursor c=db.rawQuery("SELECT id,type FROM records", null)) {
                while (c.moveToNext()) { String id=c.getString(0);
                // A held order missing from the snapshot is recorded as absent at revision 0, but
                // only while orders are permitted.
                if (!seen.contains(id) && orderHeld(id) && can("orders", Boolean.FALSE)) setMeta("order_remote:"+id, Json.make("id",id,"type","order","revision",0,"archived",false,"data",new JSONObject(),"absent",true).toString());
                // Records missing from the snapshot are removed unless held or kept as field
                // tombstones.
                if (!seen.contains(id) && !held(id) && !fieldDeleted(id)) db.delete("records","id=?",new String[]{id}); }
            }
            productOrderSnapshot(snapshot);
            JSONArray activity = snapshot.optJSONArray("activity");
            if (activity != null) for (int i=0;i<activity.length();i++) {
                JSONObject event = Json.at(activity,i); String operationId = NotePolicy.optionalIdentity(event,"operation_id"); if(!operationId.isEmpty()) linkActivity(operationId,event.optString("id")); audit(event,false); }
            JSONArray notes = snapshot.optJSONArray("activity_notes");
            // The target type is read from the audit rows written just above, so notes on this
            // snapshot's activity resolve.
            if (notes != null) for (int i=0;i<notes.length();i++) cacheNote(Json.at(notes,i),"confirmed",targetTypeForActivity(Json.at(notes,i).optString("activity_id")));
            // Swept again because settings and records written since the first sweep may still
            // reference deleted fields.
            sweepDeletedFields(true);
            if (transaction) db.setTransactionSuccessful();
        } finally { if (transaction) db.endTransaction(); }
    } }
    // Masks deleted custom fields out of cached records and settings; with an active queue,
    // pending operations that depend on a deleted field are rejected.
    private void sweepDeletedFields(boolean activeQueue) {
        SQLiteDatabase db = getWritableDatabase();
        Map<String,JSONObject> canonical = new LinkedHashMap<>();
        // Rewrites are collected first and applied after the cursor is closed.
        try (Cursor c=db.rawQuery("SELECT id,type,revision,archived,data FROM records", null)) { while (c.moveToNext()) {
            String id=c.getString(0), type=c.getString(1); JSONObject cached=Json.obj(c.getString(4));
            JSONObject next="field".equals(type)&&fieldDeleted(id)?Json.make("deleted",true):maskCurrent(cached);
            boolean purged="field".equals(type)&&fieldDeleted(id), visibleTombstone=purged&&c.getInt(3)!=0;
            // Rewritten only when the masked data differs, or a deleted field is not yet archived.
            // The revision is advanced so the change is visible.
            if(!(CartPolicy.canonical(cached).equals(CartPolicy.canonical(next))&&(!purged||visibleTombstone))) canonical.put(id,Json.make("id",id,"type",type,"revision",QueueLogic.nextRevision(c.getLong(2)),"archived",purged||c.getInt(3)!=0,"data",next));
        } }
        for (JSONObject value : canonical.values()) putRecord(value);
        String rawSettings=meta("settings","{}"), cleanedSettings=maskCurrent(Json.obj(rawSettings)).toString();
        if(!rawSettings.equals(cleanedSettings)) setMeta("settings",cleanedSettings);
        if(!activeQueue) return;
        // Every rewritten record counts as affected, so pending operations on it are rejected too.
        Set<String> affected=new HashSet<>(canonical.keySet()); JSONArray rows=outbox(true);
        // Collects the entities whose queued operations can no longer be replayed.
        for (int i=0;i<rows.length();i++) { JSONObject op=Json.at(rows,i).optJSONObject("operation"), body=op.optJSONObject("payload");
            // Queued field deletions are never rejected.
            if("delete".equals(op.optString("action"))&&"field".equals(op.optString("entity_type"))) continue;
            boolean purges=false;
            if("field".equals(op.optString("entity_type"))&&fieldDeleted(op.optString("entity_id"))) {
                // An operation on a deleted field still replays if a later queued delete of the
                // same entity follows it.
                for(int j=i+1;j<rows.length();j++){ JSONObject later=Json.at(rows,j).optJSONObject("operation"); if("delete".equals(later.optString("action"))&&op.optString("entity_id").equals(later.optString("entity_id"))){purges=true;break;}}
            }
            boolean replayFails=fieldDeleted(op.optString("entity_id"))&&!purges;
            JSONObject fields=body==null?null:body.optJSONObject("custom_fields");
            if(fields!=null) for(Iterator<String> it=fields.keys();it.hasNext();) if(fieldDeleted(it.next())) replayFails=true;
            // A payload that masking would change still carries a deleted field.
            if(body!=null&&!CartPolicy.canonical(body).equals(CartPolicy.canonical(maskCurrent(body)))) replayFails=true;
            if(replayFails) { affected.add(op.optString("entity_id")); }
        }
        boolean invalidChain=false; for(int i=0;i<rows.length();i++){ JSONObject op=Json.at(rows,i).optJSONObject("operation"); if(!affected.contains(op.optString("entity_id"))||fieldPredecessor(rows,i)||("delete".equals(op.optString("action"))&&"field".equals(op.optString("entity_type")))) continue;
            ContentValues v=new ContentValues(); v.put("status","rejected"); v.put("error","A custom field was removed. Original request bytes are retained; review the server version before a new change. Earlier sends may have completed.");
            db.update("outbox", v, "id=? AND status='pending'", new String[]{op.optString("id")});
            // Sales and losses share the operation id, so their pending rows are rejected with it.
            ContentValues sale=new ContentValues(); sale.put("status","rejected"); db.update("sales", sale, "id=? AND status='pending'", new String[]{op.optString("id")});
            ContentValues loss=new ContentValues(); loss.put("status","rejected"); db.update("losses", loss, "id=? AND status='pending'", new String[]{op.optString("id")});
            invalidChain=true; }
        // Holds the remaining items of every checkout touched by a rejection.
        if(invalidChain) propagateCheckoutHolds();
    }
    private String targetTypeForActivity(String activityId){
        // Empty when no audit row exists for the activity.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT body FROM audit WHERE id=?", new String[]{activityId})) { return c.moveToFirst()?Json.obj(c.getString(0)).optString("entity_type"):""; }
    }
}
