// Stand-in for Pdfium-Android's PdfDocument (its Android-only native libraries cannot load here); holds an Apache PDFBox document.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;

/** An open PDF document, created and closed by PdfiumCore. */
public class PdfDocument {
    /** Document information; nothing is read into it here. */
    public static class Meta {
    }

    /** An outline entry; no outline is read here. */
    public static class Bookmark {
    }

    /** A link on a page: a target page or a URI, with its bounds in page coordinates. */
    public static class Link {
        private final RectF mBounds;
        private final Integer mDestPageIdx;
        private final String mUri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            mBounds = bounds;
            mDestPageIdx = destPageIdx;
            mUri = uri;
        }

        public RectF getBounds() {
            return mBounds;
        }

        public Integer getDestPageIdx() {
            return mDestPageIdx;
        }

        public String getUri() {
            return mUri;
        }
    }

    final PDDocument mDocument;
    /** The descriptor the document was read from, closed with the document; null for byte data. */
    final ParcelFileDescriptor mFileDescriptor;

    PdfDocument(PDDocument document, ParcelFileDescriptor fileDescriptor) {
        mDocument = document;
        mFileDescriptor = fileDescriptor;
    }
}
