/*
 * Loads images from URLs into ImageViews and callbacks, backed by an ImageDiskCache and one
 * ImageLoadTask per pending URL. loadIntoWithCallback serves cache hits at once; otherwise it
 * wraps the view with a progress spinner, records the view and callback under the URL in
 * pendingViews and pendingCallbacks, and starts a download only if none is pending for that URL.
 * When the task reports back, onImageLoaded stores the bitmap, and both it and onImageError notify
 * and clear every waiter for that URL and unwrap the spinner. decodeSampled limits each bitmap to
 * the smaller screen side and a byte budget.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belbelix.androidsdk.logging.BelbelixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class ImageManager implements ImageLoadTask.ImageLoadListener {

    ImageDiskCache   diskCache       = null;
    /**
     * Smaller of the screen width and height in pixels, used as the width limit for decoded
     * bitmaps; when it is 0, computeSampleSize returns 1.
     */
    static   int              maxDimension = 0;

    /**
     * Callbacks waiting on each URL's download; an entry lasts until that URL's task reports back,
     * and the map becomes null after clear2.
     */
    protected HashMap<String, List<ImageCallback>>
            pendingCallbacks
            = new HashMap<String, List<ImageCallback>>();
    /**
     * Views waiting on each URL, held in weak sets so a waiting view does not stay reachable
     * through this map alone.
     */
    protected HashMap<String, Set<ImageView>>
            pendingViews
            = new HashMap<String, Set<ImageView>>();

    /**
     * Placeholder bitmap held weakly, so it may be collected and is then decoded again by
     * getPlaceholder.
     */
    protected WeakReference<Bitmap> cachedBitmap = null;

    static {
        // Uses the system resources' metrics, which need no Context; the constructor retries with
        // the window manager if this gave 0.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        maxDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public ImageManager(Context context) {
        diskCache = new ImageDiskCache(context);

        if (maxDimension == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            maxDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        }

    }

    public void load(String url) {
        loadIntoWithCallback(url, (ImageView) null, (ImageCallback) null);
    }

    public void loadWithCallback(String url, ImageCallback callback) {
        loadIntoWithCallback(url, (ImageView) null, callback);
    }

    public void loadInto(String url, ImageView imageView) {
        loadIntoWithCallback(url, imageView, null);
    }

    public void loadIntoWithCallback(String url, ImageView imageView, ImageCallback callback) {
        // After clear2 the cache is null and every load is refused here.
        if (diskCache == null) {
            BelbelixLogger.log(BelbelixLogger.Levels.INFO,
                    "Cannot use ImageManager After clear()");
            return;
        }

        if (imageView != null) {
            // Clears the old image first so a reused view does not show the previous URL's bitmap
            // while loading.
            imageView.setImageBitmap(null);
        }

        Bitmap bitmap = diskCache.get(url);
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setTag(url);
                // A view that an earlier load wrapped with a spinner is restored before the cached
                // bitmap is shown.
                unwrapIfWrapped(imageView);
                imageView.setImageBitmap(bitmap);
            }
            if (callback != null) {
                callback.onLoaded(url, bitmap);
            }
            return;
        }

        // Computed before this call registers its own view or callback, so only the first request
        // for a URL starts a task and later ones join the waiting lists. A request with neither
        // view nor callback leaves no entry, so a repeated load(url) starts another download.
        boolean isAlreadyLoading = (pendingCallbacks != null && pendingCallbacks.containsKey(url)
                ||
                pendingViews != null && pendingViews.containsKey(url));


        if (imageView != null && imageView.getParent() != null) {
            ProgressBar progBar = null;

            // A spinner created earlier is stored as the tag of the view's parent, the wrapper
            // layout, so it is reused instead of wrapping twice.
            if (imageView.getParent() instanceof View) {
                Object obj = ((View) imageView.getParent()).getTag();
                if (obj instanceof ProgressBar) {
                    progBar = (ProgressBar) obj;
                }
            }
            if (progBar == null) {
                // After wrapping, the view's parent is the new wrapper layout, so the tag lands on
                // the wrapper, where unwrapIfWrapped looks for it.
                progBar = (ProgressBar) wrapWithProgressBar(imageView);
                ((View)imageView.getParent()).setTag(progBar);

            }
            progBar.setVisibility(View.VISIBLE);

        }
        if (imageView != null) {
            registerView(url, imageView);
        }

        if (callback != null) {
            addCallback(url, callback);
        }
        if (!isAlreadyLoading) {
            // From Honeycomb on, execute() runs tasks one after another, so the thread pool
            // executor is used to let several images download at once.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                new ImageLoadTask(ImageManager.this).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR , url);
            } else {
                new ImageLoadTask(ImageManager.this).execute(url);
            }
        }


    }

    /**
     * Duplicates are kept, so a callback added twice for the same URL is called twice.
     */
    protected void addCallback(String url, ImageCallback callback) {
        if (pendingCallbacks != null) {
            List<ImageCallback> callbacks = null;
            if (pendingCallbacks.containsKey(url)) {
                callbacks = pendingCallbacks.get(url);
            } else {
                callbacks = new ArrayList<>();
            }
            callbacks.add(callback);
            pendingCallbacks.put(url, callbacks);
        }
    }

    protected void notifyCallbacks(String url, Bitmap bitmap) {
        if (pendingCallbacks != null && pendingCallbacks.containsKey(url)) {
            List<ImageCallback> callbacks = pendingCallbacks.get(url);
            // Each callback is guarded separately so one that throws does not stop the rest; a
            // null bitmap means failure and is reported through onError.
            for (ImageCallback callback : callbacks) {
                try {
                    if (bitmap != null) {

                        callback.onLoaded(url, bitmap);
                    } else {
                        callback.onError(url);
                    }
                } catch (Exception ignored) {

                }
            }
            // Removing the entry ends the pending state for this URL, so the next request starts a
            // fresh task.
            pendingCallbacks.remove(url);
        }

    }

    protected void registerView(String url, ImageView imageView) {
        if (pendingViews != null) {
            Set<ImageView> imageViews;
            if (pendingViews.containsKey(url)) {
                imageViews = pendingViews.get(url);
            } else {
                imageViews = Collections
                        .newSetFromMap(new WeakHashMap<ImageView, Boolean>());
            }

            // The tag records the URL this view last asked for; notifyViews only sets an image
            // when the tag still matches.
            imageView.setTag(url);
            imageViews.add(imageView);
            pendingViews.put(url, imageViews);
        }
    }

    protected void notifyViews(String url, Bitmap bitmap) {
        if (pendingViews != null && pendingViews.containsKey(url)) {
            Set<ImageView> imageViews = pendingViews.get(url);

            for (ImageView imageView : imageViews) {
                if (imageView != null) {
                    try {
                        // A view reused for another URL since it registered has a different tag
                        // and is skipped. Example: a view asks for A, then for B; when A finishes
                        // its tag is B, so it is left alone.
                        if (imageView.getTag() != null &&
                                TextUtils.equals((String) imageView.getTag(), url)) {
                            imageView.setImageBitmap(bitmap);
                            unwrapIfWrapped(imageView);
                        }
                    } catch (Exception ignored) {
                    }
                }

            }
            pendingViews.remove(url);
        }
    }


    @Override
    public void onImageLoaded(String url, Bitmap bitmap) {
        if (diskCache != null) {
            diskCache.put(url, bitmap);
        }
        notifyCallbacks(url, bitmap);
        notifyViews(url, bitmap);
    }


    @Override
    public void onImageError(String url, String message, Throwable cause) {
        // Callbacks get onError, while views get the placeholder image instead of staying empty;
        // the placeholder is null if it cannot be decoded.
        notifyCallbacks(url, (Bitmap) null);
        notifyViews(url, getPlaceholder());
        BelbelixLogger.log(BelbelixLogger.Levels.ERROR, "Could not load image", cause, "url", url);
    }

    /**
     * Makes the manager unusable: later loads are refused by the diskCache check and all pending
     * waiters are dropped without being notified. A task still running will still call
     * onImageLoaded or onImageError, which find no waiters because every map access checks for
     * null.
     */
    public void clear2() {

        try {
            diskCache = null;
            pendingCallbacks.clear();
            pendingCallbacks = null;
            pendingViews.clear();
            pendingViews = null;
        } catch (Exception e) {
            BelbelixLogger.logToLogcat(BelbelixLogger.Levels.ERROR, "ImageManager, clear", e);
        }
    }

    public View wrapWithProgressBar(ImageView imageView) {

        ProgressBar progress = null;
        if (imageView != null) {
            // Needs a ViewGroup parent; with no parent nothing is wrapped and null is returned.
            ViewGroup parent = (ViewGroup) imageView.getParent();
            if (parent != null) {
                Context context = imageView.getContext();
                int index = parent.indexOfChild(imageView);
                ViewGroup.LayoutParams lp_original;

                // The view's own layout parameters are moved to the wrapper so it takes the view's
                // place in the parent's layout; WRAP_CONTENT is used when the view has none.
                lp_original = imageView.getLayoutParams();

                if (lp_original  == null) {
                    lp_original = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }


                parent.removeView(imageView);

                RelativeLayout layout = new RelativeLayout(context);
                // Falls back to the default style if creating the bar with the explicit style
                // attribute throws.
                try {
                    progress = new ProgressBar(context, null,
                            android.R.attr.progressBarStyle);
                } catch (Exception e) {
                    progress = new ProgressBar(context);
                }

                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                // -1 is RelativeLayout.TRUE, which turns the centering rule on.
                lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);

                layout.addView(progress,lp);

                layout.setLayoutParams(lp_original);

                // The image keeps its original width and height inside the wrapper and, being
                // added after the spinner, is drawn above it.
                lp =
                        new RelativeLayout.LayoutParams(
                                lp_original.width,
                                lp_original.height);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);


                layout.addView(imageView,lp);

                // Inserted at the image's old index so siblings keep their order.
                parent.addView(layout, index);

                layout.requestLayout();

                // The wrapper carries the image's id as well, so a lookup by that id through the
                // parent reaches the wrapper first.
                layout.setId(imageView.getId());

            }
        }
        return progress;
    }

    /**
     * Reverses wrapWithProgressBar: the image goes back at the wrapper's index with the wrapper's
     * layout parameters, which are the image's original ones, and the wrapper and spinner are
     * dropped. Any RelativeLayout parent is treated as a wrapper here, so unwrapIfWrapped checks
     * for the ProgressBar tag before calling this.
     */
    public void unwrapProgressBar(ImageView imageView) {
        if (imageView != null) {
            ViewGroup parent = (ViewGroup)imageView.getParent();
            if (parent instanceof RelativeLayout) {
                RelativeLayout relativeLayout = (RelativeLayout) parent;
                ViewParent originalParent = relativeLayout.getParent();

                if (originalParent instanceof ViewGroup) {
                    ViewGroup originalGroup = (ViewGroup)originalParent;
                    int index = originalGroup.indexOfChild(relativeLayout);
                    ViewGroup.LayoutParams lp =
                            relativeLayout.getLayoutParams();
                    originalGroup.removeView(relativeLayout);
                    relativeLayout.removeView(imageView);
                    originalGroup.addView(imageView, index, lp);
                    originalGroup.requestLayout();
                }
            }
        }

    }

    private void unwrapIfWrapped(ImageView imageView) {
        ViewParent parent = imageView.getParent();
        if (parent instanceof View && ((View) parent).getTag() instanceof ProgressBar) {
            unwrapProgressBar(imageView);
        }
    }

    Bitmap getPlaceholder() {
        // Decodes the embedded image again when the weak reference was never set or has been
        // cleared; returns null if decoding fails.
        if (cachedBitmap == null || cachedBitmap.get() == null) {
            try {
                Bitmap bitmap = decodeSampled(EmbeddedImages.getEmbeddedImage());
                cachedBitmap = new WeakReference<>(bitmap);
            } catch (IOException e) {
                return null;
            }
        }

        return cachedBitmap.get();
    }

    /**
     * Decodes the alternative embedded image on every call, without caching; any failure gives
     * null.
     */
    public static Bitmap loadDefaultPlaceholder() {
        Bitmap bitmap = null;

        try {
            bitmap = decodeSampled(EmbeddedImages.getEmbeddedImageAlt());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    /**
     * Reads the whole stream into memory, decodes only the image bounds first, then picks a
     * power-of-two sample size from the width and a byte budget before decoding for real. Returns
     * null for a null stream or for data BitmapFactory cannot decode.
     */
    public static Bitmap decodeSampled(final InputStream is)
            throws IOException {
        Bitmap result = null;

        if (is != null) {
            byte[] bytes = AdUtils.readBytes(is);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Example with maxDimension 1080 and a 4000 by 3000 image: computeSampleSize gives 2,
            // and the estimate of 12,000,000 bytes is over the 2 MiB budget, so the size doubles
            // to 4 (3,000,000 bytes) and then 8 (750,000 bytes), which fits.
            options.inSampleSize = computeSampleSize(options.outWidth, maxDimension);
            while (estimateBytes(options) > 2 * 1024 * 1024) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            if (result != null) {
                // Sampling only divides by powers of two, so the decoded width can still exceed
                // the limit; it is then scaled to exactly maxDimension wide, keeping the aspect
                // ratio. Example: 1500 by 1000 with a limit of 1080 gives 1080 by 720.
                if (result.getWidth() > maxDimension) {
                    int scaledHeight = (int) (((double) result.getHeight() * maxDimension) /
                            (double) result.getWidth());
                    Bitmap sized = Bitmap.createScaledBitmap(result, maxDimension, scaledHeight, true);
                    result.recycle();
                    result = sized;
                }
            }

        }

        return result;
    }

    /**
     * Four bytes per pixel, divided by the sample size in both directions; the 4L makes the
     * product a long so large images do not overflow int.
     */
    private static long estimateBytes(final BitmapFactory.Options options) {
        return options.outWidth * 4L * options.outHeight / options.inSampleSize /
                options.inSampleSize;
    }

    /**
     * Doubles the sample size while half the source size divided by it is still at least the
     * target; returns 1 when the target is 0 or the source is not larger. Example: 4000 and 1080
     * give half 2000; 2000/1 >= 1080 gives 2, then 2000/2 = 1000 < 1080 stops at 2.
     */
    public static int computeSampleSize(int srcSize, int dstSize) {
        int sampleSize = 1;

        if (dstSize != 0 && srcSize > dstSize) {
            int halfSize = srcSize / 2;

            while (halfSize / sampleSize >= dstSize) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

}
