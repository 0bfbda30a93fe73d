/*
 * A WebView that serves as a screenshare producer. It loads pages, keeps the current URL in the
 * call session's state so that restore() can reload it, and paints local and remote annotations
 * plus a stats overlay over the page. The SDK drives it through onBind, onStart, onStop and
 * onUnbind. onStart builds a ScreenshareSender from this view and the sink stored by onBind, so
 * onBind must come first; onStop and onUnbind also expect the sender and module set by those
 * earlier calls. Remote pointer events arrive as ratios and are scaled to view pixels before
 * drawing, while sender callbacks feed frame and size figures into the overlay.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.call.CallSession;

import net.midanex.sdk.Call;
import net.midanex.sdk.FrameSink;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.camera.LeveledLogger;

@Keep
public class MyScreenshareProducerWebView extends WebView implements ScreenshareProducer, ScreenshareSender.ScreenshareListener, ScreenshareModule.PointerReceiver {

    /**
     * Treated as "no page": navigating to it clears the stored URL and the history.
     */
    public static final String BLANK = "about:blank";

    private static final LeveledLogger log = LeveledLogger.forCategory(LeveledLogger.LogCategory.SCREENSHARE_PRODUCER);

    /**
     * Set up in init, drawn last in onDraw, and fed call, frame and size data by the callbacks
     * below.
     */
    private final StatsOverlay debug = new StatsOverlay();

    private CallSession session;
    /**
     * Text describing this view, used only in log messages.
     */
    private String who;
    private View progressBar;
    private boolean isStarted;
    private Call call;
    private FrameSink.ScreenshareSink sink;
    private ScreenshareSender sender;
    private ScreenshareModule screenshare;
    /**
     * Set together with the session's copy in updateUrl.
     */
    private String internalUrl;
    private Drawing drawing;

    public MyScreenshareProducerWebView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * In the layout editor this returns early, so debug is never set up and drawing stays null.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }

        who = net.midanex.sdk.camera.ViewUtils.describeView(this);

        debug.setup(this);
        drawing = new Drawing(getContext());
    }

    /**
     * A null or empty URL is stored in the session as null, so restore() then has nothing to
     * reload. Without a session, only the local field changes.
     */
    private void updateUrl(String url) {
        internalUrl = url;
        if (session != null) {
            if (TextUtils.isEmpty(url)) {
                session.callState.internalUrl = null;
            } else {
                session.callState.internalUrl = url;
            }
        }
    }

    /**
     * Must run before restore() for the saved URL to be reloaded. The role decides how the drawing
     * layer behaves.
     */
    public void configure(CallSession session) {
        this.session = session;
        this.drawing.configure(session.config.getRole());
    }

    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Annotations from the previous page are cleared before the new URL is recorded and loaded.
     */
    @Override
    public void loadUrl(String url) {
        erase();
        updateUrl(url);
        super.loadUrl(url);
    }

    /**
     * The URL of the previous history entry is recorded before goBack so that the session state
     * matches the page being returned to. canGoBack keeps the index at 0 or above, and any failure
     * in the history lookup is ignored so that the back navigation still happens.
     */
    public void onBackPressed() {
        if (canGoBack()) {
            try {
                WebBackForwardList webBackForwardList = copyBackForwardList();
                int i = webBackForwardList.getCurrentIndex() - 1;
                if (i < webBackForwardList.getSize()) {
                    updateUrl(webBackForwardList.getItemAtIndex(i).getUrl());
                }
            } catch (Exception ignored) {
            }
            goBack();
        }
    }

    /**
     * Registers this view to receive remote pointer events from the call's video control; onUnbind
     * releases it.
     */
    @Override
    public void onBind(final Call call, final FrameSink.ScreenshareSink sink) {
        if (log.isDebugEnabled()) {
            log.debug("onBind() %s", who);
        }

        this.call = call;
        this.screenshare = call.getVideoControl();
        this.screenshare.pointerReceiver(this);
        this.sink = sink;

        debug.onCall(call);
    }

    /**
     * The canvas is shifted by the scroll offset so that annotations stay fixed to the visible
     * area. For example, when the page is scrolled 300 px down, an annotation at y 0 still shows
     * at the top of the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.translate(getScrollX(), getScrollY());
        drawing.draw(canvas);
        debug.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onPointer(float xRatio, float yRatio, int action) {

        int w = getWidth();
        int h = getHeight();
        // remote action codes: 0 pointer, 1 draw, 2 drop, 15 erase
        switch (action) {
            case 0:
                drawing.performRemotePointer(xRatio * w, yRatio * h);
                postInvalidate();
                break;
            case 1:
                drawing.performRemoteDraw(xRatio * w, yRatio * h);
                postInvalidate();
                break;
            case 2:
                drawing.performRemoteDrop(xRatio * w, yRatio * h);
                postInvalidate();
                break;
            case 15:
                erase();
                postInvalidate();
                break;
            default:
                ;
        }
    }

    /**
     * Whether a frame was sent goes to the overlay's counters, and the view is redrawn so the
     * figures refresh.
     */
    @Override
    public void onScreenshareProducerSend(boolean sent) {
        debug.countFlaggedFrame(sent);
        postInvalidate();
    }

    /**
     * This overload also records the encoded media size, which the other overload leaves alone.
     */
    @Override
    public void onScreenshareProducerSize(int sceneWidth, int sceneHeight, int encodeWidth, int encodeHeight) {
        debug.setSourceSize(sceneWidth, sceneHeight);
        debug.setMediaSize(encodeWidth, encodeHeight, true);
    }

    @Override
    public void onScreenshareProducerSize(int sceneWidth, int sceneHeight) {
        debug.setSourceSize(sceneWidth, sceneHeight);
    }

    /**
     * Keeps the drawing layer and the overlay's scene size in step with the view's new dimensions.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        drawing.onSizeChanged(w, h);
        debug.setSceneSize(w, h);
    }

    /**
     * A new sender is created on each start, using the sink stored by onBind, and peers are told
     * that sharing began.
     */
    @Override
    public void onStart() {
        if (log.isDebugEnabled()) {
            log.debug("onStart() %s", who);
        }

        isStarted = true;
        debug.markUpdated();
        sender = new ScreenshareSender(this, sink);
        sender.setListener(this);

        DataChannelAction.STARTED_SHARE.send();
    }

    /**
     * The sender is stopped and dropped, so a later onStart builds a fresh one.
     */
    @Override
    public void onStop() {
        if (log.isDebugEnabled()) {
            log.debug("onStop() %s", who);
        }

        isStarted = false;
        debug.clearUpdated();
        sender.stop();
        sender = null;

        DataChannelAction.STOPPED_SHARE.send();
        postInvalidate();
    }

    /**
     * The pointer receiver is released before the module reference is cleared, because afterwards
     * nothing could reach it.
     */
    @Override
    public void onUnbind() {
        if (log.isDebugEnabled()) {
            log.debug("onUnbind() %s", who);
        }

        sink = null;
        call = null;
        screenshare.releasePointerReceiver();
        screenshare = null;

        debug.reset();
        postInvalidate();
    }

    /**
     * Saved WebView state is applied first, then settings and clients are installed, and last the
     * session's stored URL is reloaded if one exists. JavaScript and DOM storage are on, while
     * file access, content access and new windows are off. The file-URL setters are called only on
     * API 16 and later, where they exist.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void restore(Bundle bundle) {
        if (bundle != null) {
            restoreState(bundle);
        }

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // The progress bar shows while a page loads, hides at 100, and stays hidden whenever this
        // view is not visible.
        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                if (progressBar != null) {
                    if (MyScreenshareProducerWebView.this.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Every in-page navigation clears annotations and records the target URL; about:blank
        // clears the URL and the history instead. Returning false lets the WebView load the URL
        // itself.
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                erase();

                if (BLANK.equalsIgnoreCase(url)) {
                    updateUrl(null);
                    clearHistory();
                } else {
                    updateUrl(url);
                }
                return false;
            }
        });

        // Nothing is reloaded if configure was never called or the stored URL is empty.
        String url = null;

        if (session != null) {
            url = session.callState.internalUrl;
        }

        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.isDebugEnabled()) {
            log.debug("setDebugEnabled(%b) %s", enabled, who);
        }

        debug.setEnabled(enabled);
        invalidate();
    }

    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Only GONE hides the progress bar here; INVISIBLE leaves it as it is.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.GONE) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Renders the visible area, annotations included, into a new bitmap. Shifting by the negative
     * scroll puts the visible region at the bitmap's origin. Returns null while the view has no
     * size, for example before layout.
     */
    public Bitmap snapshot() {
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.save();
            c.translate(-getScrollX(), -getScrollY());
            this.draw(c);
            c.restore();
            return bitmap;
        }
        return null;
    }

    /**
     * loadUrl(BLANK) records "about:blank" through updateUrl, so the later updateUrl(null) is what
     * leaves the stored URL empty.
     */
    public void unloadUrl() {
        erase();
        loadUrl(BLANK);
        clearHistory();
        updateUrl(null);
    }
}
