/*
 * Builds a frozen export of an owner's local store. The constructor copies the store's rows,
 * gathers the photos those rows reference, and fingerprints the rows and photo list. It then
 * filters and reshapes the meta table and packs every table into canonical JSON chunks of bounded
 * size, which a manifest describes. Canonical serialization and SHA-256 hashing produce both the
 * fingerprint and each chunk digest, so identical data always yields identical bytes. Callers use
 * freeze, which builds the snapshot twice under a lock on the source and accepts it only if both
 * fingerprints match.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImportSnapshot {
    /**
     * Table kinds in the fixed order used for counting and chunking; COLUMNS holds each kind's
     * column names at the same index.
     */
    public static final String[] KINDS = {"meta", "records", "outbox", "audit", "sales", "losses",
            "checkouts", "checkout_lines", "deleted_fields", "activity_links", "activity_notes", "order_checkouts"};
    public static final String[][] COLUMNS = {{"k", "v"}, {"id", "type", "revision", "archived", "data"},
            {"id", "entity_id", "entity_type", "operation", "actor", "before_data", "after_data", "status",
                    "error", "remote", "attachment", "created"}, {"id", "body", "local"},
            {"id", "product_id", "sale_id", "day", "sequence", "body", "status"}, {"id", "product_id", "loss_id", "day", "sequence", "body", "status"},
            {"id", "body", "review", "status", "error", "receipt"}, {"checkout_id", "operation_id", "position"},
            {"id", "body", "original_type", "status", "operation_id"}, {"operation_id", "activity_id"},
            {"id", "activity_id", "operation_id", "target_type", "text", "actor", "client_time", "server_time",
                    "sequence", "status", "error", "request"}, {"order_id", "checkout_id"}};
    /**
     * Source rows after meta filtering and slicing; every other table is copied unchanged.
     */
    public final JSONObject tables;
    /**
     * Row count per kind, plus "media" for the number of distinct photos.
     */
    public final JSONObject counts;
    /**
     * Lists each chunk (index, kind, sha256, row count) and each photo (ref, content type, size,
     * sha256).
     */
    public final JSONObject manifest;
    public final String fingerprint;
    public final String name;
    /**
     * Chunk bytes in manifest order; a chunk's manifest "index" is its position here.
     */
    public final List<byte[]> chunks = new ArrayList<>();
    /**
     * Photo bytes keyed by reference in sorted order, because the references come from a TreeSet.
     */
    public final Map<String, byte[]> photos = new LinkedHashMap<>();
    private ImportSnapshot(Context c, Store source) throws Exception {
        // Only an owner's local store may be copied; any other source is rejected before anything
        // is read.
        if (!source.local || !LocalStores.OWNER.equals(source.accountId) || !"owner".equals(source.meta("role", "owner"))) throw new IllegalArgumentException("Choose an owner local store to copy.");
        JSONObject rows = source.localCopyRows();
        // Work happens on a copy so that reshaping meta leaves rows untouched, because rows feeds
        // the fingerprint.
        tables = Json.copy(rows);
        name = source.name();
        Set<String> paths = new TreeSet<>(); findPhotos(rows, paths);
        JSONArray media = new JSONArray(); long mediaBytes = 0;
        for (String ref : paths) {
            File file = photoFile(c, source, ref);
            if (!file.isFile()) throw new java.io.IOException("A referenced local photo is missing. The original store is retained; review its photo before copying: " + ref);
            // Each photo is read into memory so that its bytes, type and hash all describe the
            // same read.
            byte[] bytes = Api.read(new FileInputStream(file), 256 * 1024);
            String type = imageType(bytes); photos.put(ref, bytes); mediaBytes += bytes.length;
            // Limits are checked after each photo, so an oversized store fails before reading the
            // remaining files.
            if (photos.size() > 2000 || mediaBytes > 64L * 1024 * 1024) throw new java.io.IOException("This local store exceeds the private copy photo limit.");
            media.put(Json.make("source_id", ref, "content_type", type, "bytes", bytes.length, "sha256", hash(bytes)));
        }
        // The fingerprint covers the source rows before meta reshaping, plus photo hashes, so a
        // change to a row or to a photo's bytes changes it.
        fingerprint = hash(utf8(canonical(rows) + canonical(media)));
        JSONArray meta = new JSONArray();
        JSONArray sourceMeta = tables.optJSONArray("meta");
        for (int i = 0; i < sourceMeta.length(); i++) {
            JSONObject row = Json.at(sourceMeta, i);
            String key = row.optString("k");
            // The creation order is the only meta key that may be reshaped; orders of 256 entries
            // or fewer fall through and are kept as they are.
            if ("product_creation_order_v1".equals(key)) {
                JSONArray order = ProductOrder.read(row.optString("v"));
                if (order.length() > 256) {
                    // Long creation orders are stored as numbered slices of 256 entries.
                    for (int offset = 0, part = 0; offset < order.length(); offset += 256, part++) {
                        JSONArray slice = new JSONArray();
                        for (int item = offset; item < Math.min(offset + 256, order.length()); item++) slice.put(order.optString(item));
                        // For example, 600 entries become k:0 and k:1 with 256 each and k:2 with
                        // 88.
                        meta.put(Json.make("k", key + ":" + part, "v", slice.toString()));
                    }
                    continue;
                }
            }
            else {
                // Each meta key is kept, dropped as device-specific, or blocks the copy; unknown
                // keys never pass silently.
                if (safeMeta(key)) { meta.put(row); continue; }
                if (operationalMeta(key)) continue;
                throw new java.io.IOException("An unsupported local setting needs review before copying: " + key);
            }
            meta.put(row);
        }
        Json.put(tables, "meta", meta);
        counts = new JSONObject(); JSONArray itemList = new JSONArray(); long bytes = 0; int history = 0;
        for (String kind : KINDS) {
            JSONArray rs = tables.optJSONArray(kind); Json.put(counts, kind, rs.length());
            if ("records".equals(kind) && rs.length() > 5000) throw new java.io.IOException("This local store exceeds the private copy record limit.");
            // History counts every kind except records and meta.
            if (!"records".equals(kind) && !"meta".equals(kind)) history += rs.length();
            // Pack rows into chunks whose canonical form stays within 64 KiB.
            JSONArray current = new JSONArray();
            for (int index = 0; index < rs.length(); index++) {
                JSONObject row = Json.at(rs, index);
                // Each row is tried on a copy so that a row which would overflow does not alter
                // the chunk already being built.
                JSONArray trial = copyArray(current); trial.put(row);
                // Size is measured on the exact bytes that will be stored, including the kind
                // wrapper. For example, with rows of about 30 KiB, two rows fit (about 60 KiB).
                // The third would reach about 90 KiB, so the first two are flushed and the third
                // starts a new chunk.
                if (chunk(kind, trial).length > 64 * 1024) {
                    // An empty chunk that still overflows means this single row is too large on
                    // its own.
                    if (current.length() == 0) throw new java.io.IOException("One source history entry exceeds the supported copy size. Nothing was removed.");
                    bytes += addChunk(kind, current, itemList); current = new JSONArray(); current.put(row);
                    // After a flush, the row is checked alone, because it may overflow even though
                    // earlier rows fit.
                    if (chunk(kind, current).length > 64 * 1024) throw new java.io.IOException("One source history entry exceeds the supported copy size. Nothing was removed.");
                }
                else current = trial;
            }
            // An empty table still gets one zero-row chunk, so every kind appears in the manifest.
            if (current.length() > 0 || rs.length() == 0) bytes += addChunk(kind, current, itemList);
        }
        // Totals are checked after every table is packed, so no chunk count or byte size is
        // partial.
        if (history > 20000 || bytes > 16L * 1024 * 1024 || chunks.size() > 256) throw new java.io.IOException("This local store exceeds the private copy history limit. Nothing was removed.");
        Json.put(counts, "media", photos.size());
        manifest = Json.make("chunks", itemList, "media", media);
    }

    /**
     * Appends the chunk and its manifest entry together, so the entry's index is the chunk's
     * position in chunks. Returns the chunk's byte length for the running total.
     */
    private long addChunk(String kind, JSONArray rows, JSONArray itemList) {
        byte[] bytes = chunk(kind, rows); itemList.put(Json.make("index", chunks.size(), "kind", kind,
                "sha256", hash(bytes), "rows", rows.length())); chunks.add(bytes); return bytes.length;
    }
    public static byte[] utf8(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    /**
     * Deep-copies by reparsing the serialized text, so later puts on the copy never touch the
     * original.
     */
    public static JSONArray copyArray(JSONArray value) { try { return new JSONArray(value.toString()); } catch (org.json.JSONException error) { throw new IllegalArgumentException(error); } }
    private static byte[] chunk(String kind, JSONArray rows) { return utf8(canonical(Json.make("kind", kind, "rows", rows))); }
    public static String canonical(Object value) {
        if (value == null || value == JSONObject.NULL) return "null";
        // Object keys are sorted and no whitespace is emitted, so equal content always yields the
        // same string regardless of insertion order.
        if (value instanceof JSONObject) { JSONObject o=(JSONObject)value; List<String> keys=new ArrayList<>(); for (Iterator<String> it=o.keys(); it.hasNext();) keys.add(it.next()); Collections.sort(keys); StringJoiner j=new StringJoiner(",", "{", "}"); for (String k:keys) j.add(quote(k)+":"+canonical(o.opt(k))); return j.toString(); }
        if (value instanceof JSONArray) { JSONArray a=(JSONArray)value; StringJoiner j=new StringJoiner(",", "[", "]"); for(int i=0;i<a.length();i++) j.add(canonical(a.opt(i))); return j.toString(); }
        if (value instanceof String) return quote((String)value);
        if (value instanceof Boolean) return value.toString();
        // Only integers within ±(2^53−1) are allowed. For example, 2.0 becomes "2", while 1.5 or
        // 2^53 throws. Values therefore stay exact in any reader that uses double-precision
        // numbers.
        if (value instanceof Number) { BigDecimal n=new BigDecimal(value.toString()); try { long integral=n.longValueExact(); if (Math.abs(integral)>9007199254740991L) throw new ArithmeticException(); return Long.toString(integral); } catch(ArithmeticException bad){ throw new IllegalArgumentException("Copy data requires safe integer values."); } }
        throw new IllegalArgumentException("Unsupported copy value.");
    }
    private static String quote(String text) { StringBuilder out=new StringBuilder("\""); for(int i=0;i<text.length();i++){char c=text.charAt(i); String r; switch(c){case '"':r="\\\"";break;case '\\':r="\\\\";break;case '\b':r="\\b";break;case '\f':r="\\f";break;case '\n':r="\\n";break;case '\r':r="\\r";break;case '\t':r="\\t";break;default:if(c<0x20)r=String.format(Locale.ROOT,"\\u%04x",(int)c);else{out.append(c);continue;} } out.append(r);} return out.append('"').toString(); }
    /**
     * Collects non-empty string values under the photo_local or attachment keys at any depth.
     */
    private static void findPhotos(Object node, Set<String> paths) {
        if (node instanceof JSONObject) for (Iterator<String> it=((JSONObject)node).keys(); it.hasNext();) { String key=it.next(); Object child=((JSONObject)node).opt(key); if (("photo_local".equals(key)||"attachment".equals(key)) && child instanceof String && !((String)child).isEmpty()) paths.add((String)child); findPhotos(child, paths); }
        else if (node instanceof JSONArray) for (int i=0;i<((JSONArray)node).length();i++) findPhotos(((JSONArray)node).opt(i), paths);
        else if (node instanceof String) try { String text=(String)node; if(text.startsWith("{")) findPhotos(new JSONObject(text), paths); else if(text.startsWith("[")) findPhotos(new JSONArray(text), paths); } catch(org.json.JSONException ignored) {}
    }
    public static File photoFile(Context context, Store source, String ref) throws java.io.IOException {
        String ownerScope = "photos-"+source.scope+"/";
        String legacyScope = "photos-"+Rules.hash(source.accountId+source.workspaceId)+"/";
        // The reference must begin with this store's current or hashed account-and-workspace
        // prefix. It must have exactly one plain file name after it, with no further slash, "..",
        // or backslash. For example, "photos-abc/img_1.jpg" passes when scope is "abc".
        if (!(ref.startsWith(ownerScope) || ref.startsWith(legacyScope)) || !ref.substring(ref.indexOf('/') + 1).matches("[A-Za-z0-9_.-]+") || ref.contains("..") || ref.contains("\\")) throw new java.io.IOException("Photo reference is outside the selected local store.");
        File root=context.getFilesDir().getCanonicalFile(); File file=new File(root,ref).getCanonicalFile();
        // Checked again after canonical resolution: the file must still lie inside the files
        // directory, exactly one folder below it.
        if (!file.getPath().startsWith(root.getPath()+File.separator) || !file.getParentFile().getParentFile().equals(root)) throw new java.io.IOException("Unsafe source photo reference.");
        return file;
    }
    /**
     * Base64url without padding, so a SHA-256 digest becomes 43 characters that are safe in names
     * and JSON.
     */
    public static String hash(byte[] bytes) { try { return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (Exception error) { throw new IllegalStateException(error); } }
    /**
     * Detects the type from the JPEG start marker or the 8-byte PNG signature; any other content
     * stops the copy.
     */
    public static String imageType(byte[] bytes) throws java.io.IOException { if (bytes.length>=3 && (bytes[0]&255)==0xff && (bytes[1]&255)==0xd8 && (bytes[2]&255)==0xff) return "image/jpeg"; if (bytes.length>=8 && (bytes[0]&255)==0x89 && bytes[1]=='P' && bytes[2]=='N' && bytes[3]=='G' && bytes[4]==13 && bytes[5]==10 && bytes[6]==26 && bytes[7]==10) return "image/png"; throw new java.io.IOException("A source photo is not a supported JPEG or PNG."); }
    /**
     * Prefixed invoice and discount keys are accepted only with 1–120 characters drawn from
     * letters, digits, underscore, colon and hyphen.
     */
    public static boolean safeMeta(String key) { return java.util.Arrays.asList("name", "settings", "actor_name", "members", "last_sales_checkout", "product_creation_order_v1").contains(key) || key.matches("(?:invoice_business|discount):[A-Za-z0-9_:-]{1,120}"); }
    /**
     * Keys that describe this device's sync state, permissions or store list, which the copy drops
     * instead of carrying over.
     */
    private static boolean operationalMeta(String key) { return java.util.Arrays.asList("role","permissions","blocked","last_sync","local_stores","local_active_store",
            "product_personal_order_v1","product_order_revision_v1","product_server_order_v1").contains(key)
            || key.startsWith("sales_") || key.startsWith("losses_") || key.startsWith("order_remote:") || key.startsWith("notes:"); }
    /**
     * Builds a complete snapshot, including reading photos, and returns only its fingerprint.
     */
    public static String fingerprint(Context context, Store source) throws Exception { return new ImportSnapshot(context, source).fingerprint; }
    public static ImportSnapshot freeze(Context context, Store source) throws Exception {
        synchronized (source) {
            ImportSnapshot first = new ImportSnapshot(context, source);
            // A second full build re-reads rows and photo files; a differing fingerprint means the
            // source changed in between. The lock only excludes other code that synchronizes on
            // the same Store object.
            if (!first.fingerprint.equals(new ImportSnapshot(context, source).fingerprint))
                throw new java.io.IOException("Source changed while preparing the copy. Review it and prepare again.");
            return first;
        }
    }
}
