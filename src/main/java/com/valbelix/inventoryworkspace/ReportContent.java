/*
 * A text report source; document() turns its title, headers, column heading and lines into
 * one-column rows.
 */
package com.valbelix.inventoryworkspace;

import java.util.List;

public interface ReportContent {
    String title();

    List<String> printHeaders();

    String columns();

    List<String> printLines();

    default ReportDocument document() {
        return ReportDocument.text(this);
    }
}
