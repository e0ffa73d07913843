// Stand-in for Android's PDF writer under Robolectric: a shadow of android.graphics.pdf.PdfDocument
// (and so of android.print.pdf.PrintedPdfDocument, which inherits every method it shadows). Each
// page is drawn onto a bitmap (real pixels under @GraphicsMode(NATIVE)), and writeTo writes a plain
// PDF with one page per finished page, sized from its PageInfo in points, holding that bitmap as a
// full-page /FlateDecode RGB image. For tests and the start command; not part of the app.
package standin.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Only startPage and the native layer are replaced. finishPage, writeTo, getPages, close and the
 * CloseGuard run the framework's own Java code, so every check ("document is closed!", "Current
 * page not finished!", "invalid page", "page already finished", ...) behaves as on a device.
 * Pages are rendered at {@code standin.pdf.dpi} (system property, default 144, i.e. 2 pixels per
 * point).
 */
@Implements(PdfDocument.class)
public class PdfDocumentShadow {
    private static final AtomicLong HANDLES = new AtomicLong(0x5DF0000L);

    @RealObject private PdfDocument real;

    private final List<PageImage> images = new ArrayList<>();
    private Bitmap currentBitmap;
    private PdfDocument.PageInfo currentInfo;

    /** The document handle only has to be non-zero: zero is how the real class marks "closed". */
    @Implementation
    protected long nativeCreateDocument() {
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        ReflectionHelpers.callInstanceMethod(real, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(real, "throwIfCurrentPageNotFinished");
        if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
        // Drawing is rasterised here: at the default 144 dpi a 612 x 792 point page becomes a 1224
        // x 1584 pixel bitmap, while a device's page canvas records the drawing as PDF content
        // that has no pixel size.
        float scale = dpi() / 72f;
        int pixelWidth = Math.max(1, Math.round(pageInfo.getPageWidth() * scale));
        int pixelHeight = Math.max(1, Math.round(pageInfo.getPageHeight() * scale));
        Bitmap bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Rect content = pageInfo.getContentRect();
        PageCanvas canvas = new PageCanvas(bitmap, content.width(), content.height());
        // As on a device, drawing happens in content-rect coordinates, clipped to the content rect.
        canvas.scale(scale, scale);
        canvas.translate(content.left, content.top);
        canvas.clipRect(0, 0, content.width(), content.height());
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, canvas),
            ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        currentBitmap = bitmap;
        currentInfo = pageInfo;
        return page;
    }

    /** Called by the real finishPage once its checks pass, just before the page's canvas is released. */
    @Implementation
    protected void nativeFinishPage(long document) {
        if (currentBitmap == null) return;
        images.add(PageImage.encode(currentBitmap, currentInfo));
        // Not recycled here: the page's canvas still points at it until the real code releases it.
        currentBitmap = null;
        currentInfo = null;
    }

    /** Called by the real writeTo once its checks pass. */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        // Each page comes out as one full-page image, so text drawn on the page cannot be selected
        // or extracted from this PDF, unlike the output of a device's PdfDocument.
        new Writer(out, chunk).document(images);
    }

    /** Called by the real close (and finalizer) while the handle is still open. */
    @Implementation
    protected void nativeClose(long document) {
        images.clear();
        currentBitmap = null;
        currentInfo = null;
    }

    private static float dpi() {
        try {
            float value = Float.parseFloat(System.getProperty("standin.pdf.dpi", "144"));
            return value >= 18 && value <= 1200 ? value : 144;
        } catch (NumberFormatException e) {
            return 144;
        }
    }

    /** The page canvas reports the content size in points, like the device's recording canvas. */
    private static final class PageCanvas extends Canvas {
        private final int contentWidth;
        private final int contentHeight;
        private final boolean ready;

        PageCanvas(Bitmap bitmap, int contentWidth, int contentHeight) {
            super(bitmap);
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
            ready = true;
        }

        @Override public int getWidth() { return contentWidth; }
        @Override public int getHeight() { return contentHeight; }

        @Override public void setBitmap(Bitmap bitmap) {
            if (ready) throw new UnsupportedOperationException();
            super.setBitmap(bitmap);
        }
    }

    /** One finished page: its size in points and its pixels as deflated 8-bit RGB. */
    static final class PageImage {
        final int width;
        final int height;
        final int pixelWidth;
        final int pixelHeight;
        final byte[] data;

        private PageImage(int width, int height, int pixelWidth, int pixelHeight, byte[] data) {
            this.width = width;
            this.height = height;
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
            this.data = data;
        }

        static PageImage encode(Bitmap bitmap, PdfDocument.PageInfo info) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] row = new int[w];
            byte[] rgb = new byte[w * 3];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
            try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater, 65536)) {
                for (int y = 0; y < h; y++) {
                    bitmap.getPixels(row, 0, w, 0, y, w, 1);
                    for (int x = 0; x < w; x++) {
                        int c = row[x];
                        int a = c >>> 24;
                        // Composite anything translucent over white paper.
                        rgb[x * 3] = (byte) over(a, (c >> 16) & 0xff);
                        rgb[x * 3 + 1] = (byte) over(a, (c >> 8) & 0xff);
                        rgb[x * 3 + 2] = (byte) over(a, c & 0xff);
                    }
                    out.write(rgb);
                }
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            } finally {
                deflater.end();
            }
            return new PageImage(info.getPageWidth(), info.getPageHeight(), w, h, bytes.toByteArray());
        }

        private static int over(int alpha, int value) {
            return alpha == 255 ? value : (value * alpha + 255 * (255 - alpha) + 127) / 255;
        }
    }

    /** Minimal PDF 1.4 writer: catalog, page tree, and per page a content stream and an image. */
    private static final class Writer {
        private final OutputStream out;
        private final byte[] chunk;
        private final List<Long> offsets = new ArrayList<>();
        private long position;

        Writer(OutputStream out, byte[] chunk) {
            this.out = out;
            this.chunk = chunk != null && chunk.length > 0 ? chunk : new byte[4096];
        }

        void document(List<PageImage> pages) throws IOException {
            int count = pages.size();
            // Objects: 1 catalog, 2 page tree, 3 info, then page, contents, image for each page.
            raw("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
            object(1, "<< /Type /Catalog /Pages 2 0 R >>");
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < count; i++) kids.append(i == 0 ? "" : " ").append(4 + 3 * i).append(" 0 R");
            object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>");
            object(3, "<< /Producer (Robolectric PDF stand-in) >>");
            for (int i = 0; i < count; i++) {
                PageImage page = pages.get(i);
                int pageObject = 4 + 3 * i;
                object(pageObject, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.width + " "
                    + page.height + "] /Resources << /XObject << /Im0 " + (pageObject + 2)
                    + " 0 R >> >> /Contents " + (pageObject + 1) + " 0 R >>");
                byte[] contents = ("q\n" + page.width + " 0 0 " + page.height + " 0 0 cm\n/Im0 Do\nQ\n")
                    .getBytes(StandardCharsets.ISO_8859_1);
                stream(pageObject + 1, "<< /Length " + contents.length + " >>", contents);
                stream(pageObject + 2, "<< /Type /XObject /Subtype /Image /Width " + page.pixelWidth
                    + " /Height " + page.pixelHeight + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
                    + " /Filter /FlateDecode /Length " + page.data.length + " >>", page.data);
            }
            long xref = position;
            StringBuilder table = new StringBuilder("xref\n0 ").append(offsets.size() + 1)
                .append("\n0000000000 65535 f \n");
            for (long offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
            table.append("trailer\n<< /Size ").append(offsets.size() + 1)
                .append(" /Root 1 0 R /Info 3 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
            raw(table.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        private void object(int number, String body) throws IOException {
            begin(number);
            raw((body + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }

        private void stream(int number, String dictionary, byte[] data) throws IOException {
            begin(number);
            raw((dictionary + "\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
            raw(data);
            raw("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }

        private void begin(int number) throws IOException {
            if (offsets.size() != number - 1) throw new IllegalStateException("PDF objects out of order");
            offsets.add(position);
            raw((number + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1));
        }

        /** Writes through the document's chunk buffer, as the device's writer does. */
        private void raw(byte[] data) throws IOException {
            for (int offset = 0; offset < data.length; offset += chunk.length) {
                int length = Math.min(chunk.length, data.length - offset);
                System.arraycopy(data, offset, chunk, 0, length);
                out.write(chunk, 0, length);
            }
            position += data.length;
        }
    }
}
