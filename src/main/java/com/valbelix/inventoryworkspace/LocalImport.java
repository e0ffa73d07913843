/*
 * Copies a local store into a server workspace in resumable stages, and only records the copy as
 * done after the server copy has been checked against the frozen snapshot. prepare either reuses
 * the journal already kept for the same origin, account and source, or freezes a new snapshot.
 * copy then starts the import, or reads its status on resume, uploads chunks and photos and asks
 * for a commit. It then checks the receipt, synced records, settings, history, photo hashes and
 * owner membership before mapping the source scope to the destination. The journal's state object
 * carries progress between these steps and is saved after each stage.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalImport {
    private LocalImport() { }

    /**
     * Looks up an existing journal by origin, account and source workspace id first, so calling
     * prepare again resumes the same frozen snapshot instead of freezing the changed source.
     */
    public static ImportJournal prepare(Context context, JSONObject session, Store source) throws Exception {
        requireSession(session);
        ImportJournal existing = ImportJournal.existing(
            context,
            session.optString("origin"),
            session.optString("account_id"),
            source.workspaceId
        );
        if (existing != null) return existing;
        return ImportJournal.create(
            context,
            session,
            source,
            ImportSnapshot.freeze(context, source)
        );
    }

    /**
     * Expects a journal from prepare for this same session and source. It returns workspace_id,
     * bootstrap, receipt and source_changed. Every failed check throws IOException with the
     * journal left at its last saved state, so a later call picks up from there.
     */
    public static JSONObject copy(
        Context context,
        JSONObject session,
        Store source,
        ImportJournal journal
    ) throws Exception {
        requireSession(session);
        // The session's origin and account, and the source id, must be those recorded when the
        // journal was made, and the source must still be local.
        if (
            !session.optString("origin").equals(journal.state.optString("origin")) ||
            !session.optString("account_id").equals(
                journal.state.optString("account_id")
            ) ||
            !source.workspaceId.equals(journal.state.optString("source_id")) ||
            !source.local
        ) {
            throw new IOException(
                "Copy account or source changed; no store was switched."
            );
        }
        journal.verify();
        Api api = new Api(
            session.optString("origin"),
            session.optString("token")
        );
        JSONObject receipt;
        // A prepared journal has not reached the server yet. The start request is sent, and the
        // returned workspace id and state are saved so that a retry takes the status branch below
        // instead of starting twice.
        if ("prepared".equals(journal.state.optString("state"))) {
            changed(context, source, journal);
            receipt = api.post("/v1/imports/start", journal.start());
            acceptState(receipt, journal);
            Json.put(
                journal.state,
                "workspace_id",
                receipt.optString("workspace_id")
            );
            Json.put(journal.state, "state", receipt.optString("state"));
            journal.save();
        } else {
            // On resume the server status is read by import id instead, and acceptState rejects a
            // status for another import or another workspace.
            receipt = api.get(
                "/v1/imports/status?import_id=" +
                    URLEncoder.encode(journal.id(), "UTF-8")
            );
            acceptState(receipt, journal);
        }
        // Unless already committed, every chunk and every photo is sent again from index 0 on each
        // run. Each chunk reply must echo this import id, the same index and "received". The -1
        // default makes a reply without an index fail.
        if (!"committed".equals(receipt.optString("state"))) {
            changed(context, source, journal);
            JSONObject manifest = journal.start().optJSONObject("manifest");
            JSONArray chunks = manifest.optJSONArray("chunks");
            JSONArray media = manifest.optJSONArray("media");
            for (int index = 0; index < chunks.length(); index += 1) {
                JSONObject uploaded = api.post(
                    "/v1/imports/chunk",
                    Json.make(
                        "import_id",
                        journal.id(),
                        "index",
                        index,
                        "body_base64",
                        Base64.getEncoder().encodeToString(
                            journal.chunk(index)
                        )
                    )
                );
                if (
                    !journal.id().equals(uploaded.optString("import_id")) ||
                    uploaded.optLong("index", -1) != index ||
                    !"received".equals(uploaded.optString("state"))
                ) {
                    throw new IOException(
                        "Copy chunk was not confirmed. Resume preserves the same snapshot."
                    );
                }
            }
            // Media ids issued so far are kept in the journal keyed by photo source_id and saved
            // after every photo, so a resume knows them and can detect a changed id.
            JSONObject receivedMedia = journal.state.optJSONObject("media_ids");
            if (receivedMedia == null) receivedMedia = new JSONObject();
            for (int index = 0; index < media.length(); index += 1) {
                JSONObject item = Json.at(media, index);
                JSONObject mediaReceipt = api.post(
                    "/v1/imports/media",
                    Json.make(
                        "import_id",
                        journal.id(),
                        "source_id",
                        item.optString("source_id"),
                        "content_type",
                        item.optString("content_type"),
                        "base64",
                        Base64.getEncoder().encodeToString(
                            journal.media(index)
                        )
                    )
                );
                if (
                    !journal.id().equals(mediaReceipt.optString("import_id")) ||
                    !item.optString("source_id").equals(
                        mediaReceipt.optString("source_id")
                    ) ||
                    mediaReceipt.optString("media_id").isEmpty() ||
                    !"received".equals(mediaReceipt.optString("state"))
                ) {
                    throw new IOException(
                        "Photo copy was not confirmed. Resume preserves the same photo."
                    );
                }
                String prior = receivedMedia.optString(
                    item.optString("source_id")
                );
                // A photo uploaded again on resume must get back the same media id it was given
                // before.
                if (
                    !prior.isEmpty() &&
                    !prior.equals(mediaReceipt.optString("media_id"))
                ) {
                    throw new IOException(
                        "Photo receipt identity changed."
                    );
                }
                Json.put(
                    receivedMedia,
                    item.optString("source_id"),
                    mediaReceipt.optString("media_id")
                );
                Json.put(journal.state, "media_ids", receivedMedia);
                journal.save();
            }
            // The last fingerprint check, the commit_requested save and the commit request all run
            // while holding the source Store's monitor, so other code that synchronizes on the
            // same Store cannot change it in between. Saving commit_requested before posting sends
            // a crashed run down the status branch next time.
            synchronized (source) {
                changed(context, source, journal);
                Json.put(journal.state, "state", "commit_requested");
                journal.save();
                receipt = api.post(
                    "/v1/imports/commit",
                    Json.make("import_id", journal.id())
                );
            }
        }
        // The receipt is checked and stored in the journal before any destination read, and
        // verifyCurrent later depends on that stored receipt.
        verifyReceipt(receipt, journal, session.optString("account_id"));
        Json.put(journal.state, "state", "committed");
        Json.put(
            journal.state,
            "receipt",
            receipt.optJSONObject("receipt")
        );
        journal.save();
        String destinationId = receipt.optString("workspace_id");
        JSONObject destination = api.get(
            "/v1/sync?workspace_id=" +
                URLEncoder.encode(destinationId, "UTF-8")
        );
        verifyCurrent(destination, journal);
        // The sync payload must name this import, which proves the destination was filled by this
        // copy.
        JSONObject evidence = destination.optJSONObject("import");
        if (
            evidence == null ||
            !journal.id().equals(evidence.optString("import_id"))
        ) {
            throw new IOException("Destination import evidence is missing.");
        }
        // The destination Store is marked owner, loaded from the sync payload and given the
        // imported history. Each kind in ImportSnapshot.KINDS is then compared in canonical form
        // with the frozen tables, and any difference throws.
        try (Store store = new Store(
            context,
            session.optString("account_id"),
            destinationId,
            false,
            session.optString("origin")
        )) {
            store.setMeta("role", "owner");
            store.snapshot(destination);
            ImportedHistory.fetch(api, context, store, evidence);
            try (ImportedHistory history = new ImportedHistory(
                context,
                store
            )) {
                JSONObject expected = journal.tables();
                for (String table : ImportSnapshot.KINDS) {
                    if (!ImportSnapshot.canonical(
                        expected.optJSONArray(table)
                    ).equals(ImportSnapshot.canonical(history.rows(table)))) {
                        throw new IOException(
                            "Destination " + table +
                                " history differs. Original source remains selected."
                        );
                    }
                }
            }
        }
        // Every manifest photo is downloaded by its saved media id and hashed, and the hash must
        // equal the manifest sha256. A manifest with photos but no saved ids fails before any
        // download.
        JSONArray media = journal.start().optJSONObject("manifest").optJSONArray(
            "media"
        );
        JSONObject received = journal.state.optJSONObject("media_ids");
        if (media.length() > 0 && received == null) {
            throw new IOException(
                "Saved photo receipts missing; destination remains unopened."
            );
        }
        for (int index = 0; index < media.length(); index += 1) {
            JSONObject item = Json.at(media, index);
            String identity = received.optString(item.optString("source_id"));
            if (
                identity.isEmpty() ||
                !ImportSnapshot.hash(api.media(identity)).equals(
                    item.optString("sha256")
                )
            ) {
                throw new IOException(
                    "Destination photo verification failed; original remains selected."
                );
            }
        }
        // The account behind the token must still be the session's account, and the bootstrap must
        // list the destination with role owner and status active.
        JSONObject bootstrap = api.get("/v1/bootstrap");
        JSONObject destinationAccount = bootstrap.optJSONObject("account");
        if (
            destinationAccount == null ||
            !session.optString("account_id").equals(
                destinationAccount.optString("id")
            )
        ) {
            throw new IOException(
                "Destination account identity changed."
            );
        }
        boolean owner = false;
        JSONArray workspaces = bootstrap.optJSONArray("workspaces");
        if (workspaces != null) {
            for (int index = 0; index < workspaces.length(); index += 1) {
                JSONObject workspace = Json.at(workspaces, index);
                if (
                    destinationId.equals(workspace.optString("id")) &&
                    "owner".equals(workspace.optString("role")) &&
                    "active".equals(workspace.optString("status"))
                ) {
                    owner = true;
                }
            }
        }
        if (!owner) throw new IOException(
            "Destination owner membership could not be verified."
        );
        // The journal is saved as verified before the directory entry that points the source scope
        // at the destination.
        Json.put(journal.state, "state", "verified");
        journal.save();
        try (StoreDirectory directory = new StoreDirectory(context)) {
            directory.put(
                "local_copy:" + source.scope,
                Json.make(
                    "origin",
                    session.optString("origin"),
                    "account_id",
                    session.optString("account_id"),
                    "workspace_id",
                    destinationId
                ).toString()
            );
        }
        // source_changed compares the originally frozen fingerprint with the current one. It can
        // be true even when the reviewed fingerprint checked by changed() matched.
        return Json.make(
            "workspace_id",
            destinationId,
            "bootstrap",
            bootstrap,
            "receipt",
            receipt.optJSONObject("receipt"),
            "source_changed",
            !journal.state.optString("fingerprint").equals(
                ImportSnapshot.fingerprint(context, source)
            )
        );
    }

    /**
     * Rejects a missing session, an empty token or account id, the built-in local owner id, and a
     * nested account whose id differs from account_id.
     */
    private static void requireSession(JSONObject session) {
        if (session == null ||
            session.optString("token").isEmpty() ||
            session.optString("account_id").isEmpty() ||
            LocalStores.OWNER.equals(session.optString("account_id")) ||
            session.optJSONObject("account") == null ||
            !session.optString("account_id").equals(
                session.optJSONObject("account").optString("id")
            )
        ) throw new IllegalArgumentException(
            "Connect a verified owner account before copying."
        );
        // expires_at is in seconds, and 0 or missing skips the check. With expires_at 1000, a
        // clock at 1000 s is already rejected because the test is >=.
        if (
            session.optLong("expires_at", 0) > 0 &&
                System.currentTimeMillis() / 1000 >=
                    session.optLong("expires_at")
        ) throw new IllegalArgumentException(
            "Reconnect your owner account before copying."
        );
    }

    /**
     * Uses reviewed_fingerprint when present, else fingerprint, and throws if the source's current
     * fingerprint differs.
     */
    private static void changed(
        Context context,
        Store source,
        ImportJournal journal
    ) throws Exception {
        if (!journal.state.optString(
            "reviewed_fingerprint",
            journal.state.optString("fingerprint")
        ).equals(ImportSnapshot.fingerprint(context, source))) {
            throw new IOException(
                "The local source changed after this snapshot was reviewed. " +
                    "The frozen copy is paused; source and staged destination " +
                    "are retained. Review before continuing."
            );
        }
    }

    /**
     * The reply must carry this import id, a non-empty workspace id and a state of staging or
     * committed. Before the first start the journal has no workspace id, so any workspace is
     * accepted. After that the workspace must match.
     */
    private static void acceptState(
        JSONObject state,
        ImportJournal journal
    ) throws IOException {
        String workspace = state.optString("workspace_id");
        String expected = journal.state.optString("workspace_id");
        if (!journal.id().equals(state.optString("import_id")) ||
            workspace.isEmpty() ||
            !Arrays.asList("staging", "committed").contains(
                state.optString("state")
            ) ||
            (!expected.isEmpty() && !expected.equals(workspace))) {
            throw new IOException(
                "Copy status identity was not confirmed. The same snapshot is retained."
            );
        }
    }

    /**
     * Requires state committed plus a receipt whose snapshot_id, manifest_hash and canonical
     * counts equal the journal's. imported_by.id must equal operatorId, and imported_at must be
     * positive.
     */
    public static void verifyReceipt(
        JSONObject payload,
        ImportJournal journal,
        String operatorId
    ) throws IOException {
        acceptState(payload, journal);
        JSONObject receipt = payload.optJSONObject("receipt");
        JSONObject start = journal.start();
        if (!"committed".equals(payload.optString("state")) ||
            receipt == null ||
            !start.optJSONObject("source").optString("snapshot_id").equals(
                receipt.optString("snapshot_id")
            ) ||
            !journal.state.optString("manifest_hash").equals(
                receipt.optString("manifest_hash")
            ) ||
            receipt.optJSONObject("imported_by") == null ||
            !operatorId.equals(
                receipt.optJSONObject("imported_by").optString("id")
            ) ||
            receipt.optLong("imported_at", 0) <= 0 ||
            !ImportSnapshot.canonical(
                journal.state.optJSONObject("counts")
            ).equals(ImportSnapshot.canonical(receipt.optJSONObject("counts")))) {
            throw new IOException(
                "Durable copy receipt is incomplete or differs. Original remains selected."
            );
        }
    }

    /**
     * The journal must already hold the receipt, because the stock total is read from
     * journal.state.receipt at the end.
     */
    public static void verifyCurrent(
        JSONObject payload,
        ImportJournal journal
    ) throws Exception {
        JSONObject workspace = payload.optJSONObject("workspace");
        if (workspace == null ||
            !journal.state.optString("workspace_id").equals(
                workspace.optString("id")
            ) ||
            !journal.start().optString("name").equals(
                workspace.optString("name")
            )) {
            throw new IOException(
                "Destination store name/identity differs."
            );
        }
        JSONObject tables = journal.tables();
        JSONObject receivedMedia = journal.state.optJSONObject("media_ids");
        JSONArray records = tables.optJSONArray("records");
        JSONArray syncRecords = payload.optJSONArray("records");
        // Counts every frozen record except fields whose data has deleted true. For example, 5
        // records with one deleted field means the sync payload must hold exactly 4 records.
        int active = 0;
        for (int i = 0; i < records.length(); i += 1) {
            JSONObject item = Json.at(records, i);
            if (!"field".equals(item.optString("type")) ||
                !Json.obj(item.optString("data")).optBoolean("deleted")) {
                active += 1;
            }
        }
        if (syncRecords == null || syncRecords.length() != active) {
            throw new IOException("Destination record count differs.");
        }
        // Synced records are indexed by id. A repeated id keeps the last one.
        Map<String, JSONObject> current = new HashMap<>();
        for (int i = 0; i < syncRecords.length(); i += 1) {
            current.put(
                Json.at(syncRecords, i).optString("id"),
                Json.at(syncRecords, i)
            );
        }
        long stock = 0;
        for (int i = 0; i < records.length(); i += 1) {
            JSONObject source = Json.at(records, i);
            boolean deletedField =
                "field".equals(source.optString("type")) &&
                Json.obj(source.optString("data")).optBoolean("deleted");
            // Deleted fields are not compared as records. Their id only has to appear in the
            // payload's deleted_fields list.
            if (deletedField) {
                JSONArray deleted = payload.optJSONArray("deleted_fields");
                boolean found = false;
                if (deleted != null) {
                    for (int j = 0; j < deleted.length(); j += 1) {
                        if (source.optString("id").equals(
                            deleted.optString(j)
                        )) found = true;
                    }
                }
                if (!found) {
                    throw new IOException(
                        "Destination deleted-field marker missing."
                    );
                }
                continue;
            }
            // The expected record is rebuilt from the local row. The numeric archived flag becomes
            // a boolean, and project swaps each photo_local for its media_id.
            JSONObject expectedRecord = Json.make(
                "id",
                source.optString("id"),
                "type",
                source.optString("type"),
                "revision",
                source.optLong("revision"),
                "archived",
                source.optLong("archived") != 0,
                "data",
                LocalImport.project(Json.obj(source.optString("data")), receivedMedia)
            );
            JSONObject copied = current.get(source.optString("id"));
            if (copied == null || !ImportSnapshot.canonical(expectedRecord)
                .equals(ImportSnapshot.canonical(copied))) {
                throw new IOException(
                    "Destination record differs: " + source.optString("id")
                );
            }
            // Only product records add to the stock total, archived ones included. addExact throws
            // ArithmeticException on overflow instead of wrapping.
            if ("product".equals(source.optString("type"))) {
                stock = Math.addExact(
                    stock,
                    Json.obj(source.optString("data")).optLong("stock_milli")
                );
            }
        }
        // Settings come from the meta row keyed "settings", and the last such row wins. With none,
        // an empty object is used.
        JSONObject expectedSettings = new JSONObject();
        JSONArray meta = tables.optJSONArray("meta");
        for (int i = 0; i < meta.length(); i += 1) {
            if ("settings".equals(Json.at(meta, i).optString("k"))) {
                expectedSettings =
                    Json.obj(Json.at(meta, i).optString("v"));
            }
        }
        // Zones are compared by their rules, so two zone ids with identical rules pass. The
        // destination's zone string is then written into the expected settings, so only the other
        // settings must match exactly.
        String copiedZone = SalesPolicy.zone(expectedSettings);
        String destinationZone = SalesPolicy.zone(workspace.optJSONObject("settings"));
        if (!ZoneId.of(copiedZone).getRules().equals(ZoneId.of(destinationZone).getRules())) {
            throw new IOException("Destination time zone differs.");
        }
        Json.put(expectedSettings, "time_zone", destinationZone);
        if (!ImportSnapshot.canonical(
            LocalImport.project(expectedSettings, receivedMedia)
        ).equals(
            ImportSnapshot.canonical(workspace.optJSONObject("settings"))
        )
        ) throw new IOException(
            "Destination business settings differ."
        );
        // A missing stock_totals_milli reads as Long.MIN_VALUE.
        if (
            journal.state.optJSONObject("receipt").optLong(
                "stock_totals_milli",
                Long.MIN_VALUE
            ) != stock
        ) {
            throw new IOException(
                "Copied stock balance differs; no histories were replayed."
            );
        }
    }


    /**
     * Rebuilds objects and arrays recursively and returns other values unchanged. Each photo_local
     * key becomes media_id, looked up in received by the photo_local value. For example,
     * {"photo_local":"p1","name":"A"} with received {"p1":"m9"} gives
     * {"media_id":"m9","name":"A"}. An unknown photo throws IllegalArgumentException.
     */
    public static Object project(Object value, JSONObject received) {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject result = new JSONObject();
            Iterator<String> iterator = source.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if ("photo_local".equals(key)) {
                    String identity = received == null
                        ? "" : received.optString(source.optString(key));
                    if (identity.isEmpty()) {
                        throw new IllegalArgumentException(
                            "A copied current photo has no verified media receipt."
                        );
                    }
                    Json.put(result, "media_id", identity);
                    continue;
                }
                Json.put(result, key, project(source.opt(key), received));
            }
            return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray result = new JSONArray();
            for (int i = 0; i < source.length(); i += 1) {
                result.put(project(source.opt(i), received));
            }
            return result;
        }
        return value;
    }

}
