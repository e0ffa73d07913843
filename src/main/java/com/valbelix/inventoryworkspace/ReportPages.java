/*
 * Breaks text into lines that fit a measured width and groups them into fixed-size pages.
 * paginate() runs each input line through wrap() and fills pages in order, checking for
 * cancellation before placing every wrapped line. selected() tests a page number against print
 * ranges.
 */
package com.valbelix.inventoryworkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** UTF-16 text wrapping and line pagination for printed reports. */
public final class ReportPages {
    public interface Measure {
        float width(String text);
    }

    private ReportPages() {
    }

    /**
     * Each newline-separated piece wraps on its own, and split with -1 keeps trailing empty lines.
     * The cut shrinks one code point at a time, so surrogate pairs stay whole, then moves back to
     * the last space if one lies after position 0. With room for four characters, "ab cd" cuts at
     * 4, backs up to the space at 2, and gives "ab" then "cd". Throws when even one code point is
     * too wide.
     */
    public static List<String> wrap(String value, float maximumWidth, Measure measure) {
        if (maximumWidth <= 0) throw new IllegalArgumentException("Invalid printable width.");
        List<String> lines = new ArrayList<>();
        for (String source : value.split("\n", -1)) {
            String remaining = source;
            if (remaining.isEmpty()) {
                lines.add("");
                continue;
            }
            while (!remaining.isEmpty()) {
                int cut = remaining.length();
                while (cut > 0 && measure.width(remaining.substring(0, cut)) > maximumWidth) {
                    cut = remaining.offsetByCodePoints(cut, -1);
                }
                if (cut == 0) throw new IllegalArgumentException("Printable area too narrow.");
                if (cut < remaining.length()) {
                    int space = remaining.lastIndexOf(' ', cut - 1);
                    if (space > 0) cut = space;
                }
                lines.add(remaining.substring(0, cut).trim());
                remaining = remaining.substring(cut).trim();
            }
        }
        return lines;
    }

    public static List<List<String>> paginate(List<String> lines, float maximumWidth, int linesPerPage,
                                              Measure measure, BooleanSupplier cancelled) {
        if (linesPerPage < 1) throw new IllegalArgumentException("Printable area too short.");
        List<List<String>> pages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        for (String line : lines) {
            for (String wrapped : wrap(line, maximumWidth, measure)) {
                if (cancelled.getAsBoolean()) throw new CancellationException();
                if (page.size() == linesPerPage) {
                    pages.add(Collections.unmodifiableList(page));
                    page = new ArrayList<>();
                }
                page.add(wrapped);
            }
        }
        // Empty input still yields one empty page, and a full last page leaves no empty page
        // behind it.
        if (!page.isEmpty() || pages.isEmpty()) pages.add(Collections.unmodifiableList(page));
        return Collections.unmodifiableList(pages);
    }

    /** Whether the page lies within any of the inclusive ranges. */
    public static boolean selected(int page, int[][] ranges) {
        // Each range is [first, last]; a reversed pair such as {5, 3} matches nothing.
        for (int[] range : ranges) if (page >= range[0] && page <= range[1]) return true;
        return false;
    }
}
