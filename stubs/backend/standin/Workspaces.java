// Stand-in for the app's backend server (stores, sync, mutations, checkouts, sales/losses, notes,
// media): in-memory, for tests and the start command; not part of the app.
package standin;

import static standin.Backend.fail;
import static standin.Backend.now;
import static standin.Backend.o;
import static standin.Backend.parse;
import static standin.Backend.put;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

/** Every store with its records and histories; called by Backend under its lock. */
final class Workspaces {
  static final String ID = "[A-Za-z0-9:_-]{1,160}", UUID_RE = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
  static final String[] SECTIONS = {"inventory", "prices", "orders", "bookings", "services", "delivery", "activity", "settings"};
  static final List<String> MONEY = Arrays.asList("amount_minor", "currency", "discount_amount_minor", "discount_currency");
  static final long MAX = 9_000_000_000_000L;

  /** One store; records are replaced, never edited in place, so a shallow copy is a save point. */
  static final class W {
    final String id = UUID.randomUUID().toString(), owner, setupId, setup;
    long deletedAt, seq, orderRevision;
    Map<String, JSONObject> records = new LinkedHashMap<>();
    /** members: account -> {role, status, permissions}; ops, checkouts, noteIds: id -> {canon, result | receipt | note}. */
    final Map<String, JSONObject> members = new LinkedHashMap<>(), ops = new HashMap<>(), checkouts = new HashMap<>(), noteIds = new HashMap<>();
    final List<String> products = new ArrayList<>();
    final Set<String> deletedFields = new LinkedHashSet<>();
    final List<JSONObject> sales = new ArrayList<>(), losses = new ArrayList<>(), notes = new ArrayList<>(), activity = new ArrayList<>();
    /** A copied local store's name and settings (it has no settings record until one is saved) and its import evidence. */
    String name;
    JSONObject settings, imported;
    W(String owner, String setupId, String setup) { this.owner = owner; this.setupId = setupId; this.setup = setup; }
  }

  /** A per-change rejection: HTTP 200 with status rejected and this error code. */
  static final class Rej extends RuntimeException {
    Rej(String code) { super(code, null, false, false); }
  }

  private final Backend backend;
  final Map<String, W> all = new LinkedHashMap<>();
  /** media id -> {workspace id, bytes}. */
  final Map<String, Object[]> media = new HashMap<>();

  Workspaces(Backend backend) { this.backend = backend; }

  Object route(JSONObject a, String method, String path, Map<String, String> q, JSONObject b) {
    String route = method + " " + path;
    if ("POST /v1/workspaces".equals(route)) return create(a, b);
    if ("POST /v1/workspaces/delete".equals(route)) return delete(a, b);
    if ("GET /v1/media".equals(route)) {
      Object[] item = media.get(q.getOrDefault("id", ""));
      if (item == null) throw fail(404, "media_not_found");
      ws(a, (String) item[0]);
      return item[1];
    }
    W w = ws(a, "GET".equals(method) ? q.get("workspace_id") : b.optString("workspace_id"));
    if ("POST".equals(method) && !backend.entitlement(w.owner, w.id).optBoolean("write_allowed"))
      throw fail(403, "subscription_read_only");
    switch (route) {
      case "GET /v1/sync": return sync(w, a);
      case "POST /v1/mutations": return mutations(w, a, b);
      case "POST /v1/checkouts": return checkout(w, a, b);
      case "GET /v1/sales": return page(w, a, w.sales, q, "events", null);
      case "GET /v1/losses": return page(w, a, w.losses, q, "events", null);
      case "POST /v1/activity-notes": return note(w, a, b);
      case "GET /v1/activity-notes": return page(w, a, w.notes, q, "notes", q.getOrDefault("activity_id", ""));
      case "POST /v1/media": return upload(w, a, b);
      default: throw fail(404, "not_found");
    }
  }

  /** Body {request_id (the setup token), name}; a repeat answers the same store. Currency PHP, zone Asia/Manila. */
  private JSONObject create(JSONObject a, JSONObject b) {
    String owner = a.optString("id"), request = b.optString("request_id"), name = b.optString("name").trim();
    for (W w : all.values()) if (w.owner.equals(owner) && w.setupId.equals(request)) {
      if (!w.setup.equals(canonical(b))) throw fail(409, "request_id_reused");
      return o("workspace", row(ws(a, w.id), owner));
    }
    if (!request.matches("[0-9a-fA-F-]{36}") || name.isEmpty() || name.length() > 120) throw fail(400, "invalid_workspace");
    long owned = all.values().stream().filter(w -> w.owner.equals(owner) && w.deletedAt == 0).count();
    if (owned >= backend.entitlement(owner, null).optJSONObject("limits").optLong("stores")) throw fail(403, "subscription_store_limit");
    W w = new W(owner, request, canonical(b));
    JSONObject rights = new JSONObject();
    for (String section : SECTIONS) put(rights, section, "edit");
    w.members.put(owner, o("role", "owner", "status", "active", "permissions", rights));
    w.records.put("settings", o("id", "settings", "type", "settings", "revision", 1, "archived", false,
        "data", o("name", name, "currency", "PHP", "time_zone", "Asia/Manila")));
    all.put(w.id, w);
    return o("workspace", row(w, owner));
  }

  /** Body {workspace_id}: owner only; afterwards the store answers 410 workspace_deleted. */
  private JSONObject delete(JSONObject a, JSONObject b) {
    W w = all.get(b.optString("workspace_id"));
    if (w == null || !w.members.containsKey(a.optString("id"))) throw fail(404, "workspace_not_found");
    if (!w.owner.equals(a.optString("id"))) throw fail(403, "owner_required");
    if (w.deletedAt == 0) w.deletedAt = now();
    media.values().removeIf(item -> w.id.equals(item[0]));
    return o("workspace_id", w.id, "status", "deleted", "deleted_at", w.deletedAt);
  }

  void member(String workspaceId, String account, JSONObject permissions) {
    W w = all.get(workspaceId);
    if (w == null || w.owner.equals(account)) throw new IllegalArgumentException("Unknown store, or the owner");
    JSONObject rights = new JSONObject();
    for (String section : SECTIONS) put(rights, section, permissions.optString(section, "none"));
    w.members.put(account, o("role", "member", "status", "active", "permissions", rights));
  }

  JSONArray memberships(String account, boolean deleted) {
    JSONArray rows = new JSONArray();
    for (W w : all.values()) if (w.deletedAt > 0 == deleted && w.members.containsKey(account))
      rows.put(deleted ? o("id", w.id, "deleted_at", w.deletedAt) : row(w, account));
    return rows;
  }

  private JSONObject row(W w, String account) {
    JSONObject m = w.members.get(account);
    return o("id", w.id, "name", name(w), "role", m.opt("role"), "status", m.opt("status"), "owner_account_id", w.owner);
  }

  W ws(JSONObject a, String id) {
    W w = id == null ? null : all.get(id);
    JSONObject m = w == null ? null : w.members.get(a.optString("id"));
    if (m == null) throw fail(404, "workspace_not_found");
    if (w.deletedAt > 0) throw fail(410, "workspace_deleted", "workspace_id", w.id, "deleted_at", w.deletedAt);
    if (!"active".equals(m.optString("status"))) throw fail(403, "membership_inactive");
    return w;
  }

  /** GET /v1/sync: everything the member may see, filtered by section rights. */
  private JSONObject sync(W w, JSONObject a) {
    JSONObject rights = rights(w, a), settings = settings(w);
    JSONArray records = new JSONArray(), activity = new JSONArray(), notes = new JSONArray(), members = new JSONArray();
    for (JSONObject r : w.records.values()) if (can(rights, section(r.optString("type")), false)) records.put(view(rights, r));
    Set<String> shown = new HashSet<>();
    for (JSONObject e : w.activity.subList(Math.max(0, w.activity.size() - 500), w.activity.size()))
      if (visible(e, rights, w.owner.equals(a.optString("id"))) && shown.add(e.optString("id"))) activity.put(view(rights, e));
    for (JSONObject n : w.notes) if (shown.contains(n.optString("activity_id"))) notes.put(n);
    for (Map.Entry<String, JSONObject> m : w.members.entrySet()) {
      JSONObject person = Backend.visible(backend.accounts.get(m.getKey()));
      for (String key : new String[]{"role", "status", "permissions"}) put(person, key, m.getValue().opt(key));
      members.put(person);
    }
    return o("workspace", o("id", w.id, "name", name(w), "settings", settings,
            "role", w.members.get(a.optString("id")).optString("role")),
        "permissions", rights, "records", records, "deleted_fields", new JSONArray(w.deletedFields),
        "product_order", can(rights, "inventory", false) ? o("revision", w.orderRevision, "ids", new JSONArray(w.products)) : null,
        "members", members, "activity", activity, "activity_notes", notes,
        "server_time", Instant.ofEpochSecond(now()).toString(), "entitlement", backend.entitlement(w.owner, w.id),
        "import", w.imported);
  }

  /** Body {workspace_id, operations}: one result per operation, in order. */
  private JSONObject mutations(W w, JSONObject a, JSONObject b) {
    JSONArray ops = b.optJSONArray("operations"), results = new JSONArray();
    if (ops == null || ops.length() < 1 || ops.length() > 100) throw fail(400, "invalid_operations");
    for (int i = 0; i < ops.length(); i++) {
      JSONObject op = ops.optJSONObject(i), prior = op == null ? null : w.ops.get(op.optString("id"));
      if (op == null) throw fail(400, "invalid_operations");
      String id = op.optString("id"), canon = canonical(op);
      JSONObject result = prior == null ? apply(w, a, op, null) : parse(prior.optJSONObject("result").toString());
      if (prior == null && id.matches(ID)) w.ops.put(id, o("canon", canon, "result", result));
      else if (prior != null && !canon.equals(prior.optString("canon")))
        result = o("id", id, "status", "rejected", "error", "operation_id_reused", "record", record(w, a, op.optString("entity_id")));
      else if (prior != null && "applied".equals(result.optString("status"))) {
        put(result, "status", "duplicate");
        put(result, "record", record(w, a, op.optString("entity_id")));
      }
      results.put(result);
    }
    return o("results", results);
  }

  /**
   * Applies one change made at base_revision: applied (revision + 1), conflict (stale base) or
   * rejected (a rule failed). quote carries a saved order line's money, name and unit.
   */
  private JSONObject apply(W w, JSONObject a, JSONObject op, JSONObject quote) {
    String id = op.optString("id"), type = op.optString("entity_type"), eid = op.optString("entity_id"), action = op.optString("action");
    JSONObject current = w.records.get(eid), p = op.optJSONObject("payload"), rights = rights(w, a), sale = null, loss = null;
    try {
      need(id.matches(ID) && eid.matches(ID) && p != null && instant(op.optString("client_time")), "invalid_operation");
      need(can(rights, "price".equals(action) ? "prices" : section(type), true), "forbidden");
      need(current == null || type.equals(current.optString("type")), "entity_type_mismatch");
      long revision = current == null ? 0 : current.optLong("revision");
      if (!(op.opt("base_revision") instanceof Number) || op.optLong("base_revision") != revision)
        return o("id", id, "status", "conflict", "error", "stale_revision", "record", record(w, a, eid));
      need(current != null || "upsert".equals(action), "not_found");
      boolean archived = current != null && current.optBoolean("archived"), product = "product".equals(type);
      JSONObject data = current == null ? new JSONObject() : parse(current.optJSONObject("data").toString());
      switch (action) {
        case "upsert":
          if (product && (current == null || archived)) productLimit(w);
          data = upsert(w, rights, type, eid, current, p);
          archived = false;
          break;
        case "archive": archived = true; break;
        case "restore":
          need(product && archived && p.length() == 0, "invalid_restore");
          productLimit(w);
          archived = false;
          break;
        case "delete":
          need("field".equals(type) && !data.optBoolean("deleted") && p.length() == 0, "invalid_delete");
          need(w.owner.equals(a.optString("id")), "owner_required");
          data = o("deleted", true);
          archived = true;
          w.deletedFields.add(eid);
          break;
        case "cancel":
          need("order".equals(type) && cart(data) && p.length() == 0, "invalid_cancel");
          need("pending".equals(data.optString("order_state")) && !archived, "order_not_editable");
          put(data, "order_state", "cancelled");
          break;
        case "price": {
          need((product || "service".equals(type)) && !archived, "invalid_price");
          only(p, "amount_minor", "currency", "price_kind");
          need(p.has("amount_minor") && p.has("currency"), "invalid_price");
          String kind = kind(p);
          money(p);
          data.remove(amountKey(kind));
          data.remove(currencyKey(kind));
          if (!p.isNull("amount_minor")) {
            need(p.optString("currency").equals(settings(w).optString("currency")), "currency_mismatch");
            put(data, amountKey(kind), p.opt("amount_minor"));
            put(data, currencyKey(kind), p.optString("currency"));
          }
          break;
        }
        case "stock": {
          need(product && !archived, "inactive_product");
          long delta = integer(p.opt("delta_milli"), -MAX, MAX);
          need(delta != 0 && p.optString("reason").trim().length() <= 500, "invalid_stock_change");
          put(data, "stock_milli", stock(data.optLong("stock_milli"), delta));
          break;
        }
        case "sale":
        case "loss": {
          boolean isSale = "sale".equals(action);
          need(product && !archived, "inactive_product");
          if (isSale) only(p, "price_kind", "quantity_milli");
          else only(p, "quantity_milli", "loss_type", "reason");
          String kind = isSale ? kind(p) : "standard", reason = p.optString("reason").trim();
          long quantity = isSale && !p.has("quantity_milli") ? 1000 : integer(p.opt("quantity_milli"), 1, MAX);
          JSONObject price = quote != null ? quote : pair(data, kind);
          need(!"discounted".equals(kind) || !price.isNull("amount_minor"), "discounted_price_unavailable");
          need(isSale || Arrays.asList("loss", "damage").contains(p.optString("loss_type")) && !reason.isEmpty() && reason.length() <= 500, "invalid_loss");
          put(data, "stock_milli", stock(data.optLong("stock_milli"), -quantity));
          JSONObject fact = fact(w, a, op, action, isSale ? "sale_id" : "loss_id", id, quantity, price,
              (quote != null ? quote : data).optString("name"), (quote != null ? quote : data).optString("unit"), null);
          if (isSale) sale = fact;
          else loss = put(put(fact, "loss_type", p.optString("loss_type")), "reason", reason);
          break;
        }
        case "sale_undo":
        case "loss_undo": {
          boolean isSale = "sale_undo".equals(action);
          String ref = isSale ? "sale_id" : "loss_id";
          need(product && p.length() == 1 && p.has(ref), "invalid_undo");
          JSONObject original = null;
          for (JSONObject e : isSale ? w.sales : w.losses) {
            if (e.optString("id").equals(p.optString(ref)) && eid.equals(e.optString("product_id"))
                && (isSale ? "sale" : "loss").equals(e.optString("kind"))) original = e;
            need(!"undo".equals(e.optString("kind")) || !p.optString(ref).equals(e.optString(ref)), "already_undone");
          }
          need(original != null, "original_not_found");
          need(w.owner.equals(a.optString("id")) || a.optString("id").equals(original.optJSONObject("actor").optString("id")), "owner_or_actor_required");
          put(data, "stock_milli", stock(data.optLong("stock_milli"), original.optLong("quantity_milli")));
          JSONObject undo = fact(w, a, op, "undo", ref, original.optString("id"), original.optLong("quantity_milli"),
              original, original.optString("product_name"), original.optString("unit"), original);
          if (isSale) sale = undo;
          else loss = put(put(undo, "loss_type", original.optString("loss_type")), "reason", original.optString("reason"));
          break;
        }
        default: throw new Rej("unknown_action");
      }
      JSONObject next = o("id", eid, "type", type, "revision", revision + 1, "archived", archived, "data", data);
      w.records.put(eid, next);
      if (product && current == null) {
        w.products.add(eid);
        w.orderRevision++;
      }
      if (sale != null) w.sales.add(sale);
      if (loss != null) w.losses.add(loss);
      JSONObject result = o("id", id, "status", "applied", "record", view(rights, next), "activity_id",
          event(w, a, action, type, eid, id, op.optString("client_time"), current, next, loss == null ? null : loss.optString("reason")));
      if (sale != null) put(result, "sale", view(rights, sale));
      return loss == null ? result : put(result, "loss", view(rights, loss));
    } catch (Rej rejected) {
      return o("id", id, "status", "rejected", "error", rejected.getMessage(), "record", record(w, a, eid));
    }
  }

  /** The data an upsert stores: the payload, with stock and unsent prices kept from the current record. */
  private JSONObject upsert(W w, JSONObject rights, String type, String eid, JSONObject current, JSONObject p) {
    String name = p.optString("name").trim(), currency = settings(w).optString("currency");
    boolean priced = "product".equals(type) || "service".equals(type);
    JSONObject custom = p.optJSONObject("custom_fields");
    need(!("field".equals(type) && w.deletedFields.contains(eid)), "field_deleted");
    need(!name.isEmpty() && name.length() <= 120, "invalid_name");
    for (String key : new String[]{"stock_milli", "actor", "permissions", "role"}) need(!p.has(key), "reserved_property");
    if (custom != null) for (String key : custom.keySet()) need(!w.deletedFields.contains(key), "field_deleted");
    // The settings' own currency is the workspace currency, not a price; it is checked below.
    for (String kind : new String[]{"standard", "discounted"}) if (!"settings".equals(type) && (p.has(amountKey(kind)) || p.has(currencyKey(kind)))) {
      JSONObject pair = pair(p, kind);
      need(priced && can(rights, "prices", true), "forbidden");
      money(pair);
      need(!pair.isNull("amount_minor") && currency.equals(pair.optString("currency")), "invalid_price");
    }
    if (priced) {
      JSONObject category = w.records.get(p.optString("category_id"));
      need(p.optString("category_id").isEmpty() || category != null && "category".equals(category.optString("type"))
          && !category.optBoolean("archived"), "invalid_category");
      Object[] photo = media.get(p.optString("media_id"));
      need(p.optString("media_id").isEmpty() || photo != null && w.id.equals(photo[0]), "media_not_found");
    }
    if ("settings".equals(type)) {
      if (p.has("time_zone")) zone(p.optString("time_zone"));
      String next = p.optString("currency", currency);
      need(next.matches("[A-Z]{3}"), "invalid_currency");
      if (!next.equals(currency)) for (JSONObject r : w.records.values())
        need(!r.optJSONObject("data").has("amount_minor") && !r.optJSONObject("data").has("discount_amount_minor"), "currency_locked");
    }
    JSONObject data = "order".equals(type) ? order(w, rights, current, p) : parse(p.toString());
    JSONObject old = current == null ? null : current.optJSONObject("data");
    if (old != null && priced) for (String kind : new String[]{"standard", "discounted"})
      if (!p.has(amountKey(kind)) && !p.has(currencyKey(kind)) && old.has(amountKey(kind))) {
        put(data, amountKey(kind), old.opt(amountKey(kind)));
        put(data, currencyKey(kind), old.opt(currencyKey(kind)));
      }
    return "product".equals(type) ? put(data, "stock_milli", old == null ? 0 : old.optLong("stock_milli")) : data;
  }

  /** Order upsert: each line is quoted afresh (a kept product and kind keeps its saved quote); state back to pending. */
  private JSONObject order(W w, JSONObject rights, JSONObject current, JSONObject p) {
    for (String key : new String[]{"order_state", "completion_checkout_id", "completed_at"}) need(!p.has(key), "order_completion_reserved");
    JSONObject old = current == null ? null : current.optJSONObject("data"), data = parse(p.toString());
    need(!cart(old) || "pending".equals(old.optString("order_state")) && !current.optBoolean("archived"), "order_not_editable");
    if (p.has("lines")) {
      need(can(rights, "inventory", false) && can(rights, "prices", false), "forbidden");
      JSONArray requested = p.optJSONArray("lines"), lines = new JSONArray(), saved = old == null ? null : old.optJSONArray("lines");
      need(requested != null && requested.length() >= 1 && requested.length() <= 50, "invalid_order");
      Set<String> ids = new HashSet<>();
      String currency = null;
      for (int i = 0; i < requested.length(); i++) {
        JSONObject line = requested.optJSONObject(i), quote = null;
        need(line != null && line.length() == 6 && line.keySet().containsAll(Arrays.asList("product_id", "product_revision",
            "quantity_milli", "price_kind", "amount_minor", "currency")) && ids.add(line.optString("product_id")), "invalid_order");
        integer(line.opt("quantity_milli"), 1, MAX);
        integer(line.opt("product_revision"), 1, MAX);
        String kind = kind(line);
        money(line);
        need(!line.isNull("amount_minor"), "price_unavailable");
        for (int j = 0; saved != null && j < saved.length(); j++)
          if (quote == null && line.optString("product_id").equals(saved.optJSONObject(j).optString("product_id"))
              && kind.equals(saved.optJSONObject(j).optString("price_kind"))) quote = parse(saved.optJSONObject(j).toString());
        if (quote == null) {
          JSONObject product = w.records.get(line.optString("product_id"));
          need(product != null && "product".equals(product.optString("type")) && !product.optBoolean("archived"), "product_unavailable");
          JSONObject d = product.optJSONObject("data"), price = pair(d, kind);
          quote = o("product_id", product.optString("id"), "product_revision", product.optLong("revision"),
              "product_name", d.optString("name"), "unit", d.optString("unit"), "price_kind", kind,
              "amount_minor", price.opt("amount_minor"), "currency", price.opt("currency"));
        }
        put(quote, "quantity_milli", line.opt("quantity_milli"));
        for (String key : new String[]{"product_id", "product_revision", "price_kind", "amount_minor", "currency"})
          need(String.valueOf(quote.opt(key)).equals(String.valueOf(line.opt(key))), "quote_changed");
        need(currency == null || currency.equals(quote.optString("currency")), "mixed_currency");
        currency = quote.optString("currency");
        lines.put(quote);
      }
      put(put(data, "lines", lines), "order_state", "pending");
    } else if (cart(old)) put(put(data, "lines", old.has("lines") ? old.opt("lines") : new JSONArray()), "order_state", "pending");
    JSONArray lines = data.optJSONArray("lines");
    Map<String, Long> needed = new LinkedHashMap<>();
    for (int i = 0; lines != null && i < lines.length(); i++)
      needed.merge(lines.optJSONObject(i).optString("product_id"), integer(lines.optJSONObject(i).opt("quantity_milli"), 1, MAX), Long::sum);
    for (Map.Entry<String, Long> item : needed.entrySet()) {
      JSONObject product = w.records.get(item.getKey());
      need(product != null && "product".equals(product.optString("type")) && !product.optBoolean("archived")
          && item.getValue() <= product.optJSONObject("data").optLong("stock_milli"), "insufficient_stock");
    }
    return data;
  }

  /** A sale, loss or undo history fact; an undo keeps its original's business date, zone and money. */
  private JSONObject fact(W w, JSONObject a, JSONObject op, String kind, String refKey, String ref, long quantity,
              JSONObject price, String name, String unit, JSONObject original) {
    String zone = original != null ? original.optString("time_zone") : zone(settings(w).optString("time_zone", "Asia/Manila"));
    boolean money = !price.isNull("amount_minor") && !price.isNull("currency");
    return o("id", op.optString("id"), "sequence", ++w.seq, "kind", kind, refKey, ref, "product_id", op.optString("entity_id"),
        "quantity_milli", quantity, "business_date", original != null ? original.optString("business_date")
            : Instant.parse(op.optString("client_time")).atZone(ZoneId.of(zone)).toLocalDate().toString(),
        "time_zone", zone, "client_time", op.optString("client_time"), "server_time", now(), "product_name", name,
        "unit", unit, "actor", actor(a), "amount_minor", money ? price.opt("amount_minor") : null,
        "currency", money ? price.optString("currency") : null);
  }

  private String event(W w, JSONObject a, String action, String type, String eid, String operation, String time,
            JSONObject before, JSONObject after, String reason) {
    String id = UUID.randomUUID().toString();
    w.activity.add(o("id", id, "operation_id", operation, "actor", actor(a), "action", action, "entity_type", type,
        "entity_id", eid, "before", before, "after", after, "reason", reason, "client_time", time,
        "server_time", now(), "status", "confirmed"));
    return id;
  }

  /**
   * Body {workspace_id, checkout_id, operations (one sale per product), order_id?, order_revision?}:
   * the whole cart applies or none of it; a saved order's cart completes that order.
   */
  private JSONObject checkout(W w, JSONObject a, JSONObject b) {
    String checkoutId = b.optString("checkout_id"), canon = canonical(b), status = "rejected", error = null;
    JSONArray ops = b.optJSONArray("operations"), results = new JSONArray();
    if (!checkoutId.matches(UUID_RE) || ops == null || ops.length() < 1 || ops.length() > 50) throw fail(400, "invalid_checkout");
    for (int i = 0; i < ops.length(); i++) if (ops.optJSONObject(i) == null) throw fail(400, "invalid_checkout");
    JSONObject prior = w.checkouts.get(checkoutId);
    if (prior != null && !canon.equals(prior.optString("canon"))) return failed(w, a, b, "rejected", "checkout_id_reused");
    if (prior != null) {
      JSONObject receipt = parse(prior.optJSONObject("receipt").toString());
      if ("applied".equals(receipt.optString("status"))) for (int i = -1; i < ops.length(); i++)
        put(i < 0 ? receipt : receipt.optJSONArray("results").optJSONObject(i), "status", "duplicate");
      return receipt;
    }
    JSONObject rights = rights(w, a), order = b.has("order_id") ? w.records.get(b.optString("order_id")) : null;
    JSONArray lines = order == null ? null : order.optJSONObject("data").optJSONArray("lines");
    Set<String> ids = new HashSet<>(), products = new HashSet<>();
    for (int i = 0; i < ops.length(); i++) {
      JSONObject op = ops.optJSONObject(i);
      if (w.ops.containsKey(op.optString("id")) || !ids.add(op.optString("id"))) return failed(w, a, b, "rejected", "checkout_child_id_reused");
      if (!"sale".equals(op.optString("action")) || !"product".equals(op.optString("entity_type"))
          || !products.add(op.optString("entity_id"))) error = "invalid_checkout";
    }
    if (error == null && (!can(rights, "inventory", true) || !can(rights, "prices", false) || b.has("order_id") && !can(rights, "orders", true)))
      error = "forbidden";
    if (error == null && b.has("order_id")) {
      if (order == null || !"order".equals(order.optString("type")) || lines == null || order.optBoolean("archived")
          || !"pending".equals(order.optJSONObject("data").optString("order_state"))) error = "order_not_editable";
      else if (order.optLong("revision") != b.optLong("order_revision", -1)) {
        status = "conflict";
        error = "stale_revision";
      } else if (lines.length() != ops.length()) error = "order_mismatch";
      else for (int i = 0; i < ops.length(); i++) {
        JSONObject line = lines.optJSONObject(i), p = ops.optJSONObject(i).optJSONObject("payload");
        if (p == null || !line.optString("product_id").equals(ops.optJSONObject(i).optString("entity_id"))
            || !String.valueOf(line.opt("quantity_milli")).equals(String.valueOf(p.opt("quantity_milli")))
            || !line.optString("price_kind").equals(p.optString("price_kind", "standard"))) error = "order_mismatch";
      }
    }
    Map<String, JSONObject> savedRecords = new LinkedHashMap<>(w.records);
    int savedSales = w.sales.size(), savedActivity = w.activity.size();
    long savedSeq = w.seq;
    String currency = null;
    for (int i = 0; i < ops.length() && error == null; i++) {
      JSONObject line = lines == null ? null : lines.optJSONObject(i), result = apply(w, a, ops.optJSONObject(i), line == null ? null
          : o("amount_minor", line.opt("amount_minor"), "currency", line.opt("currency"), "name", line.optString("product_name"), "unit", line.optString("unit")));
      JSONObject sale = result.optJSONObject("sale");
      if (!"applied".equals(result.optString("status"))) {
        status = result.optString("status");
        error = result.optString("error");
      } else if (sale.isNull("amount_minor") || currency != null && !currency.equals(sale.optString("currency"))) error = "price_unavailable";
      else currency = sale.optString("currency");
      results.put(result);
    }
    if (error == null) {
      JSONObject receipt = o("checkout_id", checkoutId, "status", "applied", "results", results);
      if (order != null) {
        JSONObject data = put(put(put(parse(order.optJSONObject("data").toString()), "order_state", "completed"),
            "completion_checkout_id", checkoutId), "completed_at", now());
        JSONObject next = o("id", order.optString("id"), "type", "order", "revision", order.optLong("revision") + 1, "archived", false, "data", data);
        w.records.put(next.optString("id"), next);
        put(receipt, "order", view(rights, next));
        put(receipt, "order_activity_id", event(w, a, "served and paid", "order", next.optString("id"),
            "order-checkout:" + checkoutId, ops.optJSONObject(0).optString("client_time"), order, next, null));
      }
      for (int i = 0; i < ops.length(); i++)
        w.ops.put(ops.optJSONObject(i).optString("id"), o("canon", canonical(ops.optJSONObject(i)), "result", results.optJSONObject(i)));
      w.checkouts.put(checkoutId, o("canon", canon, "receipt", receipt));
      return receipt;
    }
    w.records = savedRecords;
    w.sales.subList(savedSales, w.sales.size()).clear();
    w.activity.subList(savedActivity, w.activity.size()).clear();
    w.seq = savedSeq;
    JSONObject receipt = failed(w, a, b, status, error);
    w.checkouts.put(checkoutId, o("canon", canon, "receipt", receipt));
    return receipt;
  }

  /** A whole-cart failure: every line carries the same status and its product's server record. */
  private JSONObject failed(W w, JSONObject a, JSONObject b, String status, String error) {
    JSONArray ops = b.optJSONArray("operations"), results = new JSONArray();
    for (int i = 0; i < ops.length(); i++) {
      JSONObject op = ops.optJSONObject(i), current = w.records.get(op.optString("entity_id"));
      results.put(o("id", op.optString("id"), "status", status, "error", error, "record",
          current != null && "product".equals(current.optString("type")) ? record(w, a, op.optString("entity_id")) : null));
    }
    JSONObject receipt = o("checkout_id", b.optString("checkout_id"), "status", status, "error", error, "results", results);
    return b.has("order_id") ? put(receipt, "order", record(w, a, b.optString("order_id"))) : receipt;
  }

  /**
   * GET sales or losses (?after_sequence&limit&as_of_revision), or one activity's notes
   * (+activity_id). Sequences are one store-wide history counter; as_of_revision pins a page set.
   */
  private JSONObject page(W w, JSONObject a, List<JSONObject> list, Map<String, String> q, String key, String activity) {
    JSONObject rights = rights(w, a);
    if (activity == null ? !can(rights, "inventory", false) : !visible(activityEvent(w, activity), rights, w.owner.equals(a.optString("id"))))
      throw fail(403, "forbidden");
    long after = Long.parseLong(q.getOrDefault("after_sequence", "0")), limit = Math.max(1, Math.min(100, Long.parseLong(q.getOrDefault("limit", "100")))),
        asOf = q.containsKey("as_of_revision") ? Long.parseLong(q.get("as_of_revision")) : w.seq;
    if (after < 0 || asOf < after || asOf > w.seq) throw fail(400, "invalid_cursor");
    JSONArray items = new JSONArray();
    Long next = null, last = null;
    for (JSONObject item : list) {
      long sequence = item.optLong("sequence");
      if (sequence <= after || sequence > asOf || activity != null && !activity.equals(item.optString("activity_id"))) continue;
      if (items.length() == limit) {
        next = last;
        break;
      }
      items.put(view(rights, item));
      last = sequence;
    }
    return o("as_of_revision", asOf, key, items, "next_after_sequence", next, "activity_id", activity,
        "time_zone", zone(settings(w).optString("time_zone", "Asia/Manila")), "server_time", now());
  }

  /** Body {workspace_id, id, text, client_time, activity_id | operation_id}. */
  private JSONObject note(W w, JSONObject a, JSONObject b) {
    String id = b.optString("id"), text = b.optString("text").trim(), canon = canonical(b);
    try {
      need(id.matches(ID) && !text.isEmpty() && text.length() <= 1000 && instant(b.optString("client_time")), "invalid_note");
      JSONObject prior = w.noteIds.get(id), rights = rights(w, a), target;
      if (prior != null) {
        need(canon.equals(prior.optString("canon")), "note_id_reused");
        return o("id", id, "status", "duplicate", "note", prior.optJSONObject("note"));
      }
      need(can(rights, "activity", true), "forbidden");
      if (b.has("activity_id")) target = activityEvent(w, b.optString("activity_id"));
      else {
        need(b.has("operation_id"), "target_not_found");
        JSONObject op = w.ops.get(b.optString("operation_id"));
        if (op == null) throw new Rej("target_not_ready");
        target = activityEvent(w, op.optJSONObject("result").optString("activity_id"));
      }
      need(target != null, "target_not_found");
      need(visible(target, rights, w.owner.equals(a.optString("id"))), "forbidden");
      JSONObject note = o("id", id, "activity_id", target.optString("id"), "text", text, "client_time", b.optString("client_time"),
          "server_time", now(), "sequence", ++w.seq, "actor", actor(a));
      w.notes.add(note);
      w.noteIds.put(id, o("canon", canon, "note", note));
      return o("id", id, "status", "applied", "note", note);
    } catch (Rej rejected) {
      return o("id", id, "status", "rejected", "error", rejected.getMessage());
    }
  }

  /** Body {workspace_id, content_type, base64}: a JPEG or PNG of at most 256 KiB, for a catalog editor. */
  private JSONObject upload(W w, JSONObject a, JSONObject b) {
    if (!can(rights(w, a), "inventory", true) && !can(rights(w, a), "services", true)) throw fail(403, "forbidden");
    byte[] bytes = Base64.getDecoder().decode(b.optString("base64"));
    boolean jpeg = bytes.length >= 3 && (bytes[0] & 255) == 0xff && (bytes[1] & 255) == 0xd8 && (bytes[2] & 255) == 0xff;
    boolean png = bytes.length >= 8 && (bytes[0] & 255) == 0x89 && bytes[1] == 'P';
    if (bytes.length > 262_144 || !(jpeg && "image/jpeg".equals(b.optString("content_type")) || png && "image/png".equals(b.optString("content_type"))))
      throw fail(400, "invalid_media");
    String id = "media-" + UUID.randomUUID();
    media.put(id, new Object[]{w.id, bytes});
    return o("media_id", id, "content_type", b.optString("content_type"), "bytes", bytes.length);
  }

  private JSONObject rights(W w, JSONObject a) { return w.members.get(a.optString("id")).optJSONObject("permissions"); }

  static boolean can(JSONObject rights, String section, boolean write) {
    String access = rights.optString(section, "none");
    return "edit".equals(access) || !write && "view".equals(access);
  }

  static String section(String type) {
    switch (type) {
      case "product": case "category": case "field": return "inventory";
      case "order": return "orders";
      case "booking": return "bookings";
      case "service": return "services";
      case "delivery": return "delivery";
      default: return "settings";
    }
  }

  /** Activity needs activity view plus its section's view; member, workspace and media events are the owner's. */
  private static boolean visible(JSONObject event, JSONObject rights, boolean owner) {
    if (event == null || !can(rights, "activity", false)) return false;
    String type = event.optString("entity_type");
    return Arrays.asList("member", "workspace", "media").contains(type) ? owner : can(rights, section(type), false);
  }

  private static JSONObject activityEvent(W w, String id) { return w.activity.stream().filter(e -> e.optString("id").equals(id)).findFirst().orElse(null); }

  /** Money is hidden, at every level, from members without price view. */
  private static JSONObject view(JSONObject rights, JSONObject value) { return can(rights, "prices", false) ? value : (JSONObject) strip(value); }

  private static Object strip(Object value) {
    if (value instanceof JSONArray) {
      JSONArray out = new JSONArray();
      for (int i = 0; i < ((JSONArray) value).length(); i++) out.put(strip(((JSONArray) value).opt(i)));
      return out;
    }
    if (!(value instanceof JSONObject)) return value;
    JSONObject out = new JSONObject();
    for (String key : ((JSONObject) value).keySet()) if (!MONEY.contains(key)) put(out, key, strip(((JSONObject) value).opt(key)));
    return out;
  }

  private JSONObject record(W w, JSONObject a, String id) {
    JSONObject current = w.records.get(id), rights = rights(w, a);
    return current == null || !can(rights, section(current.optString("type")), false) ? null : view(rights, current);
  }

  private static JSONObject settings(W w) { return w.records.containsKey("settings") ? w.records.get("settings").optJSONObject("data") : w.settings; }

  static String name(W w) { return w.records.containsKey("settings") ? settings(w).optString("name") : w.name; }

  private static boolean cart(JSONObject data) { return data != null && (data.optJSONArray("lines") != null || data.has("order_state")); }

  private void productLimit(W w) {
    long active = w.records.values().stream().filter(r -> "product".equals(r.optString("type")) && !r.optBoolean("archived")).count();
    if (active >= backend.entitlement(w.owner, w.id).optJSONObject("limits").optLong("products_per_store"))
      throw fail(403, "subscription_product_limit");
  }

  private static JSONObject actor(JSONObject a) {
    return o("id", a.optString("id"), "name", a.optString("name").isEmpty() ? a.optString("email") : a.optString("name"));
  }

  private static String zone(String zone) {
    try { return ZoneId.of(zone).getId(); } catch (RuntimeException error) { throw new Rej("invalid_time_zone"); }
  }

  private static boolean instant(String time) {
    try { return Instant.parse(time) != null; } catch (RuntimeException error) { return false; }
  }

  private static String kind(JSONObject p) {
    String kind = p.has("price_kind") ? p.optString("price_kind") : "standard";
    need("standard".equals(kind) || "discounted".equals(kind), "invalid_price_kind");
    return kind;
  }

  private static String amountKey(String kind) { return ("discounted".equals(kind) ? "discount_" : "") + "amount_minor"; }

  private static String currencyKey(String kind) { return ("discounted".equals(kind) ? "discount_" : "") + "currency"; }

  private static JSONObject pair(JSONObject data, String kind) {
    return o("amount_minor", data.opt(amountKey(kind)), "currency", data.opt(currencyKey(kind)));
  }

  /** Both null, or a whole amount in 0..MAX with a three-letter currency. */
  private static void money(JSONObject pair) {
    boolean none = pair.isNull("amount_minor");
    need(none == pair.isNull("currency") && (none || pair.optString("currency").matches("[A-Z]{3}")
        && integer(pair.opt("amount_minor"), 0, MAX) >= 0), "invalid_price");
  }

  private static void only(JSONObject p, String... keys) {
    for (String key : p.keySet()) need(Arrays.asList(keys).contains(key), "unexpected_property");
  }

  private static long integer(Object value, long min, long max) {
    try {
      long exact = new BigDecimal(value.toString()).longValueExact();
      need(value instanceof Number && exact >= min && exact <= max, "invalid_number");
      return exact;
    } catch (ArithmeticException | NullPointerException | NumberFormatException error) {
      throw new Rej("invalid_number");
    }
  }

  private static long stock(long current, long movement) {
    need(current + movement >= 0 && current + movement <= MAX, "stock_out_of_range");
    return current + movement;
  }

  private static void need(boolean ok, String code) { if (!ok) throw new Rej(code); }

  /** Sorted keys at every level, so equal content compares equal whatever the key order. */
  static String canonical(Object value) {
    StringJoiner out = new StringJoiner(",", value instanceof JSONObject ? "{" : "[", value instanceof JSONObject ? "}" : "]");
    if (value instanceof JSONObject)
      for (String key : new TreeSet<>(((JSONObject) value).keySet())) out.add(JSONObject.quote(key) + ":" + canonical(((JSONObject) value).opt(key)));
    else if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) out.add(canonical(((JSONArray) value).opt(i)));
    else return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    return out.toString();
  }
}
