/*
 * Keeps a list of white ARGB bitmaps per handle; nativeStartPage gives Android's Canvas a raster
 * canvas on the newest bitmap, and nativeWriteTo makes each bitmap one lossless image page,
 * dropping alpha.
 */
package stubserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Host stand-in (Robolectric shadow) for the native side of android.graphics.pdf.PdfDocument, which
 * Robolectric lacks: each page's canvas draws into a bitmap, and writeTo saves the pages as a PDF
 * (pdfbox), one image a page. Needs Robolectric's native graphics (@GraphicsMode(NATIVE)).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private static final Map<Long, List<Bitmap>> documents = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    @Implementation
    protected long nativeCreateDocument() {
        long handle = nextHandle.getAndIncrement();
        documents.put(handle, new ArrayList<>());
        return handle;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        documents.get(document).add(page);
        long bitmap = ReflectionHelpers.callInstanceMethod(page, "getNativeInstance");
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, bitmap));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap page : documents.get(document)) {
                int w = page.getWidth();
                int h = page.getHeight();
                int[] pixels = new int[w * h];
                page.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                PDPage pdfPage = new PDPage(new PDRectangle(w, h));
                pdf.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, w, h);
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        documents.remove(document);
    }
}
