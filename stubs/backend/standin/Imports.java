// Stand-in for the app's backend server: the local-store copy (/v1/imports/...); in-memory, for tests and the start
// command; not part of the app.
package standin;

import static standin.Backend.fail;
import static standin.Backend.now;
import static standin.Backend.o;
import static standin.Backend.put;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One import per import_id: start stages a destination store id, chunk and media take the frozen
 * snapshot's pieces (checked against its manifest), commit creates the store owned by the
 * importing account, and history pages serve the copied rows with their provenance.
 */
final class Imports {
  private Imports() {}

  /** A staged import: its start body, the received chunks and photos, then its store and receipt. */
  private static final class Staged {
    final String owner;
    final JSONObject start;
    final Workspaces.W w;
    final byte[][] chunks;
    /** source_id -> {media_id, bytes}. */
    final Map<String, Object[]> media = new HashMap<>();
    /** kind -> copied rows, once committed. */
    final Map<String, JSONArray> tables = new LinkedHashMap<>();
    JSONObject receipt;

    Staged(String owner, JSONObject start) {
      this.owner = owner;
      this.start = start;
      w = new Workspaces.W(owner, start.optString("import_id"), canonical(start));
      chunks = new byte[start.optJSONObject("manifest").optJSONArray("chunks").length()][];
    }
  }

  /** Per running stand-in: import id -> staged import. */
  private static final Map<Backend, Map<String, Staged>> STAGED = new WeakHashMap<>();

  /** Answers method and path for the signed-in account a, or null when the path isn't one of these. */
  static Object route(Backend backend, JSONObject a, String method, String path, Map<String, String> q, JSONObject b) {
    Map<String, Staged> imports = STAGED.computeIfAbsent(backend, key -> new HashMap<>());
    switch (method + " " + path) {
      case "POST /v1/imports/start": return start(imports, a, b);
      case "GET /v1/imports/status": return status(staged(imports, a, q.get("import_id")));
      case "POST /v1/imports/chunk": return chunk(writable(backend, staged(imports, a, b.optString("import_id"))), b);
      case "POST /v1/imports/media": return media(writable(backend, staged(imports, a, b.optString("import_id"))), b);
      case "POST /v1/imports/commit": return commit(backend, writable(backend, staged(imports, a, b.optString("import_id"))), a);
      case "GET /v1/imports/history": return history(backend, imports, a, q);
      default: return null;
    }
  }

  /** Body: the journal's start {import_id, format, name, source, manifest}; a repeat answers the same import. */
  private static JSONObject start(Map<String, Staged> imports, JSONObject a, JSONObject b) {
    String id = b.optString("import_id");
    Staged prior = imports.get(id);
    if (prior != null) {
      if (!prior.owner.equals(a.optString("id")) || !prior.w.setup.equals(canonical(b))) throw fail(409, "import_id_reused");
      return status(prior);
    }
    JSONObject source = b.optJSONObject("source"), manifest = b.optJSONObject("manifest");
    JSONArray chunks = manifest == null ? null : manifest.optJSONArray("chunks"), media = manifest == null ? null : manifest.optJSONArray("media");
    String name = b.optString("name").trim();
    if (!id.matches(Workspaces.UUID_RE) || !"iw-local-store-v1".equals(b.optString("format")) || name.isEmpty() || name.length() > 120
        || source == null || source.optString("store_id").isEmpty() || source.optString("snapshot_id").isEmpty()
        || chunks == null || chunks.length() > 256 || media == null || media.length() > 2000) throw fail(400, "invalid_import");
    for (int i = 0; i < chunks.length(); i++)
      if (chunks.optJSONObject(i) == null || chunks.optJSONObject(i).optLong("index", -1) != i) throw fail(400, "invalid_import");
    Staged staged = new Staged(a.optString("id"), b);
    imports.put(id, staged);
    return status(staged);
  }

  private static Staged staged(Map<String, Staged> imports, JSONObject a, String id) {
    Staged staged = imports.get(id);
    if (staged == null || !staged.owner.equals(a.optString("id"))) throw fail(404, "import_not_found");
    return staged;
  }

  /** Writing the copied store's pieces needs the owner's write access, as any store write does. */
  private static Staged writable(Backend backend, Staged staged) {
    if (!backend.entitlement(staged.owner, null).optBoolean("write_allowed")) throw fail(403, "subscription_read_only");
    return staged;
  }

  private static JSONObject status(Staged staged) {
    return o("import_id", staged.start.optString("import_id"), "workspace_id", staged.w.id,
        "state", staged.receipt == null ? "staging" : "committed", "receipt", staged.receipt);
  }

  /** Body {import_id, index, body_base64}: one frozen chunk, its bytes matching the manifest's sha256. */
  private static JSONObject chunk(Staged staged, JSONObject b) {
    if (staged.receipt != null) throw fail(409, "import_committed");
    int index = b.optInt("index", -1);
    if (index < 0 || index >= staged.chunks.length) throw fail(400, "invalid_chunk");
    JSONObject entry = staged.start.optJSONObject("manifest").optJSONArray("chunks").optJSONObject(index);
    byte[] bytes = Base64.getDecoder().decode(b.optString("body_base64"));
    if (bytes.length > 65536 || !hash(bytes).equals(entry.optString("sha256"))) throw fail(400, "chunk_hash_mismatch");
    JSONObject body = Backend.parse(new String(bytes, StandardCharsets.UTF_8));
    if (!entry.optString("kind").equals(body.optString("kind")) || body.optJSONArray("rows") == null
        || body.optJSONArray("rows").length() != entry.optInt("rows", -1)) throw fail(400, "invalid_chunk");
    staged.chunks[index] = bytes;
    return o("import_id", staged.start.optString("import_id"), "index", index, "state", "received");
  }

  /** Body {import_id, source_id, content_type, base64}: one photo of the manifest; a resend keeps its media id. */
  private static JSONObject media(Staged staged, JSONObject b) {
    if (staged.receipt != null) throw fail(409, "import_committed");
    JSONArray manifest = staged.start.optJSONObject("manifest").optJSONArray("media");
    JSONObject entry = null;
    for (int i = 0; i < manifest.length(); i++)
      if (b.optString("source_id").equals(manifest.optJSONObject(i).optString("source_id"))) entry = manifest.optJSONObject(i);
    byte[] bytes = Base64.getDecoder().decode(b.optString("base64"));
    if (entry == null || bytes.length != entry.optLong("bytes") || !hash(bytes).equals(entry.optString("sha256"))
        || !entry.optString("content_type").equals(b.optString("content_type"))) throw fail(400, "invalid_media");
    Object[] prior = staged.media.get(entry.optString("source_id"));
    String mediaId = prior == null ? "media-" + UUID.randomUUID() : (String) prior[0];
    staged.media.put(entry.optString("source_id"), new Object[]{mediaId, bytes});
    return o("import_id", staged.start.optString("import_id"), "source_id", entry.optString("source_id"), "media_id", mediaId, "state", "received");
  }

  /**
   * Body {import_id}: with every chunk and photo received, creates the store owned by the importer:
   * its records (photo refs as media ids; deleted fields as tombstones), name, settings and photos.
   */
  private static JSONObject commit(Backend backend, Staged staged, JSONObject a) {
    if (staged.receipt != null) return status(staged);
    JSONArray manifestMedia = staged.start.optJSONObject("manifest").optJSONArray("media");
    if (Arrays.asList(staged.chunks).contains(null) || staged.media.size() != manifestMedia.length()) throw fail(409, "import_incomplete");
    long owned = backend.stores.all.values().stream().filter(w -> w.owner.equals(staged.owner) && w.deletedAt == 0).count();
    if (owned >= backend.entitlement(staged.owner, null).optJSONObject("limits").optLong("stores")) throw fail(403, "subscription_store_limit");
    JSONObject received = new JSONObject(), counts = new JSONObject();
    Workspaces.W w = staged.w;
    // A commit that failed on bad data is built afresh when retried.
    staged.tables.clear();
    w.products.clear();
    for (Map.Entry<String, Object[]> photo : staged.media.entrySet()) put(received, photo.getKey(), photo.getValue()[0]);
    for (byte[] bytes : staged.chunks) {
      JSONObject body = Backend.parse(new String(bytes, StandardCharsets.UTF_8));
      JSONArray rows = staged.tables.computeIfAbsent(body.optString("kind"), kind -> new JSONArray()), more = body.optJSONArray("rows");
      for (int i = 0; i < more.length(); i++) rows.put(more.opt(i));
    }
    for (Map.Entry<String, JSONArray> table : staged.tables.entrySet()) put(counts, table.getKey(), table.getValue().length());
    put(counts, "media", manifestMedia.length());
    JSONObject settings = new JSONObject();
    JSONArray meta = staged.tables.getOrDefault("meta", new JSONArray()), records = staged.tables.getOrDefault("records", new JSONArray());
    for (int i = 0; i < meta.length(); i++)
      if ("settings".equals(meta.optJSONObject(i).optString("k"))) settings = Backend.parse(meta.optJSONObject(i).optString("v"));
    String zone = settings.optString("time_zone");
    put(settings, "time_zone", ZoneId.of(zone.isEmpty() ? "Asia/Manila" : zone).getId());
    w.settings = (JSONObject) project(settings, received);
    w.name = staged.start.optString("name");
    long stock = 0;
    for (int i = 0; i < records.length(); i++) {
      JSONObject row = records.optJSONObject(i), data = Backend.parse(row.optString("data"));
      String id = row.optString("id"), type = row.optString("type");
      if ("field".equals(type) && data.optBoolean("deleted")) { w.deletedFields.add(id); continue; }
      w.records.put(id, o("id", id, "type", type, "revision", row.optLong("revision"), "archived", row.optLong("archived") != 0,
          "data", project(data, received)));
      if ("product".equals(type)) {
        w.products.add(id);
        stock += data.optLong("stock_milli");
      }
    }
    if (!w.products.isEmpty()) w.orderRevision = 1;
    JSONObject rights = new JSONObject();
    for (String section : Workspaces.SECTIONS) put(rights, section, "edit");
    w.members.put(staged.owner, o("role", "owner", "status", "active", "permissions", rights));
    for (Object[] photo : staged.media.values()) backend.stores.media.put((String) photo[0], new Object[]{w.id, photo[1]});
    staged.receipt = o("snapshot_id", staged.start.optJSONObject("source").optString("snapshot_id"),
        "manifest_hash", hash(canonical(staged.start.optJSONObject("manifest")).getBytes(StandardCharsets.UTF_8)),
        "imported_by", o("id", a.optString("id"), "name", a.optString("name").isEmpty() ? a.optString("email") : a.optString("name")),
        "imported_at", now(), "counts", counts, "stock_totals_milli", stock);
    w.imported = o("import_id", staged.start.optString("import_id"), "source_id",
        staged.start.optJSONObject("source").optString("store_id"), "receipt", staged.receipt);
    backend.stores.all.put(w.id, w);
    return status(staged);
  }

  /**
   * GET ?workspace_id&kind&after&limit: the copied rows of one kind past the after cursor. Staff see
   * the kinds their rights allow, as the app reads them; the rest is the owner's.
   */
  private static JSONObject history(Backend backend, Map<String, Staged> imports, JSONObject a, Map<String, String> q) {
    Workspaces.W w = backend.stores.ws(a, q.get("workspace_id"));
    Staged staged = w.imported == null ? null : imports.get(w.imported.optString("import_id"));
    String kind = q.getOrDefault("kind", "");
    if (staged == null || !staged.tables.containsKey(kind)) throw fail(404, "import_not_found");
    JSONObject rights = w.members.get(a.optString("id")).optJSONObject("permissions");
    boolean allowed = w.owner.equals(a.optString("id"))
        || Arrays.asList("sales", "losses").contains(kind) && Workspaces.can(rights, "inventory", false)
        || Arrays.asList("audit", "activity_notes", "activity_links").contains(kind) && Workspaces.can(rights, "activity", false)
        || Arrays.asList("checkouts", "checkout_lines").contains(kind) && Workspaces.can(rights, "orders", false)
            && Workspaces.can(rights, "inventory", false) && Workspaces.can(rights, "prices", false);
    if (!allowed) throw fail(403, "forbidden");
    long after = Long.parseLong(q.getOrDefault("after", "0")), limit = Math.max(1, Math.min(100, Long.parseLong(q.getOrDefault("limit", "100"))));
    JSONArray all = staged.tables.get(kind), rows = new JSONArray();
    Long next = null;
    for (int i = 0; i < all.length(); i++) {
      JSONObject row = all.optJSONObject(i);
      if (row.optLong("_rowid") <= after) continue;
      if (rows.length() == limit) {
        next = rows.optJSONObject(rows.length() - 1).optLong("source_rowid");
        break;
      }
      rows.put(o("source_rowid", row.optLong("_rowid"), "source", row));
    }
    JSONObject receipt = staged.receipt;
    return o("workspace_id", w.id, "import_id", w.imported.optString("import_id"), "kind", kind, "rows", rows,
        "next_after", next, "total_rows", all.length(), "provenance", o("kind", "local_test_import",
            "source_id", w.imported.optString("source_id"), "snapshot_id", receipt.optString("snapshot_id"),
            "imported_at", receipt.optLong("imported_at"), "imported_by", receipt.optJSONObject("imported_by")));
  }

  /** Every "photo_local" key, at any depth, becomes "media_id" with the photo's received media id. */
  private static Object project(Object value, JSONObject received) {
    if (value instanceof JSONObject) {
      JSONObject result = new JSONObject();
      for (String key : ((JSONObject) value).keySet()) {
        Object child = ((JSONObject) value).opt(key);
        if ("photo_local".equals(key)) put(result, "media_id", received.optString(String.valueOf(child)));
        else put(result, key, project(child, received));
      }
      return result;
    }
    if (value instanceof JSONArray) {
      JSONArray result = new JSONArray();
      for (int i = 0; i < ((JSONArray) value).length(); i++) result.put(project(((JSONArray) value).opt(i), received));
      return result;
    }
    return value;
  }

  /** The app's canonical JSON: sorted keys, whole numbers, and only quotes, backslashes and controls escaped. */
  static String canonical(Object value) {
    if (value == null || value == JSONObject.NULL) return "null";
    StringJoiner out = new StringJoiner(",", value instanceof JSONObject ? "{" : "[", value instanceof JSONObject ? "}" : "]");
    if (value instanceof JSONObject)
      for (String key : new TreeSet<>(((JSONObject) value).keySet())) out.add(quote(key) + ":" + canonical(((JSONObject) value).opt(key)));
    else if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) out.add(canonical(((JSONArray) value).opt(i)));
    else if (value instanceof Number) return new BigDecimal(value.toString()).toBigIntegerExact().toString();
    else return value instanceof String ? quote((String) value) : String.valueOf(value);
    return out.toString();
  }

  private static String quote(String text) {
    StringBuilder out = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      switch (c) {
        case '"': out.append("\\\""); break;
        case '\\': out.append("\\\\"); break;
        case '\b': out.append("\\b"); break;
        case '\f': out.append("\\f"); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        default: out.append(c < 0x20 ? String.format(Locale.ROOT, "\\u%04x", (int) c) : String.valueOf(c));
      }
    }
    return out.append('"').toString();
  }

  private static String hash(byte[] bytes) {
    try {
      return Backend.base64(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }
}
