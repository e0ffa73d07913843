/*
 * Builds a 40-row sales report plus a total row, renders it through ReportPrint and checks the PDF
 * bytes it produces. The bytes are read as ISO-8859-1 text so that regular expressions can find
 * PDF dictionaries. One test writes the share file directly. The other drives printing through
 * PrintManager and reads the file that PrintManagerShadow records. pageCount checks the page
 * tree's count against the page objects, and inkedFraction inflates the first page image to
 * measure how much of it is not white.
 */
package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.print.PrintManagerShadow;

/** Share-as-PDF and printing of a report, through the PDF writer and print spooler stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportPdfTest {
    /** 40 item rows and a total: more than one A4 page. */
    private static ReportContent report() {
        // Each amount is computed as a double, so item 3 reads "PHP 37.5". The total row's literal
        // matches the sum: 12.5 × (1 + … + 40) = 12.5 × 820 = 10,250.
        List<ReportDocument.Row> rows = new ArrayList<>();
        for (int i = 1; i <= 40; i++) {
            rows.add(new ReportDocument.Row(false, false,
                "Item " + i, "PHP 12.50", i + " pcs", "PHP " + (i * 12.5)));
        }
        rows.add(new ReportDocument.Row(true, true, "TOTAL", "", "", "PHP 10,250.00"));
        ReportDocument document = new ReportDocument("Corner Store", "Sales report",
            Arrays.asList("Start: 2025-01-01 00:00", "End: 2025-01-31 23:59"),
            Arrays.asList("Item", "Unit price", "Qty sold", "Amount"), rows);
        // columns repeats the header list joined with " | ", and printLines answers an empty list.
        return new ReportContent() {
            @Override public String title() { return document.title; }
            @Override public List<String> printHeaders() { return document.details; }
            @Override public String columns() { return "Item | Unit price | Qty sold | Amount"; }
            @Override public List<String> printLines() { return new ArrayList<>(); }
            @Override public ReportDocument document() { return document; }
        };
    }

    @Test
    public void shareWritesAPdfWithTheReportPages() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = PdfCache.file(activity.getCacheDir(), "0b6f2c1e-4a1d-4c3b-9d2e-1f2a3b4c5d6e.pdf");
        // The third constructor argument is a supplier that always answers true.
        new ReportPrint(activity, report(), () -> true).writeShared(file);

        // ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets.
        // inkedFraction relies on this to cut the binary image stream back out.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.trim().endsWith("%%EOF"));
        int pages = pageCount(pdf);
        assertTrue("expected the 41 rows to need several pages, got " + pages, pages >= 2);
        // 595 × 841 points is the A4 size in whole PDF points.
        assertTrue(pdf.contains("/MediaBox [0 0 595 841]"));
        // More than 1% of the first page image's pixels must be non-white.
        assertTrue("the first page should have ink on it", inkedFraction(pdf) > 0.01);
    }

    @Test
    public void printDrivesTheAdapterIntoASpooledPdf() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrintManager printing = activity.getSystemService(PrintManager.class);
        // ReportPrint is passed as the print document adapter, and ReportPrint.defaults() supplies
        // the print attributes.
        PrintJob job = printing.print("Sales report",
            new ReportPrint(activity, report(), () -> true), ReportPrint.defaults());

        assertNotNull(job);
        // The job must already be completed when print returns, so the whole adapter flow runs
        // within this call.
        assertTrue(job.isCompleted());
        File file = PrintManagerShadow.lastPrintedFile();
        assertNotNull(file);
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        // The page count that the adapter reported to the print job must equal the pages actually
        // written.
        assertEquals(job.getInfo().getDocumentInfo().getPageCount(), pageCount(pdf));
    }

    private static int pageCount(String pdf) {
        // [^]]* stops at the first "]", so the Kids array and /Count must follow /Type /Pages in
        // this order within one dictionary.
        Matcher count = Pattern.compile("/Type /Pages /Kids \\[[^]]*] /Count (\\d+)").matcher(pdf);
        assertTrue("no page tree", count.find());
        int pages = Integer.parseInt(count.group(1));
        int objects = 0;
        // The trailing " /" excludes "/Type /Pages", where an "s" follows "/Page".
        for (Matcher page = Pattern.compile("/Type /Page /").matcher(pdf); page.find(); ) objects++;
        assertEquals(pages, objects);
        return pages;
    }

    /** Share of non-white pixels in the first page's image. */
    private static double inkedFraction(String pdf) throws Exception {
        // "." does not match a newline here, so /Width, /Height and /Length must sit on one line.
        // The stream data starts right after the "stream" line break.
        Matcher image = Pattern.compile("/Width (\\d+) /Height (\\d+) .*?/Length (\\d+) >>\nstream\n")
            .matcher(pdf);
        assertTrue("no page image", image.find());
        int width = Integer.parseInt(image.group(1)), height = Integer.parseInt(image.group(2));
        byte[] data = pdf.substring(image.end(), image.end() + Integer.parseInt(image.group(3)))
            .getBytes(StandardCharsets.ISO_8859_1);
        // Inflater with default settings expects zlib-wrapped data, as FlateDecode streams are.
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream rgb = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (!inflater.finished()) rgb.write(buffer, 0, inflater.inflate(buffer));
        inflater.end();
        byte[] pixels = rgb.toByteArray();
        // Three bytes per pixel (RGB, no alpha), so a 100 × 50 image must inflate to exactly
        // 15,000 bytes.
        assertEquals(width * height * 3, pixels.length);
        int inked = 0;
        for (int i = 0; i < pixels.length; i += 3) {
            // A pixel counts as inked if any channel is below 200. The & 0xff turns a signed byte
            // such as -56 into 200.
            if ((pixels[i] & 0xff) < 200 || (pixels[i + 1] & 0xff) < 200 || (pixels[i + 2] & 0xff) < 200) inked++;
        }
        return inked / (double) (width * height);
    }
}
