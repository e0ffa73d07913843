/*
 * Drives MainActivity through Run as a signed-in owner. Products and stock are seeded through
 * activity.store.mutate, each change based on the record's current revision. The test then syncs
 * until the server has confirmed everything and checks the report text opened through the range
 * dialog. Other tests cover the range rule, printing the last sales invoice through
 * PrintManagerShadow, and sharing a report. A shared report is sent as a chooser around an
 * ACTION_SEND with a PDF content URI, and both its cached file and the URI stop working once the
 * store is deleted.
 */
package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintJobInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.print.PrintManagerShadow;

/** Sales and loss reports and sales invoices, shown, printed and shared from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest {
    /** A priced product with stock, written through the open store as the inventory screens do. */
    private static String product(MainActivity activity, String name, long priceMinor, long stockMilli) {
        // priceMinor is in minor units, so 5000 shows as PHP 50.00. stockMilli is in thousandths,
        // so 10000 is 10 pcs. The upsert creates the record from base revision 0.
        String id = UUID.randomUUID().toString();
        activity.store.mutate("product", id, "upsert", Json.make("name", name, "unit", "pcs",
                "amount_minor", priceMinor, "currency", "PHP"), "", 0L);
        // The stock change is based on the revision the upsert left, read back from the store
        // rather than assumed.
        activity.store.mutate("product", id, "stock", Json.make("delta_milli", stockMilli), "", revision(activity, id));
        return id;
    }

    /**
     * optLong answers 0 when the record has no revision field.
     */
    private static long revision(MainActivity activity, String id) { return activity.store.record(id).optLong("revision"); }

    /**
     * Syncs until the server has confirmed every change and the history is downloaded, then goes
     * Home; the waiting also lets the trial start's own answer (sync, plan page) run first.
     */
    private static void synced(MainActivity activity) {
        // Waits out a sync that is already running, since Sync lets only one run at a time, before
        // starting one for the seeded changes.
        Run.until(() -> !new Sync(activity).busy());
        activity.sync();
        // Done only when no sync runs, no change is pending and the sales history marker
        // "sales_complete_at" is set.
        Run.until(() -> !new Sync(activity).busy() && activity.store.count("pending") == 0
                && !activity.store.meta("sales_complete_at", "").isEmpty());
        activity.home();
    }

    private static void collect(View view, List<EditText> fields) {
        // The walk is depth-first in child order, so fields come back in layout order. rangeFields
        // relies on this to get from date, from time, to date and to time.
        if (view instanceof EditText) fields.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), fields);
    }

    /** Robolectric's descriptor close fails on Java 17 after the file is closed (see PrintManagerShadow). */
    private static void closeQuietly(InputStream in) {
        // Error is caught as well as Exception, and any failure is dropped because the caller has
        // already read what it needs.
        try { in.close(); } catch (Exception | Error ignored) { }
    }

    /** The range dialog's fields: from date, from time, to date, to time. */
    private static List<EditText> rangeFields() {
        List<EditText> fields = new ArrayList<>();
        // The latest dialog is the range dialog that the click just opened.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        assertEquals(4, fields.size());
        return fields;
    }

    /** Opens the named report for today, as the range dialog offers it. */
    private static void report(MainActivity activity, String name) {
        Run.click(activity, name);
        rangeFields();
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("report", activity.page);
    }

    @Test
    public void salesReportShowsTodaysConfirmedSales() {
        MainActivity activity = Run.trialOwner();
        String rice = product(activity, "Rice", 5000, 10000);
        // Each sale reads the revision again because the previous mutate moved it. The two sales
        // add up to 2000 + 1000 milli = 3 pcs, and 3 × PHP 50.00 = PHP 150.00.
        activity.store.mutate("product", rice, "sale", Json.make("quantity_milli", 2000), "", revision(activity, rice));
        activity.store.mutate("product", rice, "sale", Json.make("quantity_milli", 1000), "", revision(activity, rice));
        synced(activity);
        report(activity, "Sales report");
        String shown = Run.find(activity, "Sales report").getText().toString();
        assertTrue(shown, shown.contains("Rice | PHP 50.00 | 3 pcs | PHP 150.00"));
        assertTrue(shown, shown.contains("TOTAL | | | PHP 150.00"));
    }

    @Test
    public void lossReportShowsTodaysLosses() {
        MainActivity activity = Run.trialOwner();
        String eggs = product(activity, "Eggs", 800, 30000);
        // 4000 milli is 4 pcs, and 4 × 800 minor = 3200 minor, which shows as the PHP 32.00 loss
        // value. The "damage" type shows as "Damage".
        activity.store.mutate("product", eggs, "loss", Json.make("quantity_milli", 4000, "loss_type", "damage",
                "reason", "Dropped tray"), "", revision(activity, eggs));
        synced(activity);
        report(activity, "Loss report");
        // The report text is found by its heading "Loss / damage report", not by the "Loss report"
        // button label.
        String shown = Run.find(activity, "Loss / damage report").getText().toString();
        assertTrue(shown, shown.contains("Eggs | 4 pcs | Damage\nReason: Dropped tray"));
        assertTrue(shown, shown.contains("PRICED LOSS VALUE: PHP 32.00"));
    }

    @Test
    public void rangeWithFromAfterToIsRefusedWithTheRangeRule() {
        MainActivity activity = Run.owner();
        Run.click(activity, "Sales report");
        List<EditText> fields = rangeFields();
        // Fields 0 and 2 are the from and to dates; From is set one day after To, and the times
        // keep the values the dialog filled in.
        fields.get(0).setText("2030-01-02");
        fields.get(2).setText("2030-01-01");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("From must be at or before To.", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the app on Home; no report page opens.
        assertEquals("home", activity.page);
    }

    @Test
    public void salesInvoicePrintsThroughThePrintService() throws Exception {
        MainActivity activity = Run.trialOwner();
        String soap = product(activity, "Soap", 2500, 5000);
        // A standard-price cart line of 2000 milli (2 pcs) at 2500 minor makes PHP 50.00.
        JSONArray cart = new JSONArray().put(CartPolicy.line(activity.store.record(soap), 2000, "standard"));
        activity.store.checkout(UUID.randomUUID().toString(), cart);
        synced(activity);
        Run.click(activity, "Last invoice");
        Run.click(activity, "Print or share");
        String shown = Run.find(activity, "Sales invoice").getText().toString();
        assertTrue(shown, shown.contains("Soap | PHP 25.00 | 2 pcs | PHP 50.00"));
        assertTrue(shown, shown.contains("Confirmed\n\nItem | Unit price | Qty | Amount"));
        // The invoice total row has two spaces between its empty cells, unlike the report's "TOTAL
        // | | |".
        assertTrue(shown, shown.contains("TOTAL |  |  | PHP 50.00"));
        Run.click(activity, "Print");
        PrintJobInfo job = PrintManagerShadow.lastPrintJob();
        // The job's status text serves as the failure message if the state is not completed.
        assertEquals(job.getStatus(activity.getPackageManager()) + "", PrintJobInfo.STATE_COMPLETED, job.getState());
        assertEquals("Sales invoice", job.getLabel());
        byte[] pdf = Files.readAllBytes(PrintManagerShadow.lastPrintedFile().toPath());
        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    @Test
    public void sharedReportPdfIsReadableUntilTheStoreIsDeleted() throws Exception {
        MainActivity activity = Run.trialOwner();
        synced(activity);
        report(activity, "Sales report");
        Run.click(activity, "Share PDF");
        // The chooser is not started within the click itself, so the test polls until an activity
        // start is recorded.
        Run.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".reports", uri.getAuthority());
        InputStream in = activity.getContentResolver().openInputStream(uri);
        assertEquals("%PDF-", new String(in.readNBytes(5), StandardCharsets.ISO_8859_1));
        closeQuietly(in);
        // The served file sits in the cache directory under shared-reports, named by the URI's
        // last path segment.
        File cached = new File(activity.getCacheDir(), "shared-reports/" + uri.getLastPathSegment());
        assertTrue(cached.isFile());

        activity.home();
        Run.click(activity, "Delete store");
        EditText typed = Screens.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // Deleting a store needs its name typed into the confirmation dialog.
        typed.setText(activity.store.name());
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Deletion completes in the background; activity.store becomes null once it has.
        Run.until(() -> activity.store == null);
        assertTrue(!cached.exists());
        try {
            // Opening the URI must throw FileNotFoundException. If it opens, the AssertionError is
            // not caught by this catch and fails the test.
            closeQuietly(activity.getContentResolver().openInputStream(uri));
            throw new AssertionError("The deleted store's report is still served");
        } catch (FileNotFoundException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
