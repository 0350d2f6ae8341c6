/*
 * Stand-in for the platform's PDF renderer (android.graphics.pdf.PdfRenderer) under Robolectric, which has no
 * PDF back end. PDFBox reads the document. Only the members the app calls are here.
 */
package app.evrorio.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Like the platform, the renderer owns the descriptor: it closes it on close and on a failed load.
        this.input = input;
        try {
            // Not closed here: the descriptor stays the caller's until close.
            FileInputStream stream = new FileInputStream(input.getFileDescriptor());
            stream.getChannel().position(0);
            document = Loader.loadPDF(stream.readAllBytes());
        } catch (InvalidPasswordException e) {
            input.close();
            throw new SecurityException("password required or incorrect password");
        } catch (IOException e) {
            input.close();
            throw new IOException("file not in PDF format or corrupted", e);
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {real, index});
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }
}
