/*
 * Downloads a product photo once per request key, keeps it under the app's private files
 * directory, and hands the outcome to every caller that asked in the meantime. A Target carries
 * the store, session, record and media id. Its permitted() check is repeated before the network
 * call, before writing and before the final rename, so an access change mid-download ends in a
 * cancelled Result. request() tracks callers in the shared flights map, runs fetch() through
 * Runtime.work and delivers through Runtime.ui. cached() and local() only read files already on
 * disk.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Content-addressed private photo cache with shared in-flight downloads. */
public final class ProductPhotos {
    /**
     * request() runs fetch() through work(), then unregisters the flight and calls the callers
     * back through ui().
     */
    public interface Runtime {
        void work(Runnable task);

        void ui(Runnable task);
    }

    /**
     * file is set only on success, with an empty error; otherwise error holds the exception
     * message or a retry prompt, and cancelled marks a CancellationException.
     */
    public static final class Result {
        public final File file;
        public final String error;
        public final boolean cancelled;

        Result(File file, String error) {
            this(file, error, false);
        }

        Result(File file, String error, boolean cancelled) {
            this.file = file;
            this.error = error;
            this.cancelled = cancelled;
        }
    }

    /** Identity and revalidation inputs for one photo request. */
    public static final class Target {
        final Context context;
        final Store store;
        final JSONObject session;
        final String record;
        final String media;
        final String key;

        /**
         * The key includes a hash of the session token, so a caller holding a new token never
         * joins a download started under the old one.
         */
        public Target(Context context, Store store, JSONObject session, String record, String media) {
            this.context = context.getApplicationContext();
            this.store = store;
            this.session = session;
            this.record = record;
            this.media = NotePolicy.identity(media);
            this.key = store.scope + ":" + record + ":" + media + ":" + Rules.hash(session == null ? "" : session.optString("token"));
        }

        public String key() {
            return key;
        }

        /**
         * expires_at is in seconds, compared against currentTimeMillis / 1000, and 0 or absent
         * means no expiry. Beyond the session checks, the record must still exist, its section
         * must pass store.can, and its data.media_id must match. An IllegalStateException from the
         * store counts as no access.
         */
        public boolean permitted() {
            try {
                if (store.local || session == null || !store.accountId.equals(session.optString("account_id"))
                        || !store.origin.equals(session.optString("origin")) || session.optString("token").isEmpty()
                        || session.optLong("expires_at", 0) > 0
                        && System.currentTimeMillis() / 1000 >= session.optLong("expires_at")) return false;
                JSONObject current = store.record(record);
                return current != null && store.can(Rules.section(current.optString("type")), false)
                        && media.equals(text(current.optJSONObject("data"), "media_id"));
            } catch (IllegalStateException ignored) {
                return false;
            }
        }
    }

    private static final class Subscriber {
        final BooleanSupplier allowed;
        final Consumer<Result> done;

        Subscriber(BooleanSupplier allowed, Consumer<Result> done) {
            this.allowed = allowed;
            this.done = done;
        }
    }

    private static final class Flight {
        final Target target;
        final List<Subscriber> clients = new ArrayList<>();

        Flight(Target target) {
            this.target = target;
        }
    }

    public static File cached(Target target) {
        try {
            if (!target.permitted()) return null;
            File file = destination(target);
            return valid(file) ? file : null;
        } catch (IOException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Canonical paths must nest exactly: the folder must be a direct child of the files directory,
     * and the file a direct child of the folder. A scope like a/b canonicalizes to
     * files/media-a/b, whose parent is files/media-a, so it throws.
     */
    private static File destination(Target target) throws IOException {
        NotePolicy.identity(target.media);
        File dataRoot = target.context.getFilesDir().getCanonicalFile();
        File root = new File(dataRoot, "media-" + target.store.scope).getCanonicalFile();
        if (!root.getParentFile().equals(dataRoot)) throw new IOException("Unsafe photo cache scope.");
        File file = new File(root, Rules.hash(target.media) + ".jpg").getCanonicalFile();
        if (!file.getParentFile().equals(root)) throw new IOException("Unsafe photo cache file.");
        return file;
    }

    /**
     * Payloads over 262,144 bytes, or ones refused by imageType, fail before the cache is touched.
     * Holding the store lock, it writes a uniquely named temp file, syncs it, rechecks access and
     * atomically moves it over the destination, so readers see either the old file or the complete
     * new one. The finally removes the temp file when the write or the recheck fails.
     */
    public static File fetch(Target target, BooleanSupplier allowed) throws Exception {
        if (!allowed.getAsBoolean() || !target.permitted()) throw new CancellationException("Photo access changed.");
        File cached = cached(target);
        if (cached != null) return cached;
        byte[] bytes = new Api(target.session.optString("origin"), target.session.optString("token")).media(target.media);
        if (bytes.length > 262_144) throw new IOException("Photo is too large.");
        ImportSnapshot.imageType(bytes);
        synchronized (target.store) {
            if (!allowed.getAsBoolean() || !target.permitted()) throw new CancellationException("Photo access changed.");
            StoreDirectory.requireAvailable(target.context, target.store.origin, target.store.accountId, target.store.workspaceId);
            File destination = destination(target);
            File dir = destination.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Private photo cache unavailable.");
            File temporary = new File(dir, "download-" + UUID.randomUUID() + ".tmp");
            try {
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(bytes);
                    out.getFD().sync();
                }
                if (!allowed.getAsBoolean() || !target.permitted()) throw new CancellationException("Photo access changed.");
                Files.move(temporary.toPath(), destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (temporary.exists()) temporary.delete();
            }
            return destination;
        }
    }

    public static File local(Context context, Store store, JSONObject data) {
        try {
            if (store.blocked()) return null;
            String name = text(data, "photo_local");
            if (name.isEmpty()) return null;
            File file = ImportSnapshot.photoFile(context, store, name);
            return valid(file) ? file : null;
        } catch (IOException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * A missing key, null data, a number or JSONObject.NULL all give an empty string.
     */
    public static String text(JSONObject data, String key) {
        Object value = data == null ? null : data.opt(key);
        return value instanceof String ? (String) value : "";
    }

    /**
     * Accepts a regular file of 3 to 262,144 bytes whose first bytes (up to 8) imageType accepts.
     * A read of -1 is clamped, so copyOf gets length 0.
     */
    private static boolean valid(File file) throws IOException {
        if (!file.isFile() || file.length() < 3 || file.length() > 262_144) return false;
        byte[] head = new byte[8];
        int read;
        try (InputStream in = new FileInputStream(file)) {
            read = in.read(head);
        }
        try {
            ImportSnapshot.imageType(Arrays.copyOf(head, Math.max(0, read)));
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private final Runtime runtime;
    private final Map<String, Flight> flights = new HashMap<>();

    public ProductPhotos(Runtime runtime) {
        this.runtime = runtime;
    }

    /**
     * Copies the clients under the lock, then asks them outside it; any one that still allows the
     * download keeps it going.
     */
    private boolean live(Flight flight) {
        List<Subscriber> snapshot;
        synchronized (flights) {
            snapshot = new ArrayList<>(flight.clients);
        }
        for (Subscriber subscriber : snapshot) if (subscriber.allowed.getAsBoolean()) return true;
        return false;
    }

    /**
     * A caller refused up front gets no callback. Otherwise it joins the flight for the same key
     * or starts one, and only the starting call schedules work. The flight is unregistered on the
     * ui thread before the callbacks run, so later requests start a fresh download. Each client is
     * called only if it still allows delivery and the target is still permitted.
     */
    public void request(Target target, BooleanSupplier allowed, Consumer<Result> done) {
        if (!allowed.getAsBoolean() || !target.permitted()) return;
        Flight flight;
        synchronized (flights) {
            Flight existing = flights.get(target.key);
            if (existing != null) {
                existing.clients.add(new Subscriber(allowed, done));
                return;
            }
            flight = new Flight(target);
            flight.clients.add(new Subscriber(allowed, done));
            flights.put(target.key, flight);
        }
        runtime.work(() -> {
            Result outcome;
            try {
                outcome = new Result(fetch(target, () -> live(flight)), "");
            } catch (Exception e) {
                outcome = new Result(null, e.getMessage() == null ? "Photo unavailable. Tap to retry." : e.getMessage(),
                        e instanceof CancellationException);
            }
            Result result = outcome;
            runtime.ui(() -> {
                List<Subscriber> active;
                synchronized (flights) {
                    if (flights.get(target.key) != flight) return;
                    flights.remove(target.key);
                    active = new ArrayList<>(flight.clients);
                }
                for (Subscriber subscriber : active) if (subscriber.allowed.getAsBoolean() && target.permitted()) {
                    subscriber.done.accept(result);
                }
            });
        });
    }

}
