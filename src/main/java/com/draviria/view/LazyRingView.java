/*
 * Extends RingView with asynchronous image loading. setImageUrl or setImageKey builds a URL,
 * cancels any request still running and starts a UrlRequest with this view as its delegate. On
 * success the bitmap is posted through ViewUtils and shown with a fade-in limited by
 * maxAnimationCount. On a 302 failure the response body is taken as a new key and loaded through
 * setImageKey. Both setters and the callbacks share the single request field, so only the most
 * recently started request can change the image.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import java.net.URL;

/**
 * A lazy ring view, which loads the image asynchronously as the image url is available.
 */
public class LazyRingView extends RingView implements UrlRequest.RequestDelegate {

    public static final ColorMatrixColorFilter GREYSCALE_FILTER = new ColorMatrixColorFilter(new float[] {//
            0.3f, 0.59f, 0.11f, 0.0f, 0.0f,//
            0.3f, 0.59f, 0.11f, 0.0f, 0.0f,//
            0.3f, 0.59f, 0.11f, 0.0f, 0.0f,//
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f,//
        });

    private UrlRequest request;
    private String imageUrl;
    private Bitmap defaultBitmap;
    private boolean roundedCorner = false;
    /**
     * Fade-ins left: zero disables them, a negative value means unlimited because only positive
     * values are decremented, and a positive value counts down once per loaded bitmap.
     */
    private int maxAnimationCount = 1;

    private boolean grayscaled = false;

    public LazyRingView(Context context) {
        super(context);
    }

    public LazyRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LazyRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getMaxAnimationCount() {
        return maxAnimationCount;
    }

    public void setMaxAnimationCount(int maxAnimationCount) {
        this.maxAnimationCount = maxAnimationCount;
    }

    public boolean isRoundedCorner() {
        return roundedCorner;
    }

    public void setRoundedCorner(boolean roundedCorner) {
        this.roundedCorner = roundedCorner;
    }

    public void setDefaultDrawable(Bitmap defaultDrawable) {
        // The new default replaces the shown image only when nothing is shown or the old default
        // is still shown, so a loaded picture is kept.
        if (getImage() == null || getImage() == defaultBitmap) {
            setImage(defaultDrawable);
        }

        // Stored after the check because the comparison above needs the previous default.
        this.defaultBitmap = defaultDrawable;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageKey(String key) {
        try {
            // Cancelling first stops an earlier, slower request from replacing the image later;
            // requestFinished also ignores any request that is no longer current.
            if (request != null) {
                request.cancel();
                this.request = null;
            }

            // If WebUtils.createURL(key, null) yields no URL, the key is tried again with an img/
            // prefix.
            URL uri = WebUtils.createURL(key, null);
            if (uri == null) {
                uri = WebUtils.createURL("img/" + key);
            }
            LogUtils.d("imageKey url %s", uri);

            if (uri != null) {
                this.request = new UrlRequest(uri, true);
                request.setRequireSid(false);
                request.setDelegate(this);
                request.start(false);
            }
        } catch (Exception e) {
            LogUtils.w("Failed to setImageUrl: %s", e);
        }
    }

    public void setImageUrl(String imageUrl) {
        try {
            // Passing the same URL again does nothing, so a running or finished load is not
            // restarted; unlike setImageKey, this setter records imageUrl.
            if (this.imageUrl == null || !this.imageUrl.equals(imageUrl)) {
                this.imageUrl = imageUrl;

                // Reapplying the current default changes the image only when none is shown or the
                // default is still shown, so the previous URL's picture stays until the new one
                // arrives.
                setDefaultDrawable(defaultBitmap);

                if (request != null) {
                    request.cancel();
                    this.request = null;
                }

                URL uri = WebUtils.createURL(imageUrl);
                if (uri != null) {
                    this.request = new UrlRequest(uri, true);
                    request.setRequireSid(false);
                    request.setDelegate(this);
                    request.start(false);
                }
            }
        } catch (Exception e) {
            LogUtils.w("Failed to setImageUrl: %s", e);
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // Detaches the finished fade from the view.
        setAnimation(null);
    }

    protected void setBitmapWithAnimation(Bitmap bm) {
        setImage(bm);
        if (maxAnimationCount != 0) {
            // Fades from transparent to opaque over 667 ms; e.g. with maxAnimationCount 1 only the
            // first loaded bitmap fades, and later ones appear at once.
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(667);
            startAnimation(animation);
            if (maxAnimationCount > 0) {
                maxAnimationCount--;
            }
        }
    }

    @Override
    public void requestFailed(UrlRequest request, int responseCode) {
        // The body of a 302 response is read as UTF-8 text and, when non-empty, used as an image
        // key for a second request.
        if (responseCode == 302) {
            String url = LangUtils.utf8String(request.getData(), "");
            if (LangUtils.isNotEmpty(url)) {
                setImageKey(url);
            }
        }
    }

    @Override
    public void requestFinished(UrlRequest request) {
        // Results from cancelled or replaced requests fail this identity check and are dropped.
        if (request == this.request) {
            try {
                this.request = null;
                final Bitmap bitmap = request.getBitmap();
                // The bitmap is captured in a final local so the posted Runnable can apply it
                // through ViewUtils.runInHandlerThread.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        setBitmapWithAnimation(bitmap);
                    }
                });
            } catch (Exception e) {
                LogUtils.w("Failed to execute bitmap callback: %s", e);
            }
        }
    }

    public boolean isGrayscaled() {
        return grayscaled;
    }

}
