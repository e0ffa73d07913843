/*
 * Builds the report screens. A date-range dialog feeds either a sales or a loss report, and a
 * checkout id feeds a sales invoice; all three end in show, which renders the text with Print,
 * Share PDF and Back. Each screen captures one BooleanSupplier from allowed, and that same check
 * guards its dialog, its print adapter and its PDF writer. Only the latest PdfPreparation is kept
 * in sharing, and the previous one is invalidated first. Share waits for the preparation's result,
 * then returns to the UI thread to publish the file and open a chooser.
 */
package com.valbelix.inventoryworkspace;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.Instant;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Sales and loss reports and sales invoices, printed and shared as PDF. */
final class ReportScreens {
    private final MainActivity activity;
    /** The shown report's PDF for sharing; a newer report invalidates it. */
    private PdfPreparation sharing;

    ReportScreens(MainActivity activity) { this.activity = activity; }

    /** Adds this part's controls to the open store's Home page. */
    void menu(LinearLayout home) {
        activity.anchor("report", activity.button(home, "Sales report", this::salesReport));
        activity.button(home, "Loss report", () -> range("Loss report", this::losses));
    }

    void salesReport() { range("Sales report", this::sales); }

    /**
     * Access to the shown report: the same store still open and the device lock open. The lock is
     * asked on the UI thread only (its lazy expiry re-renders); the PDF thread sees a lock by the
     * page it clears.
     */
    private BooleanSupplier allowed() {
        // Capturing the store reference here ties the check to this screen: closing the store or
        // opening another makes the identity test fail, even if a store is open by then.
        Store store = activity.store;
        return () -> store != null && activity.store == store
                && (Looper.myLooper() == Looper.getMainLooper() ? activity.unlocked() : !activity.page.isEmpty());
    }

    /** From and To, as dates and whole minutes in the business time zone (SalesReport.range). */
    private void range(String title, Consumer<SalesReport.Range> done) {
        BooleanSupplier allowed = allowed();
        // The zone comes from the store's settings meta, with an empty object when none is saved.
        // Both dates default to today, so an untouched dialog covers the whole current business
        // day, 00:00 through 23:59.
        String zone = SalesPolicy.zone(Json.obj(activity.store.meta("settings", "{}"))), today = SalesPolicy.today(zone);
        LinearLayout fields = activity.column();
        activity.text(fields, "From (yyyy-MM-dd, HH:mm)");
        EditText fromDate = field(fields, today, allowed), fromTime = field(fields, "00:00", allowed);
        activity.text(fields, "To, end minute included");
        EditText toDate = field(fields, today, allowed), toTime = field(fields, "23:59", allowed);
        activity.tourDialog(CustomerInput.builder(activity, allowed, allowed).setTitle(title).setMessage("Times in " + zone).setView(fields)
                .setPositiveButton("Show", (dialog, which) -> {
                    SalesReport.Range range;
                    try {
                        // Any RuntimeException from parsing is shown as a toast, and done is never
                        // called, so no report screen opens.
                        range = SalesReport.range(fromDate.getText().toString().trim(), fromTime.getText().toString().trim(),
                                toDate.getText().toString().trim(), toTime.getText().toString().trim(), zone);
                    } catch (RuntimeException refused) { activity.toast(refused.getMessage()); return; }
                    done.accept(range);
                }), "range");
        activity.tour("range");
    }

    private EditText field(LinearLayout parent, String value, BooleanSupplier allowed) {
        // Each field uses the same allowed check as its dialog.
        CustomerInput.Field field = new CustomerInput.Field(activity, allowed);
        field.setText(value);
        field.disableAutofill();
        parent.addView(field);
        return field;
    }

    /** "INCOMPLETE" until the store's sales or losses history has downloaded in full. */
    private static String completeness(Store store, String kind) {
        String at = store.meta(kind + "_complete_at", "");
        // && binds tighter than ||, so a local store is always complete. Any other store needs
        // both a recorded time and importHistoryComplete(). For example, a recorded time with the
        // import unfinished gives the INCOMPLETE text.
        return store.local || !at.isEmpty() && store.importHistoryComplete()
                ? "Complete" + (at.isEmpty() ? "" : " through " + at) : "INCOMPLETE · history download unfinished";
    }

    private void sales(SalesReport.Range range) {
        Store store = activity.store;
        SalesReport report;
        try {
            // Without the prices permission, false is passed. The generation time is Instant.now()
            // as an ISO-8601 UTC string.
            report = SalesReport.create(store.sales(null), range, store.can("prices", false),
                    completeness(store, "sales"), Instant.now().toString(), store.name());
        } catch (RuntimeException refused) { activity.toast(refused.getMessage()); return; }
        show(report, report.title() + "\n" + report.popupText());
    }

    private void losses(SalesReport.Range range) {
        Store store = activity.store;
        LossReport report;
        try {
            // LossReport takes only a flag, so it is derived by testing the completeness text's
            // prefix.
            report = LossReport.create(store.losses(null), range, store.can("prices", false),
                    completeness(store, "losses").startsWith("INCOMPLETE"));
        } catch (RuntimeException refused) { activity.toast(refused.getMessage()); return; }
        show(report, report.popupText());
    }

    /** The sales invoice of a completed checkout, with its print and share. */
    void invoice(String checkoutId) {
        SalesInvoice invoice;
        // Any exception from loading or building the invoice is shown as a toast, and the current
        // screen stays.
        try { invoice = SalesInvoice.create(activity.store.checkoutInvoice(checkoutId)); }
        catch (Exception refused) { activity.toast(refused.getMessage()); return; }
        show(invoice, invoice.business + "\n" + invoice.title() + "\n" + String.join("\n", invoice.printHeaders())
                + "\n\n" + invoice.columns() + "\n" + String.join("\n", invoice.printLines()));
    }

    /** The report's page: its text, Print and Share PDF. */
    private void show(ReportContent report, String text) {
        BooleanSupplier allowed = allowed();
        String scope = activity.store.scope;
        // Invalidating first means a PDF still preparing for the previous report cannot be shared
        // after the user has moved on.
        if (sharing != null) sharing.invalidate();
        PdfPreparation prepared = new PdfPreparation(activity.getCacheDir(), file -> {
            // Attributed to the store first, so its deletion withdraws the grant and removes the file.
            StoreDirectory.attribute(activity.getCacheDir(), "shared-reports", file.getName(), scope);
            new ReportPrint(activity, report, allowed).writeShared(file);
        }, allowed);
        sharing = prepared;
        LinearLayout column = activity.column();
        activity.text(column, text);
        // Each Print tap builds a fresh ReportPrint with the same access check, so printing stops
        // once the store changes or the lock closes.
        activity.button(column, "Print", () -> activity.getSystemService(PrintManager.class)
                .print(report.title(), new ReportPrint(activity, report, allowed), ReportPrint.defaults()));
        // The button captures prepared rather than the sharing field, so a tap always acts on this
        // screen's own preparation.
        activity.button(column, "Share PDF", () -> share(prepared));
        activity.button(column, "Back", () -> { activity.tour("report-closed"); activity.home(); });
        activity.show("report", column);
        activity.tour("report");
    }

    /** Hands the prepared PDF on read-only through ReportProvider. */
    private void share(PdfPreparation prepared) {
        prepared.prepare(result -> activity.runOnUiThread(() -> {
            try {
                // A preparation error is rethrown into the same catch, so it is reported like a
                // failed publish. The share runs only when both succeed.
                if (result.error != null) throw result.error;
                prepared.published(result.file);
            } catch (Exception refused) { activity.toast(refused.getMessage()); return; }
            // The URI carries only the package-based authority and the file's name, never the
            // cache path.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".reports/pdf/" + result.file.getName());
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData holds the same URI, so the read-grant flag also covers it when the intent
            // is wrapped in a chooser.
            send.setClipData(ClipData.newRawUri("", uri));
            activity.startActivity(Intent.createChooser(send, "Share PDF"));
        }));
    }
}
