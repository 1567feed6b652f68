package stub;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's PDF renderer, which Robolectric (the Android host here) does not have:
 * a Robolectric shadow of PdfRenderer and PdfRenderer.Page, with only the members ImageUtils
 * calls, handing the work on to Apache PDFBox. Registered for every run in robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer renderer;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Opens a page even while another is still open, unlike Android, which throws
    // IllegalStateException until that page is closed.
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }

  /** A page in points (1/72 inch), as PdfRenderer gives it. */
  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
      this.index = index;
    }

    private PDRectangle box() {
      return document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getWidth() {
      return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
      return (int) box().getHeight();
    }

    /** Renders the page scaled into destClip of the bitmap. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
        throws IOException {
      // transform and renderMode are ignored, and a null destClip fails here, unlike Android,
      // which applies a given transform and takes a null clip as the whole bitmap.
      int w = destClip.width();
      int h = destClip.height();
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      new PDFRenderer(document).renderPageToGraphics(index, image.createGraphics(),
          w / box().getWidth(), h / box().getHeight());
      int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
      destination.setPixels(pixels, 0, w, destClip.left, destClip.top, w, h);
    }

    @Implementation
    protected void close() {
    }
  }
}
