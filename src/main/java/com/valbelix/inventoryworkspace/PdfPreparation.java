/*
 * Produces one PDF at a time on a background thread and hands every waiting caller the same
 * result, reusing the finished file on later calls. Access is rechecked before and after writing,
 * and because invalid is only ever set to true, every request after invalidate fails. published
 * marks the ready file as handed out, after which invalidate no longer deletes it.
 */
package com.valbelix.inventoryworkspace;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Serializes report generation and reuses the prepared PDF while access stays valid. */
public final class PdfPreparation {
    public interface Writer { void write(File destination) throws Exception; }
    public static final class Result {
        public final File file; public final Exception error;
        public final long milliseconds; public final boolean reused;
        Result(File file, Exception error, long milliseconds, boolean reused) {
            this.file=file; this.error=error;
            this.milliseconds=milliseconds; this.reused=reused;
        }
    }

    private final File cache; private final Writer writer;
    private final BooleanSupplier allowed;
    private final List<Consumer<Result>> waiting = new ArrayList<>();
    private File ready; private boolean busy, published;
    private volatile boolean invalid;
    /**
     * generations counts started writes and hits counts reuses; elapsed keeps the last write's
     * duration for reused results.
     */
    private long elapsed; public int generations, hits;

    public PdfPreparation(File cache, Writer writer, BooleanSupplier allowed) {
        this.cache=cache; this.writer=writer; this.allowed=allowed;
    }

    public synchronized void invalidate() {
        invalid=true;
        if (ready != null && !published) ready.delete();
    }

    public synchronized void prepare(Consumer<Result> completion) {
        // Callbacks on these early paths run while this object's lock is held.
        if (!valid()) {
            completion.accept(new Result(null,
                    new SecurityException("Report access changed."), 0, false));
            return;
        }
        if (ready != null && ready.isFile()) {
            hits++;
            completion.accept(new Result(ready, null, elapsed, true));
            return;
        }
        // Up to four callbacks wait at once; a request beyond that returns without queuing its
        // callback, and only the request that finds busy false starts a thread.
        if (waiting.size() >= 4) return;
        waiting.add(completion);
        if (busy) return;
        busy=true; generations++;
        new Thread(() -> {
            long started=System.nanoTime();
            File candidate=null; Exception error=null;
            try {
                if (!valid()) throw new SecurityException(
                        "Report access changed.");
                PdfCache.cleanup(cache, System.currentTimeMillis());
                candidate=PdfCache.file(cache, UUID.randomUUID() + ".pdf");
                writer.write(candidate);
                if (!valid()) throw new SecurityException(
                        "Report access changed.");
            } catch (Exception e) {
                error=e;
                if (candidate != null) candidate.delete();
                candidate=null;
            }
            long time=(System.nanoTime()-started) / 1_000_000;
            List<Consumer<Result>> targets;
            synchronized (PdfPreparation.this) {
                busy=false; elapsed=time;
                // A write that finishes after invalidate is deleted and reported as an access
                // change, so no waiter gets a file produced under revoked access.
                if (error == null && !invalid)
                    ready=candidate;
                else if (candidate != null) {
                    candidate.delete(); candidate=null;
                    error=new SecurityException("Report access changed.");
                }
                // Waiters are copied and cleared under the lock, then notified after it is
                // released, all with one shared Result.
                targets=new ArrayList<>(waiting); waiting.clear();
            }
            Result result=new Result(candidate, error, time, false);
            for (Consumer<Result> target : targets)
                target.accept(result);
        }, "Report-PDF").start();
    }

    public synchronized void published(File file) {
        if (!valid() || ready == null || !ready.equals(file))
            throw new SecurityException("Report access changed.");
        published=true;
    }

    public synchronized boolean valid() {
        return !invalid && allowed.getAsBoolean();
    }
}
