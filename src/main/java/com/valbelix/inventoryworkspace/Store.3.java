package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.time.Instant;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper implements AutoCloseable {
  private static final Object GATE = new Object();
  private final Context context;
  /**
   * When true, changes queue as "local only", no sync is scheduled, and the held-state and
   * owner-only checks are skipped.
   */
  public final boolean local;

  /**
   * Validates one change against record id, then writes the new record, an outbox entry, any sale
   * or loss fact, and an audit entry. Returns operationId. Every rejection is an
   * IllegalArgumentException raised before any write.
   */
  private synchronized String mutateWithQuote(String entity, String id, String action, JSONObject payload, String imageUri, Long base, String operationId, String created, boolean requireQuoteCurrentness, JSONObject quotedProduct) {
    try {
      // GATE is static, so this block is serialized across every Store in the process, not just
      // this instance.
      synchronized (GATE) {
        CustomerAccess.require(context, this);
        String permission = "price".equals(action) ? "prices" : Rules.section(entity);
        if (!can(permission, true))
          throw new IllegalArgumentException(blocked() ? "Access requires online verification. Your records and pending work remain saved." : "You do not have edit permission for this section.");
        // In a synced workspace, a record held in conflict or rejected state takes no new change
        // until its queue is reviewed.
        if (!local && ("conflict".equals(state(id)) || "rejected".equals(state(id))))
          throw new IllegalArgumentException("This record has held work. Review its queued changes before another change.");
        JSONObject current = record(id);
        CustomerAccess.product(context, this, entity, action, current);
        JSONObject data = current == null ? new JSONObject() : Json.copy(current.optJSONObject("data"));
        long revision = current == null ? 0 : current.optLong("revision");
        // A null base skips the staleness check. For a new record the revision compared is 0.
        if (base != null && base != revision)
          throw new IllegalArgumentException("Record changed since this draft began. Review its current version before saving.");
        boolean archived = current != null && current.optBoolean("archived");
        if (current != null && Arrays.asList("sale", "sale_undo", "stock", "price", "loss", "loss_undo", "restore").contains(action)) data = rawData(id);
        if (current != null && "order".equals(entity)) data = rawData(id);
        JSONObject p = Json.copy(payload);
        String imagePath = imageUri == null ? "" : imageUri;
        // "@remove" drops the photo and media id, and leaves the outbox attachment empty.
        boolean removeImage = "@remove".equals(imagePath);
        if (removeImage) imagePath = "";
        if ("price".equals(action)) {
          if (current == null || archived || !Arrays.asList("product", "service").contains(entity) || !can(Rules.section(entity), false) || "service".equals(entity)
              && !CatalogPolicy.optional(Json.obj(meta("settings", "{}")), "services", true))
            throw new IllegalArgumentException("Choose an active visible product or enabled service.");
          PricePolicy.pricePayload(p); String kind = PricePolicy.kind(p), amountField = PricePolicy.amount(kind), currencyField = PricePolicy.currency(kind);
          // A null amount clears both the amount and the currency of that price kind.
          if (p.isNull("amount_minor")) { data.remove(amountField); data.remove(currencyField); }
          else {
            String currency = Json.obj(meta("settings", "{}")).optString("currency");
            // A price must be in the workspace currency taken from the cached settings.
            if (!p.optString("currency").equals(currency)) throw new IllegalArgumentException("Choose the matching workspace currency first.");
            Json.put(data, amountField, p.opt("amount_minor")); Json.put(data, currencyField, p.optString("currency"));
          }
        } else if ("sale".equals(action) || "sale_undo".equals(action)) {
          if (current == null || !"product".equals(entity) || "sale".equals(action) && archived) throw new IllegalArgumentException("Choose an active product.");
          if ("sale".equals(action)) {
            PricePolicy.salePayload(p); if (quotedProduct == null) PricePolicy.selected(data, PricePolicy.kind(p));
            // A missing quantity means 1000 milli, one unit. For example, stock 5000 with a sale
            // of 1500 gives 3500.
            long quantity = p.has("quantity_milli") ? SalesPolicy.quantity(p.opt("quantity_milli")) : 1000; Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), -quantity));
          } else if (p.length() == 1 && p.has("sale_id")) {
            JSONObject sale = sale(p.optString("sale_id"));
            // Only a counted sale of this same product can be reversed.
            if (sale == null || !id.equals(sale.optString("product_id")) || !"sale".equals(sale.optString("kind")) || !SalesPolicy.counted(sale.optString("status")))
              throw new IllegalArgumentException("This sale cannot be reversed.");
            if (!ownSale(sale) && !local && !"owner".equals(meta("role", "member")))
              throw new IllegalArgumentException("Only the original seller or owner can undo this sale.");
            if (undone(sale.optString("id"))) throw new IllegalArgumentException("This sale already has an Undo.");
            // An undo adds back the quantity of the original sale, not a quantity from the
            // payload.
            Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), sale.optLong("quantity_milli")));
          } else throw new IllegalArgumentException("Choose the original sale.");
        } else if ("loss".equals(action) || "loss_undo".equals(action)) {
          if (current == null || !"product".equals(entity) || "loss".equals(action) && archived) throw new IllegalArgumentException("Choose an active product.");
          if ("loss".equals(action)) {
            LossPolicy.payload(p); long quantity=SalesPolicy.quantity(p.opt("quantity_milli"));
            Json.put(p, "reason", Rules.text(p.optString("reason"), 500, true));
            Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), -quantity));
          } else if (p.length() == 1 && p.has("loss_id")) {
            JSONObject loss = loss(p.optString("loss_id"));
            if (loss == null || !id.equals(loss.optString("product_id")) || !"loss".equals(loss.optString("kind")) || !SalesPolicy.counted(loss.optString("status")) || lossUndone(loss.optString("id")))
              throw new IllegalArgumentException("This loss cannot be reversed.");
            if (!local && !"owner".equals(meta("role", "member")) && !ownSale(loss)) throw new IllegalArgumentException("Only the original actor or owner can Undo this loss.");
            Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), loss.optLong("quantity_milli")));
          } else throw new IllegalArgumentException("Choose the original loss.");
        } else if ("stock".equals(action)) {
          if (current == null || !"product".equals(entity) || archived) throw new IllegalArgumentException("Choose an active product.");
          // optLong yields 0 for a missing delta, so an absent delta is rejected too.
          long delta = p.optLong("delta_milli"); if (delta == 0) throw new IllegalArgumentException("Stock change cannot be zero.");
          if (p.has("reason") && !(p.opt("reason") instanceof String)) throw new IllegalArgumentException("Description must be text.");
          // The result is not stored. This call only checks the reason, which stays in the payload
          // as given.
          Rules.text(p.optString("reason"), 500, false);
          Json.put(data, "stock_milli", Rules.stock(data.optLong("stock_milli"), delta));
        } else if ("delete".equals(action)) {
          // Only the owner, or a local-only workspace, may permanently remove a field.
          if (!"field".equals(entity) || current == null || current.optJSONObject("data").optBoolean("deleted") || p.length() != 0 || !local && !"owner".equals(meta("role", "member")))
            throw new IllegalArgumentException("Only the owner can permanently remove an existing field.");
          // A field is never removed from the table. It stays as an archived record whose data is
          // only {"deleted": true}.
          archived = true; data = Json.make("deleted", true);
        } else if ("cancel".equals(action)) {
          if (!"order".equals(entity) || !OrderPolicy.cart(current) || p.length() != 0)
            throw new IllegalArgumentException("Choose a pending cart order.");
          if (orderHeld(id)) throw new IllegalArgumentException("Order confirmation is pending or held.");
          OrderPolicy.editable(current); Json.put(data, "order_state", "cancelled");
        } else if ("restore".equals(action)) {
          if (current == null || !"product".equals(entity) || !archived || p.length() != 0)
            throw new IllegalArgumentException("Choose an archived product to restore.");
          archived = false;
        } else if ("archive".equals(action)) {
          if ("order".equals(entity) && OrderPolicy.cart(current) && orderHeld(id))
            throw new IllegalArgumentException("Review the pending or held confirmation before archiving.");
          if (current == null) throw new IllegalArgumentException("Record no longer exists."); archived = true;
        } else if ("upsert".equals(action)) {
          // A field id that was deleted stays blocked, so an upsert cannot bring it back.
          if ("field".equals(entity) && fieldDeleted(id)) throw new IllegalArgumentException("Removed field identities cannot be reused.");
          // The cached settings document is the merge base.
          if ("settings".equals(entity)) {
            JSONObject known = Json.obj(meta("settings", "{}"));
            // If the merged settings omit currency, the cached currency is kept.
            p = CatalogPolicy.merge(known, p); String knownCurrency = Json.obj(meta("settings", "{}")).optString("currency");
            if (!p.has("currency") && !knownCurrency.isEmpty()) Json.put(p, "currency", knownCurrency);
            // A currency change is refused while any product or service holds a standard or
            // discounted amount. No amount is ever converted.
            if (!knownCurrency.isEmpty() && !knownCurrency.equals(p.optString("currency")))
              for (String priceEntity : new String[]{"product", "service"}) {
                JSONArray priced = records(priceEntity, true);
                for (int i = 0; i < priced.length(); i++)
                  if (rawData(Json.at(priced, i).optString("id")).has("amount_minor") || rawData(Json.at(priced, i).optString("id")).has("discount_amount_minor"))
                    throw new IllegalArgumentException("Currency changes with existing prices need an explicit migration; no values were converted.");
              }
          }
          if ("product".equals(entity) && !p.has("stock_warning") && current != null && current.optJSONObject("data").has("stock_warning"))
            Json.put(p, "stock_warning", current.optJSONObject("data").opt("stock_warning"));
          Rules.text(p.optString("name"), 120, true); validate(entity, p);
          if ("order".equals(entity))
            data = prepareOrder(current == null ? null : Json.make("id", id, "type",
                entity, "revision", revision, "archived", archived, "data", rawData(id)), p);
          else data = Json.copy(p);
          // Catalog edits keep the stored stock level.
          if ("product".equals(entity))
            Json.put(data, "stock_milli", current == null ? 0 : current.optJSONObject("data").optLong("stock_milli"));
          if (current != null) {
            // Prices absent from the edited document are carried over, not cleared.
            JSONObject carry = rawData(id);
            // A price carries over only when the payload has neither its amount key nor its
            // currency key. Sending either key replaces or drops that pair.
            for (String priceKind : new String[]{"standard", "discounted"}) {
              String amount = PricePolicy.amount(priceKind), currency = PricePolicy.currency(priceKind);
              if (!p.has(amount) && !p.has(currency) && carry.has(amount)) { Json.put(data, amount, carry.opt(amount)); Json.put(data, currency, carry.opt(currency)); }
            }
          }
          // Carry the existing photo reference through ordinary saves.
          if (current != null && current.optJSONObject("data").has("photo_local"))
            Json.put(data, "photo_local", current.optJSONObject("data").optString("photo_local"));
          // The order matters here. The carried photo is removed first, then a new path overrides
          // both.
          if (removeImage) { data.remove("photo_local"); data.remove("media_id"); }
          if (!imagePath.isEmpty()) Json.put(data, "photo_local", imagePath);
          // Any successful upsert unarchives the record.
          archived = false;
        } else throw new IllegalArgumentException("Unknown change.");
        JSONObject update = Json.make("id", operationId, "entity_id", id, "entity_type", entity, "action",
            action, "base_revision", revision, "client_time", created, "payload", p);
        JSONObject next = Json.make("id", id, "type", entity, "revision",
            QueueLogic.nextRevision(revision), "archived", archived, "data", data);
        String queueStatus = local ? "local only" : "pending";
        // Keep the previous data for the price of a new sale or loss fact.
        JSONObject previousForFact = Arrays.asList("sale", "loss").contains(action) ? rawData(id) : null;
        // The transaction is opened only when requireQuoteCurrentness is set. Otherwise each write
        // below commits on its own, and a later failure leaves the earlier writes in place.
        SQLiteDatabase db = getWritableDatabase(); if (requireQuoteCurrentness) db.beginTransaction();
        try {
        if ("delete".equals(action)) rememberDeletion(next, queueStatus, operationId);
        if ("product".equals(entity) && current == null) rememberProductCreation(id);
        putRecord(next); ContentValues outbox = new ContentValues();
        outbox.put("id", operationId); outbox.put("entity_id", id); outbox.put("entity_type", entity);
        outbox.put("operation", update.toString()); outbox.put("actor", actor().toString());
        outbox.put("before_data", current == null ? "null" : current.toString());
        outbox.put("after_data", next.toString()); outbox.put("status", queueStatus);
        outbox.put("attachment", imagePath);
        // insertOrThrow makes a failed outbox insert raise an exception. Inside the transaction,
        // that rolls back the record write above.
        outbox.put("created", created); db.insertOrThrow("outbox", null, outbox);
        if ("sale".equals(action) || "sale_undo".equals(action)) {
          String zone = SalesPolicy.zone(Json.obj(meta("settings", "{}"))); JSONObject first = "sale_undo".equals(action) ? sale(p.optString("sale_id")) : null;
          // A new sale fact takes the operation id as its sale id.
          String saleId = first == null ? operationId : first.optString("id");
          long quantity = first == null ? (p.has("quantity_milli") ? SalesPolicy.quantity(p.opt("quantity_milli")) : 1000)
              : first.optLong("quantity_milli");
          int sequence = 0;
          // An undo reuses the original sale's business date and time zone.
          String business = first == null ? SalesPolicy.day(created, zone) : first.optString("business_date"),
              clientZone = first == null ? zone : first.optString("time_zone"); Object server = JSONObject.NULL;
          String name=first==null?(quotedProduct==null?data.optString("name"):quotedProduct.optString("name")):first.optString("product_name");
          String unit=first==null?(quotedProduct==null?data.optString("unit"):quotedProduct.optString("unit")):first.optString("unit");
          JSONObject actor = actor();
          // A new fact uses operationId both as its own id and as sale_id. An undo fact keeps the
          // original sale_id, business date and time zone.
          JSONObject fact = Json.make("id", operationId, "sequence", sequence, "kind",
              first == null ? "sale" : "undo", "sale_id", saleId, "product_id", id, "quantity_milli", quantity,
              "business_date", business, "time_zone", clientZone, "client_time", created, "server_time", server,
              "product_name", name, "unit", unit, "actor", actor);
          // The price source is the original sale for an undo, then the quote if one was given,
          // and otherwise the pre-change record.
          JSONObject price=first==null?(quotedProduct==null?PricePolicy.selected(previousForFact,PricePolicy.kind(p)):quotedProduct):first;
          SalesPolicy.copyMoney(price,fact);
          putSale(fact, queueStatus);
        }
        if ("loss".equals(action) || "loss_undo".equals(action)) {
          JSONObject first = "loss_undo".equals(action) ? loss(p.optString("loss_id")) : null;
          String zone = SalesPolicy.zone(Json.obj(meta("settings", "{}"))), lossId = first == null ? operationId : first.optString("id"),
              business = first == null ? SalesPolicy.day(created, zone) : first.optString("business_date"),
              clientZone = first == null ? zone : first.optString("time_zone");
          Object server = JSONObject.NULL; String name = first == null ? data.optString("name") : first.optString("product_name"),
              unit = first == null ? data.optString("unit") : first.optString("unit"),
              type = first == null ? p.optString("loss_type") : first.optString("loss_type"),
              reason = first == null ? p.optString("reason") : first.optString("reason"); long quantity = first == null ? p.optLong("quantity_milli") : first.optLong("quantity_milli");
          JSONObject fact = Json.make("id", operationId, "sequence", 0, "kind", first == null ? "loss" : "undo", "loss_id", lossId,
              "product_id", id, "quantity_milli", quantity, "business_date", business, "time_zone", clientZone, "client_time", created,
              "server_time", server, "product_name", name, "unit", unit, "loss_type", type, "reason", reason, "actor", actor());
          // A loss is always valued at the standard price from the pre-change record, or at the
          // original loss's money for an undo.
          SalesPolicy.copyMoney(first == null ? PricePolicy.pair(previousForFact, "standard") : first, fact);
          putLoss(fact, queueStatus);
        }
        if ("delete".equals(action)) { sweepDeletedFields(true); propagateCheckoutHolds(); }
        JSONObject auditAfter = Json.copy(next);
        // For sale and price entries, the audit copy also records which price kind was used.
        if (Arrays.asList("sale", "price").contains(action)) Json.put(auditAfter, "operation",
            Json.make("price_kind", PricePolicy.kind(p)));
        audit(Json.make("id", "local:" + operationId, "actor", actor(), "action", action,
            "reason", "sale".equals(action) ? "Sold " + Rules.display(p.has("quantity_milli") ? p.optLong("quantity_milli") : 1000, 3)
                : "sale_undo".equals(action) ? "Explicit sale Undo" : "loss".equals(action) ? p.optString("reason") : "loss_undo".equals(action) ? "Explicit loss Undo" : JSONObject.NULL,
            "entity_type", entity, "entity_id", id, "before", current == null ? JSONObject.NULL : current,
            "after", auditAfter,
            "client_time", created, "server_time", JSONObject.NULL, "status", queueStatus,
            "operation_id", operationId), true);
        // The cached settings become the merge base for the next settings upsert. The name falls
        // back to the current name().
        if ("settings".equals(entity)) { setMeta("name", data.optString("name", name())); setMeta("settings", data.toString()); }
        if (requireQuoteCurrentness) db.setTransactionSuccessful();
        } finally { if (requireQuoteCurrentness) db.endTransaction(); }
        // Sync is scheduled only for transactional calls in a synced workspace.
        if (requireQuoteCurrentness && !local) SyncJob.schedule(context);
        return operationId;
      }
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  /**
   * ISO-8601 text in UTC, as produced by Instant.toString.
   */
  private static String now() { return Instant.now().toString(); }
}
