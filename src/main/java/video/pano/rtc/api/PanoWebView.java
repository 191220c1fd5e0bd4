package video.pano.rtc.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;

import com.welvavia.rtc.impl.PanoCoursePageFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import video.pano.rtc.impl.PLogger;

public class PanoWebView extends WebView {
    private final static String TAG = "PanoWebView";

    private long mNativeHandle;
    private String mPageId;

    /**
     * Content size from setContentSize. 0 in either dimension means unknown, and adjustSize then
     * fills the whole parent.
     */
    private int mContentWidth = 0, mContentHeight = 0;
    /**
     * Parent size recorded by adjustSize. The viewport mode of snapshot sizes its output and
     * computes its crop from these values.
     */
    private int mParentWidth = 0, mParentHeight = 0;
    // 相对于初始状态的缩放, >1 放大，<1缩小
    private float mScale = 1.0f;
    //时间像素为单位的偏移值 x、y方向的移动
    private float mTranslateX = 0.0f, mTranslateY = 0.0f;

    public PanoWebView(Context context) {
        this(context, null);
    }

    public PanoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings webSettings = this.getSettings();
        webSettings.setSupportZoom(false);
        int textZoom = webSettings.getTextZoom();
        // Forces text zoom back to 100 so the system font-size setting does not change the page
        // layout.
        if (textZoom != 100) {
            webSettings.setTextZoom(100);
        }

        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setPluginState(WebSettings.PluginState.ON);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSavePassword(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(false);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(false);

        // Remote debugging of page contents is turned on only for debuggable app builds on KitKat
        // or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new PanoWebViewClient());

        this.removeJavascriptInterface("searchBoxJavaBridge_");
        this.removeJavascriptInterface("accessibility");
        this.removeJavascriptInterface("accessibilityTraversal");

        // Exposes this view's @JavascriptInterface methods, here only resize, to page script as
        // window.android.
        this.addJavascriptInterface(this, "android");
        PLogger.i(TAG, "init " + this);
    }

    // strips the first parenthesized part (platform info) from the user agent
    public void enablePCUAForExternalHtml(boolean enabled) {
        // Passing false leaves the current user agent as it is; nothing is restored.
        if (enabled) {
            WebSettings webSettings = this.getSettings();
            String ua = webSettings.getUserAgentString();

            PLogger.i(TAG, "enablePCUAForExternalHtml default:" + ua);

            // Uses the first '(' and the first ')'. For "Mozilla/5.0 (Linux; Android 10)
            // AppleWebKit/537.36" the result is "Mozilla/5.0  AppleWebKit/537.36", with both
            // surrounding spaces kept.
            int bracketIndex1 = ua.indexOf('(');
            int bracketIndex2 = ua.indexOf(')');

            if(bracketIndex1 == -1 || bracketIndex2 == -1){
                PLogger.w(TAG, "enablePCUAForExternalHtml set failed");
                return;
            }

            String newUA = ua.substring(0, bracketIndex1)+ua.substring(bracketIndex2+1);

            PLogger.i(TAG, "enablePCUAForExternalHtml newUA:" + newUA);

            webSettings.setUserAgentString(newUA);
        }
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
    }
    public String getPageId() {
        return mPageId;
    }

    @JavascriptInterface
    public void resize(final float height) {
        // sets the view height requested from the page's script
        this.post(() -> {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height = (int) (height + 0.5f);
            requestLayout();
        });
    }

    public void setNativeHandle(long handle) {
        mNativeHandle = handle;
    }

    private class PanoWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                String urlDecode = new String(url.getBytes(), "UTF-8");
                urlDecode = URLDecoder.decode(urlDecode, "UTF-8");
                PLogger.i(TAG, "urlDecode: " + urlDecode);
                // With no native handle set (0), nothing is forwarded. Every request still goes to
                // the default handling below, so pages load normally either way.
                if(mNativeHandle != 0 && urlDecode.indexOf("pano_cw://") != -1) {
                    PanoCoursePageFactory.onUrlChange(mNativeHandle, mPageId, urlDecode);
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                PLogger.e(TAG, "decode url(" + url + ") err : " + e.getMessage());
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The default implementation of this overload delegates to the String overload above,
            // so URL forwarding happens for requests arriving through either one.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            PLogger.i(TAG, "onPageStarted... " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            PLogger.i(TAG, "onPageFinished " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            PLogger.i(TAG, "onReceivedError1 errorCode : " + errorCode + " description : " + description + " failingUrl : " + failingUrl);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            PLogger.i(TAG, "onReceivedError2 getErrorCode :  " + error.getErrorCode() + " getDescription: " + error.getDescription() + " getUrl : " + request.getUrl());
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            PLogger.i(TAG, "onReceivedHttpError description ... " + errorResponse.getStatusCode());
        }
    }

    /**
     * Two modes. The content mode crops the view to the content's aspect ratio, which is centred
     * like adjustSize. The viewport mode rebuilds a parent-sized image of what is visible after
     * scaleAtPoint and move. The output is always a JPEG at quality 85, and onSnapshotComplete
     * runs only when writing it throws no IOException.
     */
    public void snapshot(String filePath, boolean isViewPort, int contentW, int contentH) {
        int viewPortW = getWidth();
        int viewPortH = getHeight();
        Bitmap draw = Bitmap.createBitmap(viewPortW, viewPortH,  Bitmap.Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(draw);
        draw(drawCanvas);

        int cropY = 0;
        int cropX = 0;
        int cropW = viewPortW, cropH = viewPortH;
        Bitmap saveBitmap;
        if (!isViewPort) {
            // Integer math, so contentW and contentH must be non-zero in this mode. Example with
            // view 1000x800 and content 1600x900: 1600*800 > 900*1000, so cropH = 1000*900/1600 =
            // 562 and cropY = (800-562)/2 = 119.
            if (contentW * viewPortH > contentH * viewPortW) {
                cropH = viewPortW * contentH / contentW;
                cropY = (viewPortH - cropH) / 2;
            } else {
                cropW = viewPortH * contentW / contentH;
                cropX = (viewPortW - cropW) / 2;
            }

            saveBitmap = Bitmap.createBitmap(draw, cropX, cropY, cropW, cropH);
        } else {
            // Offsets that centre the unscaled view inside the parent, as the centred gravity from
            // adjustSize places it.
            float cx = (mParentWidth - viewPortW) / 2.0f;
            float cy = (mParentHeight - viewPortH) / 2.0f;

            // If the scaled view is wider than the parent, the visible part starts where the
            // parent's left edge meets it. Translation and centring are divided by the scale to
            // get view pixels. Example with parent 1000, view 1000, scale 2 and translateX -500:
            // cx is 0 and cropX = 250.
            cropX = mParentWidth > viewPortW * mScale ? 0 : (int)(-mTranslateX/mScale - cx / mScale);
            cropY = mParentHeight > viewPortH * mScale ? 0 : (int)(-mTranslateY/mScale - cy / mScale);

            // The visible span in view pixels is the parent size divided by the scale, capped at
            // the view size. In the example above, cropW = min(500, 1000) = 500.
            cropW = Math.min((int)(mParentWidth/mScale), viewPortW);
            cropH = Math.min((int)(mParentHeight/mScale), viewPortH);

            saveBitmap = Bitmap.createBitmap(mParentWidth, mParentHeight,  Bitmap.Config.ARGB_8888);
            Canvas saveCanvas = new Canvas(saveBitmap);
            Paint paint = new Paint();
            // White background, so areas the scaled view does not cover stay white.
            saveCanvas.drawColor(Color.rgb(255, 255, 255));

            Rect srcRect = new Rect(cropX, cropY, cropX+cropW, cropY+cropH);
            RectF dstRectF = new RectF();

            // When the scaled view is smaller than the parent, it is drawn centred with margins.
            // Otherwise the destination fills the parent. Example with scale 1, view 1000x562 and
            // parent 1000x800: oy = 119, so the image covers rows 119 to 681.
            float ox = (mParentWidth - viewPortW*mScale)/2.0f;
            float oy = (mParentHeight - viewPortH*mScale)/2.0f;
            dstRectF.left = Math.max(ox, 0);
            dstRectF.top = Math.max(oy, 0);
            dstRectF.right = Math.min(mParentWidth - ox, mParentWidth);
            dstRectF.bottom = Math.min(mParentHeight - oy, mParentHeight);

            saveCanvas.drawBitmap(draw, srcRect, dstRectF, paint);
        }

        File saveFile = new File(filePath);
        try (FileOutputStream out = new FileOutputStream(saveFile)) {
            saveBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            PanoCoursePageFactory.onSnapshotComplete(mNativeHandle, mPageId, filePath);
        } catch (IOException e) {
            PLogger.i(TAG, "snapshot " + e.getMessage() + "," + e.getLocalizedMessage());
        }
    }

    /**
     * destroy comes last; the view must not be used after close.
     */
    public void close() {
        clearCache(true);
        clearHistory();
        destroy();
        PLogger.i(TAG, "close " + this);
    }

    /**
     * With the pivot at the top-left corner, scaling grows from the view's origin. Each call
     * replaces the earlier scale and translation instead of adding to them.
     */
    public void scaleAtPoint(float scale, float px, float py) {
        setPivotX(0.0f);
        setPivotY(0.0f);

        setScaleX(scale);
        setScaleY(scale);

        setTranslationX(-px);
        setTranslationY(-py);

        mScale = scale;
        mTranslateX = -px;
        mTranslateY = -py;
    }

    /**
     * Replaces the translation but keeps the current scale, and updates the copies that snapshot
     * reads.
     */
    public void move(float tx, float ty) {
        setTranslationX(tx);
        setTranslationY(ty);

        mTranslateX = tx;
        mTranslateY = ty;
    }

    public void setContentSize(int w, int h) {
        mContentWidth = w;
        mContentHeight = h;
        PLogger.i(TAG, "setContentSize " + w + "," + h + "," + this);
    }

    /**
     * The parent must be a ViewGroup that has already been laid out, or its size reads as 0. The
     * parent size is recorded before the layout params are checked, so it is updated even when
     * they are not FrameLayout params and the view is not resized.
     */
    public void adjustSize() {
        ViewGroup tabletRoot = (ViewGroup)getParent();
        int w = tabletRoot.getWidth(), h = tabletRoot.getHeight();

        mParentWidth = w;
        mParentHeight = h;

        PLogger.i(TAG, "adjustSize Thread :" + Thread.currentThread() + " before " + mParentWidth + "," + mParentHeight + this);

        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)lp;

            if (mContentWidth == 0 || mContentHeight == 0) {
                // 默认填满所有区域，可能图片会拉伸
                flp.width = w;
                flp.height = h;
                setLayoutParams(flp);
                PLogger.i(TAG, "adjustSize content " + flp.width + "," + flp.height + "," + this);
            } else {
                // Fits the content's aspect ratio inside the parent. Example with parent 1000x800
                // and content 1600x900: 1000*900 is not greater than 800*1600, so the width is
                // 1000 and the height is 1000*900/1600 = 562.
                if (w * mContentHeight > h * mContentWidth) {
                    flp.height = h;
                    flp.width = h * mContentWidth/mContentHeight;
                } else {
                    flp.width = w;
                    flp.height = w * mContentHeight/mContentWidth;
                }

                flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                setLayoutParams(flp);
                PLogger.i(TAG, "adjustSize after " + flp.width + "," + flp.height + "," + this);
            }
        }
    }
}
