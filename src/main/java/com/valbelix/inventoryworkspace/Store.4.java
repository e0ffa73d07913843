package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper implements AutoCloseable {
    public final String workspaceId, accountId;
    private static final Object GATE = new Object();

    /**
     * Writes only when the value differs from the stored one, with a missing key read as "", so
     * storing "" for an absent key writes nothing.
     */
    private void orderMeta(String id, String value) { if (!value.equals(meta(id, ""))) setMeta(id, value); }

    /**
     * Builds the record to save from the caller's changes. Completion fields are rejected because
     * only checkout confirmation may set them.
     */
    private JSONObject prepareOrder(JSONObject current, JSONObject next) {
        JSONObject result = Json.copy(next);
        for (String key : new String[]{"order_state", "completion_checkout_id", "completed_at"})
            if (result.has(key)) throw new IllegalArgumentException("Order completion is set only by Confirm served and paid.");
        // A cart order whose checkout is pending or held cannot be edited until that checkout is
        // reviewed.
        if (OrderPolicy.cart(current)) {
            if (orderHeld(current.optString("id"))) throw new IllegalArgumentException("Order confirmation is pending or held. Review it before editing.");
            OrderPolicy.editable(current);
        }
        // Any change to lines sends the order back to "pending".
        if (result.has("lines")) {
            orderAccess(false);
            // A null current means a new order with no previous lines.
            JSONArray previous = current == null ? null : current.optJSONObject("data").optJSONArray("lines");
            Object lines = OrderPolicy.prepare(result.optJSONArray("lines"), previous, this::record); Json.put(result, "lines", lines); Json.put(result, "order_state", "pending");
        } else if (OrderPolicy.cart(current)) {
            Object lines = Json.copy(current.optJSONObject("data")).opt("lines"); Json.put(result, "lines", lines); Json.put(result, "order_state", "pending");
        }
        JSONArray lines = result.optJSONArray("lines");
        // Runs whenever the result has lines, whether new or copied.
        if (lines != null && !OrderPolicy.stockIssue(lines, this::record).isEmpty()) throw new IllegalArgumentException("Order quantity exceeds current available stock. Review its items before saving.");
        return result;
    }

    // Applies a server result to the matching queued operation, validating sale and loss receipts first.
    private synchronized void outcomeInternal(JSONObject result, boolean transaction) {
        synchronized (GATE) {
            String id = result.optString("id"), status = result.optString("status");
            // Checked before any write, so an unknown status leaves the outbox row untouched.
            if (!Arrays.asList("applied", "duplicate", "conflict", "rejected").contains(status)) throw new IllegalArgumentException("Unknown server operation status; pending work retained.");
            JSONArray items = outbox(true); JSONObject item = null;
            // If ids repeat, the last matching entry is used.
            for (int i = 0; i < items.length(); i++) if (Json.at(items, i).optString("id").equals(id)) item = Json.at(items, i);
            // A result with no queued operation is ignored.
            if (item == null) return;
            JSONObject operation = item.optJSONObject("operation"), remote = result.optJSONObject("record");
            if (("applied".equals(status) || "duplicate".equals(status)) && remote == null) throw new IllegalArgumentException("Server did not confirm the record; pending work retained.");
            // A sale receipt must carry the operation id and the queued product id before anything
            // is stored.
            if (("sale".equals(operation.optString("action")) || "sale_undo".equals(operation.optString("action"))) && ("applied".equals(status) || "duplicate".equals(status))) {
                SalesPolicy.validate(result.optJSONObject("sale"), true);
                if (!id.equals(result.optJSONObject("sale").optString("id")) || !operation.optString("entity_id").equals(result.optJSONObject("sale").optString("product_id"))) throw new IllegalArgumentException("Sale receipt does not match queued work.");
            }
            if (Arrays.asList("loss", "loss_undo").contains(operation.optString("action")) && Arrays.asList("applied", "duplicate").contains(status)) {
                LossPolicy.validate(result.optJSONObject("loss"), true);
                if (!id.equals(result.optJSONObject("loss").optString("id")) || !operation.optString("entity_id").equals(result.optJSONObject("loss").optString("product_id"))) throw new IllegalArgumentException("Loss receipt does not match queued work.");
            }
            SQLiteDatabase db = getWritableDatabase();
            // With transaction false no transaction is opened here, and checkout holds are not
            // propagated.
            if (transaction) db.beginTransaction();
            try {
                String activityId = NotePolicy.optionalIdentity(result, "activity_id");
                // No activity is linked when the error reports identity reuse.
                if (!activityId.isEmpty() && !identityReuse(String.valueOf(result.opt("error")))) linkActivity(id, activityId);
                if (remote != null && "field".equals(remote.optString("type")) && remote.optJSONObject("data") != null && remote.optJSONObject("data").optBoolean("deleted")) rememberDeletion(remote, "confirmed", id);
                ContentValues cv = new ContentValues(); cv.put("status", status); cv.put("error", result.opt("error") == null ? "" : result.opt("error").toString()); cv.put("remote", remote == null ? "" : remote.toString());
                db.update("outbox", cv, "id=?", new String[]{id});
                if (result.optJSONObject("loss") != null) putLoss(result.optJSONObject("loss"), "confirmed");
                // Without a sale receipt, the sale row with this id takes the status. The loss row
                // with this id does too, unless a loss receipt was just stored.
                if (result.optJSONObject("sale") != null) putSale(result.optJSONObject("sale"), "confirmed"); else { ContentValues s = new ContentValues(); s.put("status", status); db.update("sales", s, "id=?", new String[]{id}); if (result.optJSONObject("loss") == null) db.update("losses", s, "id=?", new String[]{id}); }
                if ("applied".equals(status) || "duplicate".equals(status)) {
                    JSONObject local = record(operation.optString("entity_id"));
                    // Copies photo_local from the local record into the server data, so replacing
                    // the record keeps it.
                    if (local != null && local.optJSONObject("data").has("photo_local") && remote.optJSONObject("data") != null) Json.put(remote.optJSONObject("data"), "photo_local", local.optJSONObject("data").optString("photo_local"));
                    // A held entity keeps its local record instead of the server copy.
                    if (!held(operation.optString("entity_id"))) putRecord(remote);
                } else { ContentValues c = new ContentValues(); c.put("status", status); c.put("error", "Dependent change held after " + status + " of operation " + id); c.put("remote", remote == null ? "" : remote.toString()); db.update("outbox", c, "entity_id=? AND status='pending'", new String[]{operation.optString("entity_id")}); ContentValues skipped = new ContentValues(); skipped.put("status", status); db.update("sales", skipped, "product_id=? AND status='pending'", new String[]{operation.optString("entity_id")}); db.update("losses", skipped, "product_id=? AND status='pending'", new String[]{operation.optString("entity_id")}); }
                audit(Json.make("id", "result:" + id + ":" + status, "actor", item.optJSONObject("actor"), "action", operation.optString("action"), "entity_type", operation.optString("entity_type"), "entity_id", operation.optString("entity_id"), "before", item.optString("before"), "after", item.optString("after"), "client_time", operation.optString("client_time"), "server_time", JSONObject.NULL, "status", status, "operation_id", id, "activity_id", NotePolicy.optionalIdentity(result, "activity_id"), "error", result.opt("error")), true);
                // Identity reuse holds this operation's pending notes for review.
                if (identityReuse(String.valueOf(result.opt("error")))) { ContentValues note = new ContentValues(); note.put("status", "held"); note.put("error", "Target identity collision · Exact canonical activity review required."); db.update("activity_notes", note, "operation_id=? AND status='pending'", new String[]{id}); }
                sweepDeletedFields(true);
                if (transaction && Arrays.asList("conflict", "rejected").contains(status)) propagateCheckoutHolds();
                if (transaction) db.setTransactionSuccessful();
            } finally { if (transaction) db.endTransaction(); }
        }
    }

    private boolean ownSale(JSONObject item) {
        if (item.optJSONObject("actor") != null && accountId.equals(item.optJSONObject("actor").optString("id"))) return true;
        // Falls back to the actor stored on the queued outbox row.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT actor FROM outbox WHERE id=?", new String[]{item.optString("id")})) { return c.moveToFirst() && accountId.equals(Json.obj(c.getString(0)).optString("id")); }
    }

    private boolean operationCollision(String id) {
        if (id.isEmpty()) return false;
        JSONArray items = outbox(false);
        // The first entry with this id decides.
        for (int i=0;i<items.length();i++) { JSONObject item=Json.at(items,i); if (id.equals(item.optString("id"))) return identityReuse(item.optString("error")); }
        return false;
    }

    private void orderAccess(boolean requireInventoryEdit) {
        // && binds tighter than ||, so inventory edit is checked only when requireInventoryEdit is
        // true.
        if (!can("orders", true) || !can("inventory", false) || !can("prices", false) || requireInventoryEdit && !can("inventory", true))
            throw new IllegalArgumentException("Orders edit, inventory " + (requireInventoryEdit ? "edit" : "view") + " and price view access are required.");
    }

    private boolean orderHeld(String orderId) {
        String checkout = orderCheckout(orderId); return !checkout.isEmpty() && Rules.preserveLocal(checkoutState(checkout));
    }

    private void orderOutcome(JSONObject result, JSONObject item, JSONObject order) {
        // The order receipt is stored for every status. Activity linking and note requests follow
        // only on applied or duplicate.
        if (!item.has("order_id")) return; if (order != null) { setMeta("order_remote:" + item.optString("order_id"), order.toString()); putRecord(order); }
        if (!Arrays.asList("applied", "duplicate").contains(result.optString("status"))) return;
        String orderId = item.optString("order_id"), activity = NotePolicy.optionalIdentity(result, "order_activity_id");
        linkActivity("order-checkout:" + item.optString("checkout_id"), activity);
        // Only pending notes with no request built yet get one.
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
     * The "order" key must exist, but it may be null unless the status is applied or duplicate.
     */
    private JSONObject orderSuccess(JSONObject result, JSONObject item, String status) {
        if (!item.has("order_id")) return null;
        if (!result.has("order")) throw new IllegalArgumentException("Missing whole-order receipt; confirmation remains pending.");
        JSONObject order = result.optJSONObject("order");
        if (order != null && (!item.optString("order_id").equals(order.optString("id")) || !"order".equals(order.optString("type")) || order.optJSONObject("data") == null)) throw new IllegalArgumentException("Order receipt mismatch.");
        // Success needs a completed order from this checkout and a revision above the queued one
        // (queued 4 needs 5 or more). It also needs an order activity id.
        if (Arrays.asList("applied", "duplicate").contains(status) && (order == null || !"completed".equals(order.optJSONObject("data").optString("order_state")) || !item.optString("checkout_id").equals(order.optJSONObject("data").optString("completion_checkout_id")) || order.optLong("revision") <= item.optLong("order_revision") || result.optString("order_activity_id").isEmpty()))
            throw new IllegalArgumentException("Order completion was not confirmed; whole sale remains pending.");
        return order;
    }

    private Map<String, String> productCategories() {
        Map<String, String> values = new LinkedHashMap<>();
        // Ordered by product id. A category that is not a string is stored as "".
        try (Cursor c=getReadableDatabase().rawQuery("SELECT id,data FROM records WHERE type='product' ORDER BY id",null)) { while(c.moveToNext()) { Object v=Json.obj(c.getString(1)).opt("category_id"); values.put(c.getString(0), v instanceof String ? (String) v : ""); } }
        return values;
    }
}
