/*
 * Stand-in for the device's PDF renderer (not the platform's): Robolectric ships no working
 * android.graphics.pdf.PdfRenderer (its constructor needs the device's native PDF engine), so this
 * shadow, registered in robolectric.properties, opens the file with pdfbox-android, which the app
 * already uses for PDF text, and draws each page with it. Page sizes are in points (1/72 inch), as
 * on a device; one page may be open at a time; render with no transform fills the bitmap.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class PdfRendererShadow {
    @RealObject PdfRenderer real;
    PDDocument doc;
    PdfRenderer.Page open;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        in.getChannel().position(0);
        doc = PDDocument.load(in);
    }

    @Implementation
    protected int getPageCount() {
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (doc == null) throw new IllegalStateException("Already closed");
        if (open != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        open = Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
        return open;
    }

    @Implementation
    protected void close() throws IOException {
        if (doc != null) doc.close();
        doc = null;
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageShadow {
        PdfRendererShadow owner;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        PDRectangle box() {
            return owner.doc.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) {
            Canvas c = new Canvas(dest);
            if (clip != null) c.clipRect(clip);
            if (transform != null) c.concat(transform);
            else c.scale(dest.getWidth() / box().getWidth(), dest.getHeight() / box().getHeight());
            try {
                new PDFRenderer(owner.doc).renderPageToGraphics(index, new Paint(), c);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected void close() {
            owner.open = null;
        }
    }
}
