/*
 * Turns a ReportContent into PDF pages, either for the Android print framework or as a
 * whole-report file for sharing. layout measures text against the printable area of the chosen
 * attributes and stores the resulting pages. render later draws the selected pages from that
 * stored list, so every write must follow a layout on the same instance. The allowed supplier is
 * polled before, during and after both steps, and a false answer aborts the work with a
 * SecurityException. Both fonts are loaded from assets once per process and shared by every
 * instance.
 */
package com.valbelix.inventoryworkspace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Print adapter that lays out a report and renders it as PDF pages. */
public final class ReportPrint extends PrintDocumentAdapter {
    private final Context context;
    private final ReportContent report;
    private final BooleanSupplier allowed;
    private final Typeface regular;
    private final Typeface bold;
    /**
     * One Paint serves both measuring and drawing, so each use sets typeface, size and style
     * itself instead of relying on what the previous call left behind.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by layout and reused by render, so the written PDF uses the same page geometry that the
     * pages were laid out against.
     */
    private PrintAttributes attributes;
    private List<ReportLayout.Page> pages;

    public ReportPrint(Context context, ReportContent report, BooleanSupplier allowed) {
        this.context = context;
        this.report = report;
        this.allowed = allowed;
        // Locking on the class keeps two instances built at the same time from loading the font
        // assets twice; once regularFont is set, the assets are not read again.
        synchronized (ReportPrint.class) {
            if (regularFont == null) {
                regularFont = Typeface.createFromAsset(
                    context.getAssets(), "fonts/LiberationSans-Regular.ttf");
                boldFont = Typeface.createFromAsset(
                    context.getAssets(), "fonts/LiberationSans-Bold.ttf");
            }
        }
        regular = regularFont;
        bold = boldFont;
    }

    /**
     * Called around every long step so that a change in the supplier's answer stops layout or
     * writing at the next check.
     */
    private void access() {
        if (!allowed.getAsBoolean()) {
            throw new SecurityException("Report access changed. Request a new report.");
        }
    }

    /**
     * A4 in colour at 300 by 300 dpi; print margins are given in thousandths of an inch, so 500 on
     * each side is half an inch. Used by writeShared, where no print dialog supplies attributes.
     */
    public static PrintAttributes defaults() {
        return new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
            .setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500))
            .build();
    }

    private void layout(PrintAttributes selected, CancellationSignal cancellation) {
        access();
        if (cancellation.isCanceled()) throw new CancellationException();
        attributes = selected;
        // A throwaway document is opened only to read the printable rectangle for these attributes
        // and is closed at once; its width and height bound the layout.
        PrintedPdfDocument layout = new PrintedPdfDocument(context, attributes);
        Rect area = layout.getPageContentRect();
        layout.close();
        // Text widths come from measure with the same fonts used when drawing, and the layout
        // polls the cancellation signal so a long report can stop early.
        pages = ReportLayout.create(report.document(), area.width(), area.height(),
                this::measure, cancellation::isCanceled);
        // Checked again because access may have changed while the layout ran.
        access();
    }

    private float measure(String text, float size, boolean isBold) {
        paint.setTypeface(isBold ? bold : regular);
        paint.setTextSize(size);
        return paint.measureText(text);
    }

    private PageRange[] render(OutputStream stream, int[][] ranges,
            CancellationSignal cancellation) throws IOException {
        access();
        // A write that comes before any successful layout has nothing to draw.
        if (pages == null) throw new IOException("Report layout is not ready.");
        List<PageRange> written = new ArrayList<>();
        PrintedPdfDocument pdf = new PrintedPdfDocument(context, attributes);
        try {
            for (int page = 0; page < pages.size(); page++) {
                if (cancellation.isCanceled()) {
                    throw new InterruptedIOException("Cancelled.");
                }
                access();
                // Unselected pages are skipped but still counted, so page keeps matching the index
                // into pages and into the returned ranges.
                if (!ReportPages.selected(page, ranges)) continue;
                // The number given to the PDF page is one more than the zero-based index, while
                // the PageRange recorded below uses the zero-based index.
                PdfDocument.Page target = pdf.startPage(page + 1);
                Canvas canvas = target.getCanvas();
                canvas.drawColor(Color.WHITE);
                canvas.save();
                ReportLayout.Page layout = pages.get(page);
                for (ReportLayout.Command command : layout.commands) {
                    paint.setColor(command.color);
                    paint.setStyle(Paint.Style.FILL);
                    // Any kind other than text or rect is drawn as a line from (x, y) to (x +
                    // width, y + height) with a 0.6 stroke.
                    if ("text".equals(command.kind)) {
                        paint.setTextSize(command.size);
                        paint.setTypeface(command.bold ? bold : regular);
                        canvas.drawText(command.text, command.x, command.y, paint);
                    } else if ("rect".equals(command.kind)) {
                        canvas.drawRect(command.x, command.y,
                            command.x + command.width, command.y + command.height, paint);
                    } else {
                        paint.setStrokeWidth(0.6f);
                        canvas.drawLine(command.x, command.y,
                            command.x + command.width, command.y + command.height, paint);
                    }
                }
                canvas.restore();
                pdf.finishPage(target);
                written.add(new PageRange(page, page));
            }
            access();
            // When no page matched the ranges, nothing is written to the stream and an empty array
            // is returned.
            if (!written.isEmpty()) {
                // The wrapper receives the access check and the cancellation test, so the PDF
                // bytes are written under the same conditions as the drawing.
                GuardedPdfStream guarded =
                    new GuardedPdfStream(stream, this::access, cancellation::isCanceled);
                pdf.writeTo(guarded);
                guarded.flush();
            }
            access();
            return written.toArray(new PageRange[0]);
        } finally {
            // Runs whether rendering finished, was cancelled or threw.
            pdf.close();
        }
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal cancellation, LayoutResultCallback callback, Bundle metadata) {
        try {
            layout(newAttributes, cancellation);
            // The true flag reports the layout as changed on every call, so the framework follows
            // each layout with a fresh write.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("Report.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages.size())
                .build(), true);
        } catch (CancellationException exception) {
            // A CancellationException from layout becomes a cancelled layout; any other failure,
            // including a SecurityException from access, is reported with its message.
            callback.onLayoutCancelled();
        } catch (Exception exception) {
            callback.onLayoutFailed(exception.getMessage());
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
            CancellationSignal cancellation, WriteResultCallback callback) {
        try (OutputStream stream = new FileOutputStream(destination.getFileDescriptor())) {
            // Copies the framework's zero-based ranges into start/end pairs for render.
            int[][] selected = new int[pageRanges.length][2];
            for (int r = 0; r < pageRanges.length; r++) {
                selected[r][0] = pageRanges[r].getStart();
                selected[r][1] = pageRanges[r].getEnd();
            }
            PageRange[] written = render(stream, selected, cancellation);
            if (cancellation.isCanceled()) callback.onWriteCancelled();
            else callback.onWriteFinished(written);
        } catch (Exception exception) {
            // An exception raised while cancellation was requested, such as render's
            // InterruptedIOException, is reported as a cancellation rather than a failure.
            if (cancellation.isCanceled()) callback.onWriteCancelled();
            else callback.onWriteFailed(exception.getMessage());
        }
    }

    /** Writes the whole report as an A4 PDF for sharing; the file is deleted on failure. */
    public void writeShared(File destination) throws IOException {
        CancellationSignal neverCancelled = new CancellationSignal();
        // A signal that nothing cancels means only an access change or an I/O error can stop the
        // export.
        layout(defaults(), neverCancelled);
        try (OutputStream stream = new FileOutputStream(destination)) {
            // A single range from 0 to Integer.MAX_VALUE includes every page index.
            render(stream, new int[][] {{0, Integer.MAX_VALUE}}, neverCancelled);
        } catch (Exception exception) {
            // Removes the partial file before rethrowing, so a half-written PDF is not left
            // behind.
            destination.delete();
            throw exception;
        }
        // A last access check once the file has been written and closed.
        access();
    }

    private static Typeface regularFont;
    private static Typeface boldFont;
}
