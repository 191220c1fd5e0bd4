/*
 * Shows a PDF loaded from a URI in a vertically stacked page viewer and reports results to a
 * native layer through two static native callbacks. setPdfUrl starts a load only when the URL
 * differs from the last one. When loading finishes, each page's width and height go to
 * onLoadComplete. snapshot renders the current view to a JPEG and reports the path through
 * onSnapshotComplete. The native handle and shape id are read when those callbacks fire, so they
 * should be set before loading or snapshotting. close and detaching from the window zero the
 * handle and the page count, after which scrollTo returns early.
 */
package video.pano.rtc.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.shockwave.pdfium.util.SizeF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import video.pano.rtc.impl.PLogger;

public class PanoPdfView extends PDFView {
    private static final String TAG = "PanoPdfView";

    private static final Object handleLock = new Object();

    /**
     * Page count from the last completed load. It stays 0 until a document loads and is reset to 0
     * by close and detach, so scrollTo uses it as its "document ready" guard.
     */
    private int mTotalPages = 0;

    private String mShapeId;
    // native layer handle
    private long mNativeHandle;
    /**
     * Last URL passed to setPdfUrl. It lets repeated calls with the same URL skip reloading, and
     * the error listener clears it so that URL can be retried.
     */
    private String mUrl;

    public PanoPdfView(Context context) {
        super(context, null);
    }

    public PanoPdfView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void close() {
        PLogger.i(TAG, "close");
        mNativeHandle = 0;
        mTotalPages = 0;
    }

    /**
     * The position comes from portion, which is passed to PDFView as a scroll progress over the
     * whole document.
     */
    public void scrollTo(int pageNo, float portion) {
        if (mTotalPages <= 0) {
            return;
        }

        //滑动页面
        this.setPositionOffset(portion, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Same reset as close, so a view removed from the window no longer scrolls until a new
        // load completes.
        mNativeHandle = 0;
        mTotalPages = 0;
    }

    public void setShapeId(String id) {
        mShapeId = id;
    }
    public String getShapeId() {
        return mShapeId;
    }

    public void setNativeHandle(long handle) {
        mNativeHandle = handle;
    }

    public void setPdfUrl(String url) {
        // Objects.equals also treats two nulls as equal, so calling again with the current URL,
        // null included, returns without reloading.
        if (!Objects.equals(mUrl, url)) {
            mUrl = url;
        } else {
            return;
        }

        final PDFView.Configurator configurator = this.fromUri(Uri.parse(url));

        // Pages are stacked vertically with no gap, with swiping and the scroll handle turned off.
        // This leaves positioning to scrollTo.
        configurator
                .spacing(0)
                .enableSwipe(false)
                .swipeHorizontal(false)
                .scrollHandle(null)
                .enableAntialiasing(true)
                .enableAnnotationRendering(false) // don't render annotations (such as comments, colors or forms)
        ;

        // 加载完成的回调
        configurator.onLoad(new OnLoadCompleteListener() {
            @Override
            public void loadComplete(int nbPages) {
                PLogger.i(TAG, "pdf load completed " + nbPages);
                mTotalPages = nbPages;
                // Flat array of width and height pairs in page order. For example, two pages of
                // 600x800 give {600, 800, 600, 800}, and zero pages give an empty array.
                float[] pageSizes = new float[mTotalPages*2];
                for (int i=0;i<mTotalPages;++i) {
                    SizeF sizeF = PanoPdfView.this.getPageSize(i);
                    pageSizes[i*2] = sizeF.getWidth();
                    pageSizes[i*2+1] = sizeF.getHeight();
                }

                // to tell native layer
                onLoadComplete(mNativeHandle, mShapeId, pageSizes);
            }
        });

        // 页面切换的回调
        configurator.onPageChange(new OnPageChangeListener() {
            @Override
            public void onPageChanged(int page, int pageCount) {
            }
        });

        configurator.onPageScroll(new OnPageScrollListener() {
            @Override
            public void onPageScrolled(int page, float positionOffset) {
            }
        });

        // 加载错误时
        configurator.onError(new OnErrorListener() {
            @Override
            public void onError(Throwable t) {
                PLogger.i(TAG, "onError " + t.getMessage() + "," + t.getLocalizedMessage());
                // Forgotten, so the same URL can be loaded again.
                mUrl = null;
            }
        });

        configurator.load();
    }

    public void snapshot(String filePath) {
        int viewPortW = getWidth();
        int viewPortH = getHeight();
        // Uses the view's current size. Before layout, width or height is 0, and
        // Bitmap.createBitmap rejects zero sizes with IllegalArgumentException.
        Bitmap draw = Bitmap.createBitmap(viewPortW, viewPortH,  Bitmap.Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(draw);
        draw(drawCanvas);

        int cropY = 0;
        int cropX = 0;
        int cropW = viewPortW, cropH = viewPortH;
        // The crop rectangle spans the whole drawn bitmap, so the saved image is the full visible
        // view.
        Bitmap saveBitmap = Bitmap.createBitmap(draw, cropX, cropY, cropW, cropH);

        File saveFile = new File(filePath);
        try (FileOutputStream out = new FileOutputStream(saveFile)) {
            // JPEG at quality 85. The native callback and the log run only if no IOException is
            // thrown, so an unwritable path produces no callback.
            saveBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

            // to tell native layer
            onSnapshotComplete(mNativeHandle, mShapeId, filePath);

            PLogger.i(TAG, "snapshot complete " + filePath);
        } catch (IOException e) {
            //ignore
        }
    }

    // native layer callbacks
    public static native void onLoadComplete(long nativeHandle, String id, float[] pageSizes);
    public static native void onSnapshotComplete(long nativeHandle, String id, String filePath);
}
