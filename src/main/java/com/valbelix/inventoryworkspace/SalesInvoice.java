/*
 * Builds a printable sales invoice from a checkout JSON object. The constructor checks that the
 * checkout is in a completed state, then validates every event as a counted sale with a unique id
 * and a price in one shared currency. It totals the line amounts in exact integer minor units and
 * fixes the rows, ending with a TOTAL row, into one ReportDocument. Any problem throws
 * IllegalArgumentException, so an instance exists only for a checkout that passed every check. The
 * ReportContent methods then return views of that fixed data.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sales invoice built from the sale events of a completed checkout. */
public final class SalesInvoice implements ReportContent {
    public final String reference;
    public final String business;
    public final String status;
    public final String date;
    public final String total;
    public final List<ReportDocument.Row> rows;
    private final ReportDocument document;

    private SalesInvoice(JSONObject checkout) {
        reference = Rules.text(checkout.optString("checkout_id"), 80, true);
        business = checkout.optString("business");
        String saleState = checkout.optString("status");
        if (!Arrays.asList("pending", "local only", "applied", "duplicate",
            "imported").contains(saleState)) {
            throw new IllegalArgumentException(
                "This checkout is held or no longer a completed sale.");
        }
        status = "imported".equals(saleState)
            ? "Imported local history - original saved prices"
            : "pending".equals(saleState) ? "Pending server verification"
            : "local only".equals(saleState) ? "Local test · On this device only"
            : "Confirmed";
        // client_time is an ISO instant shown in the checkout's own zone, or Asia/Manila when none
        // is saved; a missing or malformed value throws from the java.time parsers.
        date = Instant.parse(checkout.optString("client_time"))
            .atZone(ZoneId.of(checkout.optString("time_zone", "Asia/Manila")))
            .format(DateTimeFormatter.ofPattern(
                "yyyy-MM-dd HH:mm z", Locale.ROOT));
        JSONArray events = checkout.optJSONArray("events");
        if (events == null || events.length() == 0)
            throw new IllegalArgumentException("Sale snapshots unavailable.");
        List<ReportDocument.Row> invoiceRows = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        BigInteger amount = BigInteger.ZERO;
        String currency = "";
        for (int r = 0; r < events.length(); r++) {
            JSONObject event = Json.at(events, r);
            // The false argument skips the server time and sequence checks.
            SalesPolicy.validate(event, false);
            // ids.add returns false for a repeated event id, so a duplicated event rejects the
            // whole invoice.
            if (!"sale".equals(event.optString("kind"))
                || !SalesPolicy.counted(event.optString("status"))
                || !ids.add(event.optString("id"))
                || event.isNull("amount_minor"))
                throw new IllegalArgumentException("Invoice snapshots need review.");
            // The first event fixes the currency, and every later event must match it.
            if (currency.isEmpty()) currency = event.optString("currency");
            else if (!currency.equals(event.optString("currency")))
                throw new IllegalArgumentException("Invoice currencies differ.");
            // Unit price times quantity in thousandths, rounded half up: 250 minor units at 1500
            // milli gives 375.
            BigInteger lineAmount = SalesPolicy.value(
                SalesPolicy.integer(event.opt("amount_minor")),
                SalesPolicy.integer(event.opt("quantity_milli")));
            // BigInteger keeps the running total exact however many lines are added.
            amount = amount.add(lineAmount);
            invoiceRows.add(new ReportDocument.Row(false, false, new String[] {
                event.optString("product_name"),
                currency + " " + SalesReport.formatMoney(
                    SalesPolicy.integer(event.opt("amount_minor"))),
                SalesPolicy.displayQuantity(event.opt("quantity_milli"))
                    + (event.optString("unit").isEmpty()
                    ? "" : " " + event.optString("unit")),
                currency + " " + SalesReport.formatMoney(lineAmount)}));
        }
        total = currency + " " + SalesReport.formatMoney(amount);
        invoiceRows.add(new ReportDocument.Row(true, true, new String[] {"TOTAL", "", "", total}));
        rows = Collections.unmodifiableList(invoiceRows);
        List<String> detail = Arrays.asList("Date: " + date, "Reference: " + reference, status);
        List<String> header = Arrays.asList(
            "Item", "Unit price", "Qty", "Amount");
        document = new ReportDocument(business, title(), detail, header, rows);
    }

    public static SalesInvoice create(JSONObject checkout) {
        // Construction works on the result of Json.copy rather than on the caller's object.
        return new SalesInvoice(Json.copy(checkout));
    }

    @Override
    public ReportDocument document() { return document; }

    @Override
    public String columns() { return "Item | Unit price | Qty | Amount"; }

    /**
     * The detail lines: date, reference and status label.
     */
    @Override
    public List<String> printHeaders() { return document.details; }

    @Override
    public List<String> printLines() {
        List<String> lines = new ArrayList<>();
        // Each row, the TOTAL row included, becomes one line with its cells joined by " | ".
        for (ReportDocument.Row row : rows) lines.add(String.join(" | ", row.cells));
        return lines;
    }

    @Override
    public String title() { return "Sales invoice"; }
}
