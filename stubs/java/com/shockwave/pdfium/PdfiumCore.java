// Stand-in for Pdfium-Android's PdfiumCore (its Android-only native libraries cannot load here). Documents are opened with
// Apache PDFBox, which gives the page count and page sizes and renders the pages; no links, outline or document
// information are read.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Opens PDF documents and answers page questions about them. */
public class PdfiumCore {
    /**
     * The context is unused here; Pdfium-Android reads the screen density from it and later uses
     * that density to size pages.
     */
    public PdfiumCore(Context context) {
    }

    /** Reads the whole file from the descriptor, which stays open until closeDocument. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        byte[] data = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        return new PdfDocument(Loader.loadPDF(data, password == null ? "" : password), fd);
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        return new PdfDocument(Loader.loadPDF(data, password == null ? "" : password), null);
    }

    public int getPageCount(PdfDocument doc) {
        return doc.mDocument.getNumberOfPages();
    }

    /** The page index serves as the page handle. */
    public long openPage(PdfDocument doc, int pageIndex) {
        // Nothing is opened or kept here. Pdfium-Android's renderPageBitmap needs the page to be
        // opened by this call first.
        return pageIndex;
    }

    /** Size in points of the page's visible area, width and height swapped for 90 and 270 degree rotation. */
    public Size getPageSize(PdfDocument doc, int index) {
        // Pdfium-Android gives the size in pixels at the screen density. Here it stays in points,
        // so a 612 x 792 letter page is reported as 612 x 792 on any screen.
        PDPage page = doc.mDocument.getPage(index);
        PDRectangle box = page.getCropBox();
        int width = Math.round(box.getWidth());
        int height = Math.round(box.getHeight());
        if (page.getRotation() % 180 != 0) {
            return new Size(height, width);
        }
        return new Size(width, height);
    }

    /** Fills the bitmap white and draws the page on it at drawSizeX x drawSizeY, its top left at startX, startY. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY,
                                 boolean renderAnnot) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.translate(startX, startY);
        Size size = getPageSize(doc, pageIndex);
        PDFRenderer renderer = new PDFRenderer(doc.mDocument);
        renderer.setAnnotationsFilter(annotation -> renderAnnot);
        try {
            renderer.renderPageToGraphics(pageIndex, graphics, drawSizeX / (float) size.getWidth(), drawSizeY / (float) size.getHeight());
        } catch (IOException e) {
            // The page stays white.
        }
        graphics.dispose();
        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    /**
     * Maps a rectangle in page points (origin bottom left) to the device area startX, startY,
     * sizeX x sizeY (origin top left). The rotation is not applied.
     */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY, int rotate,
                                 RectF coords) {
        Size page = getPageSize(doc, pageIndex);
        float scaleX = sizeX / (float) page.getWidth();
        float scaleY = sizeY / (float) page.getHeight();
        return new RectF(startX + coords.left * scaleX, startY + (page.getHeight() - coords.top) * scaleY,
                startX + coords.right * scaleX, startY + (page.getHeight() - coords.bottom) * scaleY);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.mDocument.close();
            if (doc.mFileDescriptor != null) {
                doc.mFileDescriptor.close();
            }
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
