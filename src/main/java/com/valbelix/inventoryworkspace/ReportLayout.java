/*
 * Turns a ReportDocument into pages of line, rect and text commands placed in a width by height
 * area, with Measure sizing the text. create() starts the first page, places each row, then makes
 * a second pass to add footers once the page total is known. Each newPage() repeats the business
 * name, title, details and column header band, and sets bodyTop where rows begin; row() splits
 * rows that do not fit across pages. The cancelled supplier is polled at each page and row step.
 */
package com.valbelix.inventoryworkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/** Deterministic paginator that lays out a report document as drawing commands. */
public final class ReportLayout {
    public interface Measure { float width(String value, float size, boolean bold); }

    /**
     * One drawing instruction of kind line, rect or text; for text, x and y give the left end of
     * the baseline.
     */
    public static final class Command {
        public final String kind;
        public final String text;
        public final float x;
        public final float y;
        public final float width;
        public final float height;
        public final float size;
        public final boolean bold;
        public final int color;

        Command(String kind, String text, float x, float y, float width, float height,
                float size, int color, boolean bold) {
            this.kind = kind;
            this.text = text;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.size = size;
            this.color = color;
            this.bold = bold;
        }
    }

    public static final class Page {
        public final List<Command> commands = new ArrayList<>();
    }

    private static final int INK = 0xff0b1b43, MUTED = 0xff56698e, LINE = 0xffdde5ee,
            TEAL = 0xff008e9b;
    private final ReportDocument document;
    private final float width;
    private final float height;
    private final Measure measure;
    private final BooleanSupplier cancelled;
    private final List<Page> pages = new ArrayList<>();
    private Page page;
    private float y;
    private float bodyTop;
    private float[] widths;

    private ReportLayout(ReportDocument document, float width, float height,
                         Measure measure, BooleanSupplier cancelled) {
        this.document = document;
        this.width = width;
        this.height = height;
        this.measure = measure;
        this.cancelled = cancelled;
    }

    private void cancelled() {
        if (cancelled.getAsBoolean()) throw new CancellationException();
    }

    /**
     * Rejects areas smaller than 200 by 250. Footers use the bottom 18 units: a rule at height-18,
     * then the title on the left and a right-aligned Page n of N at height-4. row() stops 30 above
     * the bottom to leave room for them.
     */
    public static List<Page> create(ReportDocument document, float width, float height,
                                    Measure measure, BooleanSupplier cancelled) {
        if (width < 200 || height < 250) throw new IllegalArgumentException("Printable area is too small.");
        ReportLayout layout = new ReportLayout(document, width, height, measure, cancelled);
        layout.newPage();
        int index = 0;
        for (ReportDocument.Row row : document.rows) layout.row(row, index++);
        for (int number = 0; number < layout.pages.size(); number++) {
            Page current = layout.pages.get(number);
            layout.page = current;
            layout.line(height - 18, LINE);
            layout.text(document.title, 0, height - 4, 8, false, MUTED);
            String footer = "Page " + (number + 1) + " of " + layout.pages.size();
            layout.text(footer, width - measure.width(footer, 8, false), height - 4, 8, false, MUTED);
        }
        return Collections.unmodifiableList(layout.pages);
    }

    private void line(float lineY, int color) {
        page.commands.add(new Command("line", "", 0, lineY, width, 0, 0, color, false));
    }

    /**
     * Header lines advance y by 20, 25 and 13 for the 16, 21 and 9.5 sizes, followed by a teal
     * rule and the column band. Header cells wrap to the column width minus 14, leaving 7 units of
     * padding on each side; the first column is left-aligned and the others are right-aligned.
     */
    private void newPage() {
        cancelled();
        page = new Page();
        pages.add(page);
        y = 18;
        if (!document.business.isEmpty()) {
            for (String line : wrap(document.business, width, 16, true)) {
                text(line, 0, y, 16, true, INK);
                y += 20;
            }
            y += 5;
        }
        for (String line : wrap(document.title, width, 21, true)) {
            text(line, 0, y, 21, true, INK);
            y += 25;
        }
        y += 3;
        for (String detail : document.details) {
            for (String line : wrap(detail, width, 9.5f, false)) {
                text(line, 0, y, 9.5f, false, MUTED);
                y += 13;
            }
        }
        line(y + 7, TEAL);
        y += 12;
        int count = document.columns.size();
        // Four columns get 40/21/17/22 percent of the width, which sums to 100. Any other count
        // gets one full-width column, headed by the first column name alone.
        widths = count == 4 ? new float[]{width * .40f, width * .21f, width * .17f, width * .22f}
                : new float[]{width};
        // With zero headings the band is still drawn, 27 units tall, but holds no text.
        count = Math.min(count, widths.length);
        List<List<String>> headerLines = new ArrayList<>();
        int headerHeight = 1;
        for (int column = 0; column < count; column++) {
            List<String> value = wrap(document.columns.get(column), widths[column] - 14, 9.5f, true);
            headerLines.add(value);
            headerHeight = Math.max(headerHeight, value.size());
        }
        headerHeight = headerHeight * 13 + 14;
        rect(0, y, width, headerHeight, TEAL);
        float cursor = 0;
        for (int column = 0; column < count; column++) {
            int line = 0;
            for (String value : headerLines.get(column)) {
                float x = column == 0 ? cursor + 7
                        : cursor + widths[column] - 7 - measure.width(value, 9.5f, true);
                text(value, x, y + 16 + line * 13, 9.5f, true, 0xffffffff);
                line++;
            }
            cursor += widths[column];
        }
        y += headerHeight;
        bodyTop = y;
        // Requiring at least 65 units below bodyTop keeps row() from looping: a fresh page then
        // has 65 - 30 = 35 available, and (35 - 16) / 14 rounds down to one line.
        if (height - y < 65) throw new IllegalArgumentException("Printable area too short for report headings.");
    }

    private void rect(float offsetX, float top, float rectWidth, float rectHeight, int color) {
        page.commands.add(new Command("rect", "", offsetX, top, rectWidth, rectHeight, 0, color, false));
    }

    /**
     * Wraps every cell to its column, treating missing cells as blank and ignoring extra cells,
     * then emits the row in blocks of 14 units per line plus 16 of padding. A row that would fit
     * on a fresh page moves there whole, while a taller one is split. With height 800, bodyTop 150
     * and y 760, a three-line row needs 58 but has only 10; since 58 fits within 620, it starts a
     * new page.
     */
    private void row(ReportDocument.Row row, int index) {
        cancelled();
        float size = row.total ? 12 : 10;
        List<List<String>> wrapped = new ArrayList<>();
        int lines = 1;
        for (int column = 0; column < widths.length; column++) {
            String value = column < row.cells.size() ? row.cells.get(column) : "";
            List<String> parts = wrap(value, widths[column] - 14, size, row.emphasis);
            wrapped.add(parts);
            lines = Math.max(lines, parts.size());
        }
        int emitted = 0;
        while (emitted < lines) {
            cancelled();
            int remaining = lines - emitted;
            float needed = remaining * 14 + 16;
            float available = height - 30 - y;
            float freshAvailable = height - 30 - bodyTop;
            if (needed > available && needed <= freshAvailable) {
                newPage();
                available = height - 30 - y;
            }
            // The number of lines that fit here; fewer than one means starting a new page and
            // trying again.
            int limit = (int) ((available - 16) / 14);
            if (limit < 1) {
                newPage();
                continue;
            }
            int take = Math.min(limit, remaining);
            float block = take * 14 + 16;
            // Totals get a teal rule and tint, emphasised rows a light fill, and other odd-indexed
            // rows a zebra stripe.
            if (row.total) {
                line(y, TEAL);
                rect(0, y, width, block, 0xffe9f5f5);
            } else if (row.emphasis) {
                rect(0, y, width, block, 0xffedf3f8);
            } else if (index % 2 == 1) {
                rect(0, y, width, block, 0xfff7f9fc);
            }
            float cursor = 0;
            for (int column = 0; column < widths.length; column++) {
                List<String> parts = wrapped.get(column);
                for (int line = 0; line < take; line++) {
                    int partIndex = emitted + line;
                    if (partIndex < parts.size()) {
                        String value = parts.get(partIndex);
                        float x = column == 0 ? cursor + 7
                                : cursor + widths[column] - 7 - measure.width(value, size, row.emphasis);
                        text(value, x, y + 19 + line * 14, size, row.emphasis, INK);
                    }
                }
                cursor += widths[column];
            }
            y += block;
            line(y, LINE);
            emitted += take;
            // Continues the remaining lines of a split row on the next page, below the repeated
            // header.
            if (emitted < lines) newPage();
        }
    }

    private void text(String value, float offsetX, float baseline, float size, boolean bold, int color) {
        page.commands.add(new Command("text", value, offsetX, baseline, 0, 0, size, color, bold));
    }

    /**
     * Adapts ReportPages.wrap to this font size and weight; wrap throws when a single character
     * cannot fit.
     */
    private List<String> wrap(String value, float maximum, float size, boolean bold) {
        return ReportPages.wrap(value, maximum, text -> measure.width(text, size, bold));
    }
}
