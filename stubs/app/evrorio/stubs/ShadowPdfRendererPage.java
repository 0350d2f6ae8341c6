/*
 * Stand-in for a page of the platform's PDF renderer (android.graphics.pdf.PdfRenderer.Page) under Robolectric,
 * which has no PDF back end. PDFBox draws the page into the given Bitmap. Only the members the app calls are here.
 */
package app.evrorio.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private PDDocument document;
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        ShadowPdfRenderer owner = Shadow.extract(renderer);
        this.document = owner.document;
        this.index = index;
        PDPage page = document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        // Sizes are in points, 1/72 inch, as on a device.
        width = (int) (turned ? box.getHeight() : box.getWidth());
        height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /** The app passes no clip and no transform: the page fills the bitmap. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        int w = destination.getWidth();
        int h = destination.getHeight();
        // PDFBox first clears the area it draws on, so the page is drawn apart and then laid over the
        // bitmap's own pixels: unpainted areas keep them, as on a device.
        BufferedImage page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = page.createGraphics();
        graphics.setBackground(new Color(0, 0, 0, 0));
        try {
            new PDFRenderer(document).renderPageToGraphics(index, graphics, (float) w / width, (float) h / height);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        BufferedImage image = ShadowPdfDocument.image(destination);
        Graphics2D over = image.createGraphics();
        over.drawImage(page, 0, 0, null);
        over.dispose();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() {}
}
