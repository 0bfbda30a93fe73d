/*
 * Static helpers for sizing and placing video or image content in Android views. The measuring
 * methods read sizes and modes from View.MeasureSpec values and keep the content's aspect ratio.
 * They either return a new Resolution or write into one that the caller passes, through setSize.
 * applyScaleMode places content inside a container by ScaleMode and fills a RectF, describeView
 * turns a view into a readable label, and the drawBitmapSafely overloads check their input before
 * calling Canvas.drawBitmap. No state is kept between calls.
 */
package net.midanex.sdk.camera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.View.MeasureSpec;

import net.midanex.sdk.AudioControl;

public class ViewUtils {
    public ViewUtils() {
    }

    /**
     * Sizes a view to an image's aspect ratio from measure specs.
     */
    public static Resolution computeScaledSize(int widthMeasuredSpec, int heightMeasuredSpec, float imageWidth, float imageHeight) {
        int widthMode = MeasureSpec.getMode(widthMeasuredSpec);
        int widthSize = MeasureSpec.getSize(widthMeasuredSpec);
        int heightMode = MeasureSpec.getMode(heightMeasuredSpec);
        int heightSize = MeasureSpec.getSize(heightMeasuredSpec);
        Resolution res;
        // With both sides fixed, the image's aspect ratio is ignored and the spec sizes are used
        // as given.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            res = new Resolution(widthSize, heightSize);
        } else {
            int scaledSide;
            if (widthMode == MeasureSpec.EXACTLY) {
                // Height follows width by aspect: width 400 with a 1280x720 image gives
                // round(400*720/1280) = 225, which an AT_MOST height of 200 cuts to 200.
                scaledSide = Math.round(widthSize * imageHeight / imageWidth);
                if (heightMode == MeasureSpec.AT_MOST) {
                    scaledSide = Math.min(heightSize, scaledSide);
                }

                res = new Resolution(widthSize, scaledSide);
            } else if (heightMode == MeasureSpec.EXACTLY) {
                scaledSide = Math.round(heightSize * imageWidth / imageHeight);
                if (widthMode == MeasureSpec.AT_MOST) {
                    scaledSide = Math.min(widthSize, scaledSide);
                }

                res = new Resolution(scaledSide, heightSize);
            } else if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
                // The smaller ratio fits both bounds: a 300x300 spec with a 1280x720 image gives
                // factor 0.234375 and 300x169. Images smaller than the bounds are scaled up.
                float factor = Math.min(widthSize / imageWidth, heightSize / imageHeight);
                res = new Resolution(Math.round(imageWidth * factor), Math.round(imageHeight * factor));
            } else {
                // Unspecified bounds fall back to the image size, truncated. One AT_MOST bound
                // that the image exceeds scales it down to that bound, keeping aspect.
                float factor = Math.min(1F, widthMode == MeasureSpec.AT_MOST ? widthSize / imageWidth : heightMode == MeasureSpec.AT_MOST ? heightSize / imageHeight : 1F);
                res = factor < 1F ? new Resolution(Math.round(imageWidth * factor), Math.round(imageHeight * factor)) : new Resolution((int)imageWidth, (int)imageHeight);
            }
        }

        return res;
    }

    public static float applyScaleMode(ScaleMode scaleMode, RectF rect, float w, float h, float containerWidth, float containerHeight) {
        // A zero size would give a zero or infinite ratio, so the rect is emptied and 0 is
        // returned instead.
        if (w != 0.0F && h != 0.0F && containerWidth != 0.0F && containerHeight != 0.0F) {
            float scaleRatio;
            switch(scaleMode) {
                case FIT:
                case CROP:
                    float factorX = containerWidth / w;
                    float factorY = containerHeight / h;
                    // FIT takes the smaller ratio so all content shows, and CROP takes the larger
                    // so the container is covered. For 1280x720 in 1000x1000, FIT gives 0.78125
                    // and the rect 0,219,1000,781. CROP gives about 1.389, with left -389 and
                    // right 1389 past the container's edges.
                    scaleRatio = scaleMode == ScaleMode.FIT?Math.min(factorX, factorY):Math.max(factorX, factorY);
                    float finalWidth = w * scaleRatio;
                    float finalHeight = h * scaleRatio;
                    // Each edge is centred and rounded on its own, so the rect's width can differ
                    // from finalWidth by up to one pixel.
                    rect.left = (float)Math.round((containerWidth - finalWidth) * 0.5D);
                    rect.top = (float)Math.round((containerHeight - finalHeight) * 0.5D);
                    rect.right = (float)Math.round((containerWidth + finalWidth) * 0.5D);
                    rect.bottom = (float)Math.round((containerHeight + finalHeight) * 0.5D);
                    return scaleRatio;
                case FILL:
                    // FILL stretches to the container on both axes, so the returned 1 is not the
                    // scale actually applied on either axis.
                    rect.left = 0.0F;
                    rect.top = 0.0F;
                    rect.right = containerWidth;
                    rect.bottom = containerHeight;
                    return 1.0F;
                default:
                    return 0.0F;
            }
        } else {
            rect.setEmpty();
            return 0.0F;
        }
    }

    /**
     * Gives "package:type/entry" for a view whose id resolves, and otherwise the class name and
     * hex hash code, which is also the result when any resource lookup fails.
     */
    public static String describeView(View view) {
        int viewId = view.getId();
        StringBuilder sb = new StringBuilder();
        if (viewId != View.NO_ID) {
            Resources r = view.getResources();
            // The mask keeps the top byte of the id, which is the package part of an Android
            // resource id; the two cases below get short names without a lookup.
            int packageId = viewId & -16777216;
            String packageName;
            switch(packageId) {
                case 16777216:
                    packageName = "android";
                    break;
                case 2130706432:
                    packageName = "app";
                    break;
                default:
                    try {
                        packageName = r.getResourcePackageName(viewId);
                        break;
                    } catch (Resources.NotFoundException e) {
                        return view.getClass().getName() + "@" + Integer.toHexString(view.hashCode());
                    }
            }

            String typeName;
            String entryName;
            try {
                typeName = r.getResourceTypeName(viewId);
                entryName = r.getResourceEntryName(viewId);
            } catch (Resources.NotFoundException e) {
                return view.getClass().getName() + "@" + Integer.toHexString(view.hashCode());
            }
            sb.append(packageName);
            sb.append(":");
            sb.append(typeName);
            sb.append("/");
            sb.append(entryName);
        } else {
            sb.append(view.getClass().getName());
            sb.append("@");
            sb.append(Integer.toHexString(view.hashCode()));
        }

        return sb.toString();
    }

    /**
     * Scales optimalSize by the smaller of the two spec-to-size ratios so that it fits both spec
     * sizes: a 1080x1920 spec and 640x480 give factor 1.6875 and 1080x810. Spec modes are ignored.
     */
    public static void setFittedSize(Resolution targetSize, Point optimalSize, int widthSpec, int heightSpec) {
        int specWidth = MeasureSpec.getSize(widthSpec);
        int specHeight = MeasureSpec.getSize(heightSpec);
        float factor = Math.min((float)specWidth / optimalSize.x, (float)specHeight / optimalSize.y);
        targetSize.setSize(Math.round(factor * optimalSize.x), Math.round(factor * optimalSize.y));
    }

    public static void fitProfile(Resolution targetSize, AudioControl.VideoProfile profile, int widthSpec, int heightSpec) {
        // A spec narrower than it is tall counts as portrait and swaps the profile's width and
        // height.
        boolean orientFlip = MeasureSpec.getSize(widthSpec) < MeasureSpec.getSize(heightSpec);
        fitProfile(targetSize, profile, orientFlip, widthSpec, heightSpec);
    }

    public static void fitProfile(Resolution targetSize, AudioControl.VideoProfile profile, boolean orientFlip, int widthSpec, int heightSpec) {
        int specWidth = MeasureSpec.getSize(widthSpec);
        int specHeight = MeasureSpec.getSize(heightSpec);
        int pWidth = orientFlip ? profile.height : profile.width;
        int pHeight = orientFlip ? profile.width : profile.height;
        // For example, profile 1280x720 flipped to 720x1280 in a 1080x1920 spec gives factor 1.5
        // and 1080x1920.
        float factor = Math.min((float)specWidth / pWidth, (float)specHeight / pHeight);
        targetSize.setSize(Math.round(factor * pWidth), Math.round(factor * pHeight));
    }

    /**
     * Copies the spec sizes as they are and ignores the modes and any aspect ratio.
     */
    public static void setSpecSize(Resolution targetSize, int widthSpec, int heightSpec) {
        targetSize.setSize(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
    }

    /**
     * Returns false without drawing when the canvas or bitmap is missing or the bitmap is
     * recycled. Any exception from drawing is printed and also gives false.
     */
    public static boolean drawBitmapSafely(Canvas c, Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        if (c != null && bitmap != null && !bitmap.isRecycled()) {
            try {
                c.drawBitmap(bitmap, src, dst, paint);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean drawBitmapSafely(Canvas c, Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        if (c != null && bitmap != null && !bitmap.isRecycled()) {
            try {
                c.drawBitmap(bitmap, src, dst, paint);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }
}
