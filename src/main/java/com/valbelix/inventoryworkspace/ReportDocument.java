/*
 * Immutable print model of a report: business name, title, detail lines, column headings and rows,
 * each copied into an unmodifiable list on construction.
 */
package com.valbelix.inventoryworkspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ReportDocument {
    public static final class Row {
        public final List<String> cells;
        public final boolean emphasis;
        public final boolean total;

        /**
         * Clones the varargs array, so later changes to the caller's array do not reach cells.
         */
        public Row(boolean emphasis, boolean total, String... cells) {
            this.cells = Collections.unmodifiableList(Arrays.asList(cells.clone()));
            this.emphasis = emphasis;
            this.total = total;
        }
    }

    public final String business;
    public final String title;
    public final List<String> details;
    public final List<String> columns;
    public final List<Row> rows;

    public ReportDocument(String business, String title, List<String> details, List<String> columns, List<Row> rows) {
        this.business = business;
        this.title = title;
        this.details = Collections.unmodifiableList(new ArrayList<>(details));
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
    }

    /**
     * Each print line becomes a plain one-cell row, the header lines become details, and columns()
     * becomes the only heading. ReportLayout therefore gives the result a single full-width
     * column.
     */
    public static ReportDocument text(ReportContent report) {
        List<Row> rows = new ArrayList<>();
        for (String line : report.printLines()) rows.add(new Row(false, false, line));
        return new ReportDocument("", report.title(), report.printHeaders(),
                Collections.singletonList(report.columns()), rows);
    }
}
