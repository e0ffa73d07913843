// Stand-in for Android's print spooler under Robolectric: a shadow of android.print.PrintManager.
// print(jobName, adapter, attributes) drives the PrintDocumentAdapter as the spooler would
// (onStart, onLayout, onWrite of all pages into a PDF file, onFinish) and returns a PrintJob whose
// state follows the run. The file goes to the directory named by the system property
// standin.print.dir, or else to <app cache dir>/print-spooler; lastPrintedFile() finds it.
// For tests and the start command; not part of the app.
package standin.print;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The adapter is called on the main thread. An adapter that answers its callbacks at once is run
 * to the end before print returns; one that answers later (from any thread) is continued on the
 * main looper, so idle the main looper before looking at the result. Layout uses the attributes
 * passed to print, with anything missing filled in: ISO A4, 300 dpi, colour, no margins. The job
 * is CREATED during onStart and onLayout, QUEUED from onWrite on (PrintJob.cancel() works from
 * there, as on a device), then COMPLETED, FAILED (its status holds the adapter's message) or
 * CANCELED; onFinish follows in every case. getPrintJobs, getPrintJob and cancelPrintJob see
 * these jobs too.
 */
@Implements(PrintManager.class)
public class PrintManagerShadow {
    private static final String TAG = "PrintManager";
    private static final String DESTROYED = "PrintDocumentAdapter is destroyed. Did you finish the"
        + " printing activity before print completion or did you invoke a callback after finish?";
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private static final List<Job> JOBS = new ArrayList<>();
    private static Application owner;

    @RealObject private PrintManager real;

    /** The PDF written by the most recent print job that completed, or null. */
    public static synchronized File lastPrintedFile() {
        List<Job> jobs = jobs();
        for (int i = jobs.size() - 1; i >= 0; i--) {
            Job job = jobs.get(i);
            if (job.info.getState() == PrintJobInfo.STATE_COMPLETED) return job.file;
        }
        return null;
    }

    /**
     * A copy of the most recent print job's info (state, label, attributes, document info, pages
     * written; the status holds the adapter's failure message), or null if nothing was printed.
     */
    public static synchronized PrintJobInfo lastPrintJob() {
        List<Job> jobs = jobs();
        return jobs.isEmpty() ? null : new PrintJobInfo(jobs.get(jobs.size() - 1).info);
    }

    /** Jobs live as long as the application: each test gets a fresh list. */
    private static List<Job> jobs() {
        Application application = RuntimeEnvironment.getApplication();
        if (owner != application) {
            JOBS.clear();
            owner = application;
        }
        return JOBS;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
            PrintAttributes attributes) {
        // A device also refuses a non-Activity context ("Can print only from an activity"), but
        // Robolectric binds one PrintManager to the Application for every context, so that check
        // cannot be made here.
        Context context = ReflectionHelpers.getField(real, "mContext");
        if (TextUtils.isEmpty(printJobName)) {
            throw new IllegalArgumentException("printJobName cannot be empty");
        }
        if (documentAdapter == null) {
            throw new IllegalArgumentException("documentAdapter cannot be null");
        }
        int number = SEQUENCE.incrementAndGet();
        // CREATED while the print dialog would lay out the document, QUEUED once it is written.
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        // No printer ID is set, so getPrinterId() gives null for these jobs, unlike a queued job
        // on a device, which carries the ID of the chosen printer.
        info.setPrinterName("Stand-in PDF printer");
        info.setState(PrintJobInfo.STATE_CREATED);
        info.setAppId(context.getApplicationInfo().uid);
        info.setCreationTime(System.currentTimeMillis());
        info.setCopies(1);
        info.setAttributes(resolve(attributes));
        File directory = directory(context);
        String name = printJobName.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (name.length() > 60) name = name.substring(0, 60);
        Job job = new Job(info, documentAdapter, new File(directory, number + "-" + name + ".pdf"));
        synchronized (PrintManagerShadow.class) {
            jobs().add(job);
        }
        // On the main thread onStart and onLayout run before print returns, unlike a device, where
        // print only opens the print dialog and the spooler drives the adapter later in the
        // dialog's own process.
        job.post(job::start);
        return newPrintJob(job.snapshot());
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        Job job = find(printJobId);
        return job == null ? null : job.snapshot();
    }

    @Implementation
    protected PrintJob getPrintJob(PrintJobId printJobId) {
        Job job = find(printJobId);
        return job == null ? null : newPrintJob(job.snapshot());
    }

    @Implementation
    protected List<PrintJob> getPrintJobs() {
        List<PrintJob> result = new ArrayList<>();
        synchronized (PrintManagerShadow.class) {
            for (Job job : jobs()) result.add(newPrintJob(job.snapshot()));
        }
        return Collections.unmodifiableList(result);
    }

    @Implementation
    protected void cancelPrintJob(PrintJobId printJobId) {
        Job job = find(printJobId);
        if (job != null) job.post(job::cancel);
    }

    private PrintJob newPrintJob(PrintJobInfo info) {
        return ReflectionHelpers.callConstructor(PrintJob.class,
            ClassParameter.from(PrintJobInfo.class, info),
            ClassParameter.from(PrintManager.class, real));
    }

    private static synchronized Job find(PrintJobId id) {
        for (Job job : jobs()) if (job.info.getId().equals(id)) return job;
        return null;
    }

    private static File directory(Context context) {
        String configured = System.getProperty("standin.print.dir");
        File directory = configured != null && !configured.isEmpty()
            ? new File(configured) : new File(context.getCacheDir(), "print-spooler");
        directory.mkdirs();
        return directory;
    }

    static PrintAttributes resolve(PrintAttributes requested) {
        PrintAttributes.MediaSize media = requested == null ? null : requested.getMediaSize();
        PrintAttributes.Resolution resolution = requested == null ? null : requested.getResolution();
        PrintAttributes.Margins margins = requested == null ? null : requested.getMinMargins();
        int color = requested == null ? 0 : requested.getColorMode();
        int duplex = requested == null ? 0 : requested.getDuplexMode();
        return new PrintAttributes.Builder()
            .setMediaSize(media != null ? media : PrintAttributes.MediaSize.ISO_A4)
            .setResolution(resolution != null ? resolution
                : new PrintAttributes.Resolution("standin-300", "300 dpi", 300, 300))
            .setMinMargins(margins != null ? margins : PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(color != 0 ? color : PrintAttributes.COLOR_MODE_COLOR)
            .setDuplexMode(duplex != 0 ? duplex : PrintAttributes.DUPLEX_MODE_NONE)
            .build();
    }

    /** One print job: a small state machine stepping through the adapter's callbacks. */
    private static final class Job {
        final PrintJobInfo info;
        final PrintDocumentAdapter adapter;
        final File file;
        final CancellationSignal cancellation = new CancellationSignal();
        private final ArrayDeque<Runnable> steps = new ArrayDeque<>();
        private boolean draining;
        private boolean started;
        private boolean finished;
        private ParcelFileDescriptor destination;

        Job(PrintJobInfo info, PrintDocumentAdapter adapter, File file) {
            this.info = info;
            this.adapter = adapter;
            this.file = file;
        }

        PrintJobInfo snapshot() {
            synchronized (PrintManagerShadow.class) {
                return new PrintJobInfo(info);
            }
        }

        /** Runs the step on the main thread, after the adapter call in progress has returned. */
        void post(Runnable step) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(() -> post(step));
                return;
            }
            steps.add(step);
            if (draining) return;
            draining = true;
            try {
                Runnable next;
                while ((next = steps.poll()) != null) next.run();
            } finally {
                draining = false;
            }
        }

        void start() {
            started = true;
            guarded(adapter::onStart);
            if (finished) return;
            if (cancellation.isCanceled()) {
                end(PrintJobInfo.STATE_CANCELED, null);
                return;
            }
            Bundle metadata = new Bundle();
            metadata.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
            // Layout runs once with preview off, and the whole document is then written in one
            // call, unlike a device, where the print dialog lays out for its preview and lays out
            // and writes again when the user changes options.
            guarded(() -> adapter.onLayout(null, info.getAttributes(), cancellation,
                new LayoutCallback(), metadata));
        }

        void laidOut(PrintDocumentInfo document) {
            if (finished) return;
            if (cancellation.isCanceled()) {
                end(PrintJobInfo.STATE_CANCELED, null);
                return;
            }
            synchronized (PrintManagerShadow.class) {
                // The spooler keeps its own copy (a device gets one through Binder).
                info.setDocumentInfo(ReflectionHelpers.callConstructor(PrintDocumentInfo.class,
                    ClassParameter.from(PrintDocumentInfo.class, document)));
                // As if Print was pressed in the dialog: from here PrintJob.cancel() reaches the job.
                info.setState(PrintJobInfo.STATE_QUEUED);
            }
            try {
                destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            } catch (IOException e) {
                end(PrintJobInfo.STATE_FAILED, "Cannot open spool file: " + e.getMessage());
                return;
            }
            guarded(() -> adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination,
                cancellation, new WriteCallback()));
        }

        void written(PageRange[] pages) {
            if (finished) return;
            closeDestination();
            synchronized (PrintManagerShadow.class) {
                info.setPages(pages);
                info.getDocumentInfo().setDataSize(file.length());
            }
            // A job here goes from QUEUED straight to its end state, while on a device a print
            // service moves a queued job to STARTED when it begins printing.
            end(file.length() > 0 ? PrintJobInfo.STATE_COMPLETED : PrintJobInfo.STATE_FAILED,
                file.length() > 0 ? null : "The adapter wrote an empty document.");
        }

        void cancel() {
            if (finished) return;
            synchronized (PrintManagerShadow.class) {
                info.setCancelling(true);
            }
            cancellation.cancel();
            // Not yet handed to the adapter: nothing will answer, so the job ends here.
            if (!started) end(PrintJobInfo.STATE_CANCELED, null);
        }

        /** Terminal state, then onFinish, as the spooler does when the print dialog goes away. */
        void end(int state, String status) {
            if (finished) return;
            finished = true;
            closeDestination();
            if (state != PrintJobInfo.STATE_COMPLETED) file.delete();
            synchronized (PrintManagerShadow.class) {
                info.setState(state);
                info.setCancelling(false);
                if (status != null) info.setStatus(status);
            }
            if (started) adapter.onFinish();
        }

        /** An exception escaping the adapter would crash the app; the job fails and it is rethrown. */
        private void guarded(Runnable call) {
            try {
                call.run();
            } catch (RuntimeException | Error e) {
                if (!finished) {
                    finished = true;
                    closeDestination();
                    file.delete();
                    synchronized (PrintManagerShadow.class) {
                        info.setState(PrintJobInfo.STATE_FAILED);
                        info.setStatus(String.valueOf(e));
                    }
                }
                throw e;
            }
        }

        private void closeDestination() {
            if (destination == null) return;
            try {
                destination.close();
            } catch (IOException | RuntimeException ignored) {
                // The adapter may already have closed the descriptor through a stream. Robolectric's
                // ParcelFileDescriptor closes its file, then on Java 17 without
                // --add-opens java.base/java.io fails moving FileDescriptor.fd
                // (InaccessibleObjectException); the file is closed by then.
            }
            destination = null;
        }

        private final class LayoutCallback extends PrintDocumentAdapter.LayoutResultCallback {
            private boolean answered;

            private boolean answer() {
                synchronized (this) {
                    if (answered || finished) {
                        Log.w(TAG, DESTROYED);
                        return false;
                    }
                    answered = true;
                    return true;
                }
            }

            @Override public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                if (document == null) throw new NullPointerException("document info cannot be null");
                if (answer()) post(() -> laidOut(document));
            }

            @Override public void onLayoutFailed(CharSequence error) {
                if (answer()) post(() -> end(PrintJobInfo.STATE_FAILED,
                    error == null ? "Layout failed" : error.toString()));
            }

            @Override public void onLayoutCancelled() {
                if (answer()) post(() -> end(PrintJobInfo.STATE_CANCELED, null));
            }
        }

        private final class WriteCallback extends PrintDocumentAdapter.WriteResultCallback {
            private boolean answered;

            private boolean answer() {
                synchronized (this) {
                    if (answered || finished) {
                        Log.w(TAG, DESTROYED);
                        return false;
                    }
                    answered = true;
                    return true;
                }
            }

            @Override public void onWriteFinished(PageRange[] pages) {
                if (pages == null) throw new IllegalArgumentException("pages cannot be null");
                if (pages.length == 0) throw new IllegalArgumentException("pages cannot be empty");
                PageRange[] copy = pages.clone();
                if (answer()) post(() -> written(copy));
            }

            @Override public void onWriteFailed(CharSequence error) {
                if (answer()) post(() -> end(PrintJobInfo.STATE_FAILED,
                    error == null ? "Write failed" : error.toString()));
            }

            @Override public void onWriteCancelled() {
                if (answer()) post(() -> end(PrintJobInfo.STATE_CANCELED, null));
            }
        }
    }
}
