/*
 * Static helpers for the legacy android.hardware.Camera API. openCamera resolves a camera source,
 * opens it and sets the display orientation, then runs one Parameters object through a chain of
 * apply helpers and commits it with a single setParameters call. Each public setter follows the
 * same read-modify-write pattern: fetch Parameters, change one setting through the matching apply
 * helper, write it back, and print any failure instead of throwing. Query methods return false, 0
 * or null when the camera or its parameters are missing. Most apply helpers change a setting only
 * when the device lists it as supported, so unsupported requests are skipped.
 */
package net.midanex.sdk.camera;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static android.hardware.Camera.Parameters.FOCUS_MODE_AUTO;
import static android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
import static android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
import static android.hardware.Camera.Parameters.FOCUS_MODE_FIXED;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.view.Display;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.midanex.sdk.Call;
import net.midanex.sdk.AudioControl.CameraSource;
import net.midanex.sdk.AudioControl.VideoProfile;

public final class CameraHelper {

  private static final LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.CAMERA);
  // ordered from most to least preferable
  private static final String[] FOCUS_MODES_CONTINUOUS = new String[] { FOCUS_MODE_CONTINUOUS_PICTURE, FOCUS_MODE_CONTINUOUS_VIDEO, FOCUS_MODE_AUTO, FOCUS_MODE_FIXED };
  /**
   * Used when autofocus is off: auto is tried before fixed, and if neither is listed the focus
   * mode stays as the device had it.
   */
  private static final String[] FOCUS_MODES_FALLBACK = new String[] { FOCUS_MODE_AUTO, FOCUS_MODE_FIXED };

  /**
   * Returns null when neither the call nor the default gives a camera source. A failed
   * setParameters is ignored, so the camera is returned with its previous settings. Any other
   * failure after the open releases the camera before it is rethrown.
   */
  public static Camera openCamera(Call.CallParameters cp, Display dis) throws RuntimeException {
    CameraSource cs = resolveCameraSource(cp);
    if (cs == null) {
      return null;
    }
    // Camera.open runs outside the try, so if it throws there is no camera to release and the
    // exception propagates as is.
    Camera cam = Camera.open(cs.cameraId);
    try {
      applyDisplayOrientation(cam, cs, dis);
      // defaults
      Camera.Parameters p = getParameters(cam);
      // Order matters here: applyPictureProfile reads the preview size that applyPreviewProfile
      // has just chosen, so swapping these lines would match the picture aspect ratio to the
      // device's earlier preview size.
      applyPreviewProfile(p, cp.getVideoProfile());
      applyPreviewFps(p, cp.getFramerate());
      applyPictureProfile(p);
      applyContinuousAutoFocus(p, cp.isAutofocus());
      setTorchMode(p, cp.isFlash());
      applyVideoStabilization(p, cp.isStabilization());
      applyColorEffect(p, cp.getEffect());
      applyZoom(p, cp.getZoom());
      try {
        cam.setParameters(p);
      } catch (RuntimeException e) {
        // fall safe
      }
    } catch (RuntimeException e) {
      cam.release();
      throw e;
    }
    return cam;
  }

  /**
   * Gives the angle between camera sensor and screen: the front camera adds the display rotation
   * and the back camera subtracts it. Example: a back sensor at 90 with the display at ROTATION_90
   * gives (90 - 90 + 360) % 360 = 0, and a front sensor at 270 with ROTATION_90 gives (270 + 90) %
   * 360 = 0. Returns 0 when either argument is null.
   */
  public static int computeRotation(CameraSource cs, Display dis) {
    if (cs == null || dis == null) {
      return 0;
    }
    int deg = toDegrees(dis.getRotation());
    if (cs.facing == CameraInfo.CAMERA_FACING_FRONT) {
      // clockwise
      return (cs.orientation + deg) % 360;
    } else {
      // counter-clockwise
      int ang = cs.orientation - deg;
      // Adding 360 keeps the result non-negative, e.g. orientation 0 with display 270 gives -270 +
      // 360 = 90.
      return (ang + 360) % 360;
    }
  }

  private static boolean isContinuousVideoFocused(Camera.Parameters p) {
    return p != null && FOCUS_MODE_CONTINUOUS_VIDEO.equals(p.getFocusMode());
  }

  private static boolean supportsContinuousVideoFocus(Camera.Parameters p) {
    if (p == null) {
      return false;
    }
    List<String> m = nonNullList(p.getSupportedFocusModes());
    return m.contains(FOCUS_MODE_CONTINUOUS_VIDEO);
  }

  private static boolean supportsTorch(Camera.Parameters p) {
    if (p == null) {
      return false;
    }
    List<String> m = nonNullList(p.getSupportedFlashModes());
    return m.contains(FLASH_MODE_TORCH);
  }

  public static boolean hasContinuousVideoFocus(Camera cam) {
    return cam != null && supportsContinuousVideoFocus(getParameters(cam));
  }

  public static boolean supportsTorch(Camera cam) {
    return cam != null && supportsTorch(getParameters(cam));
  }

  public static boolean isTorchOn(Camera cam) {
    return cam != null && isTorchMode(getParameters(cam));
  }

  private static boolean isZoomSupported(Camera.Parameters p) {
    return p != null && p.isZoomSupported();
  }

  /**
   * Picks the largest supported picture size with exactly the preview's aspect ratio, so it must
   * run after the preview size is set; with no such size the default video profile's width and
   * height are used even if the device does not list them.
   */
  private static void applyPictureProfile(Camera.Parameters p) {
    if (p == null) {
      return;
    }
    Camera.Size ps = p.getPreviewSize();
    LOG.debug("setPictureProfile([%d,%d])", ps.width, ps.height);
    Camera.Size ts = findBestPictureSize(ps, p.getSupportedPictureSizes());
    if (ts != null) {
      p.setPictureSize(ts.width, ts.height);
    } else {
      VideoProfile vp = Call.CallParameters.DEFAULT_VIDEO_PROFILE;
      p.setPictureSize(vp.width, vp.height);
    }
    ps = p.getPictureSize();
    LOG.debug("setPictureProfile() -> %dx%d %f", ps.width, ps.height, ((float)ps.width / ps.height));
  }

  public static boolean supportsZoom(Camera cam) {
    return cam != null && isZoomSupported(getParameters(cam));
  }

  public static void setContinuousAutoFocus(Camera c, boolean b) {
    if (c == null) {
      return;
    }
    Camera.Parameters p = getParameters(c);
    applyContinuousAutoFocus(p, b);
    try {
      c.setParameters(p);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static boolean isTorchMode(Camera.Parameters p) {
    return p != null && FLASH_MODE_TORCH.equals(p.getFlashMode());
  }

  private static boolean isVideoStabilizationSupported(Camera.Parameters p) {
    // The SDK check comes first, so the stabilization call, absent before API 15, is never reached
    // on older devices.
    return VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && p != null && p.isVideoStabilizationSupported();
  }

  @TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
  private static boolean isVideoStabilizationActive(Camera.Parameters p) {
    return p != null && isVideoStabilizationSupported(p) && p.getVideoStabilization();
  }

  public static boolean supportsVideoStabilization(Camera cam) {
    return cam != null && isVideoStabilizationSupported(getParameters(cam));
  }

  public static float getZoomRatio(Camera c) {
    return c == null ? 0 : computeZoomRatio(getParameters(c));
  }

  public static boolean isContinuousVideoFocused(Camera cam) {
    return cam != null && isContinuousVideoFocused(getParameters(cam));
  }

  public static boolean supportsFocusMode(Camera cam, String m) {
    return cam != null && hasFocusMode(getParameters(cam), m);
  }

  private static boolean hasFocusMode(Camera.Parameters p, String m) {
    if (p == null) {
      return false;
    }
    List<String> supportedModes = nonNullList(p.getSupportedFocusModes());
    return supportedModes.contains(m);
  }

  public static void setColorEffect(Camera c, String eff) {
    if (c == null) {
      return;
    }
    Camera.Parameters p = getParameters(c);
    applyColorEffect(p, eff);
    try {
      c.setParameters(p);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getColorEffect(Camera cam) {
    return cam == null ? null : getColorEffectValue(getParameters(cam));
  }

  /**
   * Returns the current zoom as a fraction of the maximum, the inverse of applyZoom; a maximum of
   * 0 returns 0 instead of a NaN or infinite float.
   */
  private static float computeZoomRatio(Camera.Parameters p) {
    if (p == null) {
      return 0;
    }
    int max = p.getMaxZoom();
    float z = p.getZoom();
    return max == 0 ? 0 : z / max;
  }

  public static boolean isVideoStabilizationEnabled(Camera c) {
    return c != null && isVideoStabilizationActive(getParameters(c));
  }

  @TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
  private static void applyVideoStabilization(Camera.Parameters p, boolean b) {
    if (VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && p != null && p.isVideoStabilizationSupported()) {
      p.setVideoStabilization(b);
    }
  }

  public static void setTorch(Camera c, boolean b) {
    if (c == null) {
      return;
    }
    Camera.Parameters p = getParameters(c);
    setTorchMode(p, b);
    try {
      c.setParameters(p);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void applyColorEffect(Camera.Parameters p, String eff) {
    if (hasColorEffect(p, eff)) {
      p.setColorEffect(eff);
    }
  }

  /**
   * Falls back to CameraSource.getDefault() and writes that source back into cp, so later reads of
   * the call parameters see the camera actually opened; cp itself must be non-null.
   */
  private static CameraSource resolveCameraSource(Call.CallParameters cp) {
    CameraSource cs = cp.getCameraSource();
    if (cs == null) {
      if ((cs = CameraSource.getDefault()) == null) {
        return null;
      } else {
        cp.setCameraSource(cs);
      }
    }
    return cs;
  }

  /**
   * Returns null when cam is null or getParameters throws; the helpers in this class check for
   * that null and then read or change nothing.
   */
  private static Camera.Parameters getParameters(Camera cam) {
    Camera.Parameters p = null;
    if (cam != null) {
      try {
        p = cam.getParameters();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return p;
  }

  private static void setTorchMode(Camera.Parameters p, boolean b) {
    if (supportsTorch(p)) {
      p.setFlashMode(b ? FLASH_MODE_TORCH : FLASH_MODE_OFF);
    }
  }

  @SuppressLint ("WrongConstant")
  public static ByteBuffer allocateFrameBuffer(int w, int h) {
    PixelFormat info = new PixelFormat();
    PixelFormat.getPixelFormatInfo(ImageFormat.NV21, info);
    return ByteBuffer.allocate(w * h * info.bitsPerPixel);
  }

  /**
   * Angle passed to Camera.setDisplayOrientation. For the front camera the sum is negated modulo
   * 360: a sensor at 270 with ROTATION_0 gives (360 - 270) % 360 = 90, where computeRotation gives
   * 270. There is no null guard here, so cs and dis must be non-null.
   */
  private static int computeDisplayOrientation(CameraSource cs, Display dis) {
    int deg = toDegrees(dis.getRotation());
    if (cs.facing == CameraInfo.CAMERA_FACING_FRONT) {
      // clockwise
      return (360 - (cs.orientation + deg) % 360) % 360;
    } else {
      // counter-clockwise
      int ang = cs.orientation - deg;
      return (ang + 360) % 360;
    }
  }

  private static void applyDisplayOrientation(Camera cam, CameraSource cs, Display disp) {
    if (cam == null) {
      return;
    }
    cam.setDisplayOrientation(computeDisplayOrientation(cs, disp));
  }

  private static void applyPreviewProfile(Camera.Parameters p, VideoProfile prof) {
    LOG.debug("setPreviewProfile(%s: [%d,%d])", prof.name(), prof.width, prof.height);
    if (p == null) {
      return;
    }
    // A null match falls back to the default video profile, and the log below reads back the size
    // actually stored.
    Camera.Size ps = findBestPreviewSize(prof.width, prof.height, p.getSupportedPreviewSizes());
    if (ps != null) {
      p.setPreviewSize(ps.width, ps.height);
    } else {
      prof = Call.CallParameters.DEFAULT_VIDEO_PROFILE;
      p.setPreviewSize(prof.width, prof.height);
    }
    ps = p.getPreviewSize();
    LOG.debug("setPreviewProfile() -> %dx%d", ps.width, ps.height);
  }

  /**
   * Returns an exact match in either orientation at once. Otherwise it keeps sizes sharing the
   * requested width or height and returns the one whose area is closest, or null if none shares a
   * side. Example: 1280x720 against 1280x960, 960x720 and 640x480 keeps the first two, with area
   * differences 307200 and 230400, so 960x720 wins. Ties go to whichever size the HashSet yields
   * first.
   */
  private static Camera.Size findBestPreviewSize(int w, int h, List<Camera.Size> supportedSizes) {
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (Camera.Size ss : supportedSizes) {
        sb.append(ss.width).append('x').append(ss.height).append(' ');
      }
      LOG.debug("findBestPreviewSize(%d, %d, [%s])", w, h, sb.toString());
    }
    // exact match (either orientation), else collect sizes sharing the width or the height
    Set<Camera.Size> candidates = new HashSet<>();
    for (int i = 0; i < supportedSizes.size(); i++) {
      Camera.Size ss = supportedSizes.get(i);
      if ((w == ss.width && h == ss.height) || (w == ss.height && h == ss.width)) {
        return ss;
      }
      if (ss.width == w || ss.height == h) {
        candidates.add(ss);
      }
    }
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (Camera.Size ss : candidates) {
        sb.append(ss.width).append('x').append(ss.height).append(' ');
      }
      LOG.debug("findBestPreviewSize() -> candidates: [%s]", sb.toString());
    }
    // find the smallest area diff
    int target = w * h;
    int min = Integer.MAX_VALUE;
    Camera.Size res = null;
    for (Camera.Size ss : candidates) {
      int diff = Math.abs(target - ss.width * ss.height);
      if (diff < min) {
        min = diff;
        res = ss;
      }
    }
    LOG.debug("findBestPreviewSize() -> " + (res != null ? res.width + "x" + res.height : null));
    return res;
  }

  /**
   * Keeps only sizes whose float width/height ratio equals the preview's exactly and returns the
   * largest by area, or null. Example: for a 1280x720 preview, 1920x1080 and 3840x2160 give the
   * same float as 1280/720 and 3840x2160 wins, while 4032x3024 is dropped.
   */
  private static Camera.Size findBestPictureSize(Camera.Size previewSize, List<Camera.Size> supportedSizes) {
    float target = (float)previewSize.width / previewSize.height;
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (Camera.Size ss : supportedSizes) {
        sb.append(ss.width).append('x').append(ss.height).append('@').append(String.format(Locale.US, "%.2f", (float) ss.width / ss.height)).append(' ');
      }
      LOG.debug("findBestPictureSize(%d:%d@%f, [%s])", previewSize.width, previewSize.height, target, sb.toString());
    }
    // filter by aspect ratio
    Set<Camera.Size> candidates = new HashSet<>();
    for (int i = 0; i < supportedSizes.size(); i++) {
      Camera.Size ss = supportedSizes.get(i);
      if (target == (float) ss.width / ss.height) {
        candidates.add(ss);
      }
    }
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (Camera.Size ss : candidates) {
        sb.append(ss.width).append('x').append(ss.height).append(' ');
      }
      LOG.debug("findBestPictureSize() -> candidates: [%s]", sb.toString());
    }
    // find the biggest
    int max = Integer.MIN_VALUE;
    Camera.Size res = null;
    for (Camera.Size ss : candidates) {
      int area = ss.width * ss.height;
      if (res == null || area > max) {
        max = area;
        res = ss;
      }
    }
    LOG.debug("findBestPictureSize() -> " + (res != null ? res.width + "x" + res.height : null));
    return res;
  }

  private static void applyPreviewFps(Camera.Parameters p, int fps) {
    LOG.debug("setPreviewFps(%d)", fps);
    if (p == null) {
      return;
    }
    // If no range fits, the device's current range is kept; the read-back below logs whichever
    // range is in effect.
    int[] range = findBestPreviewFps(fps, p.getSupportedPreviewFpsRange());
    if (range != null) {
      p.setPreviewFpsRange(range[0], range[1]);
    }
    range = new int[2];
    p.getPreviewFpsRange(range);
    LOG.debug("setPreviewFps() -> %d:%d", range[0], range[1]);
  }

  /**
   * Returns a fixed range [fps, fps] if one is listed. Otherwise it returns the range with the
   * lowest maximum among those whose minimum equals fps exactly, or null. Example: 30 against
   * [15000,30000], [30000,60000] and [30000,45000] returns [30000,45000]; the first range is never
   * a candidate because its minimum differs.
   */
  private static int[] findBestPreviewFps(int fps, List<int[]> fpsRanges) {
    // Camera fps ranges are expressed in thousandths of a frame per second, so 30 becomes 30000.
    fps *= 1000;
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (int[] fr : fpsRanges) {
        sb.append(fr[0]).append('-').append(fr[1]).append(' ');
      }
      LOG.debug("findBestPreviewFps(%d, %s)", fps, sb.toString());
    }
    Set<int[]> candidates = new HashSet<>();
    for (int i = 0; i < fpsRanges.size(); i++) {
      int[] fr = fpsRanges.get(i);
      if (fr[0] == fps && fr[1] == fps) {
        return fr;
      }
      if (fr[0] == fps && fr[1] > fps) {
        candidates.add(fr);
      }
    }
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      for (int[] fr : candidates) {
        sb.append(fr[0]).append('x').append(fr[1]).append(' ');
      }
      LOG.debug("findBestPreviewFps() -> candidates: [%s]", sb.toString());
    }
    // find the smallest max
    int min = Integer.MAX_VALUE;
    int[] res = null;
    for (int[] fr : candidates) {
      int max = fr[1];
      if (max < min) {
        min = max;
        res = fr;
      }
    }
    LOG.debug("findBestPreviewFps() -> " + (res != null ? res[0] + ":" + res[1] : null));
    return res;
  }

  public static boolean supportsColorEffect(Camera cam, String eff) {
    return cam != null && hasColorEffect(getParameters(cam), eff);
  }

  private static boolean hasColorEffect(Camera.Parameters p, String eff) {
    if (p == null) {
      return false;
    }
    List<String> effects = nonNullList(p.getSupportedColorEffects());
    return effects.contains(eff);
  }

  private static String getColorEffectValue(Camera.Parameters p) {
    return p != null ? p.getColorEffect() : null;
  }

  public static void setPreviewFps(Camera c, int fps) {
    if (c == null) {
      return;
    }
    Camera.Parameters p = getParameters(c);
    applyPreviewFps(p, fps);
    try {
      c.setParameters(p);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void setVideoStabilization(Camera c, boolean b) {
    if (c == null) {
      return;
    }
    Camera.Parameters p = getParameters(c);
    applyVideoStabilization(p, b);
    try {
      c.setParameters(p);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void setZoom(Camera c, float z) {
    if (c == null) {
      return;
    }
    Camera.Parameters p = getParameters(c);
    applyZoom(p, z);
    try {
      c.setParameters(p);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void applyContinuousAutoFocus(Camera.Parameters p, boolean b) {
    applyFirstSupportedFocusMode(p, b ? FOCUS_MODES_CONTINUOUS : FOCUS_MODES_FALLBACK);
  }

  /**
   * Sets the first mode in the preference array that the device lists, then stops; if none is
   * listed the focus mode stays unchanged. Example: with continuous focus requested and the device
   * listing only auto and continuous-video, continuous-video is chosen.
   */
  private static void applyFirstSupportedFocusMode(Camera.Parameters p, String[] focusModes) {
    if (p == null) {
      return;
    }
    List<String> supportedModes = nonNullList(p.getSupportedFocusModes());
    if (LOG.isDebugEnabled()) {
      LOG.debug("supported focus modes: " + Arrays.toString(supportedModes.toArray()) + " " + p.getFocusMode());
      LOG.debug("setFocusMode() -> " + Arrays.toString(focusModes));
    }
    for (String f : focusModes) {
      if (supportedModes.contains(f)) {
        p.setFocusMode(f);
        LOG.debug("setFocusMode() <- " + f);
        return;
      }
    }
    LOG.debug("setFocusMode() <- failed");
  }

  private static void applyZoom(Camera.Parameters p, float z) {
    if (isZoomSupported(p)) {
      // z is a fraction of the maximum zoom index, truncated toward zero: with a maximum of 60, z
      // = 0.5 sets 30 and z = 0.99 sets 59. Callers should keep z within 0 to 1, as it is not
      // clamped here.
      p.setZoom((int) (p.getMaxZoom() * z));
    }
  }

  /**
   * Flattened parameter string with each key=value pair on its own line, or null when the
   * parameters cannot be read.
   */
  public static String dumpParameters(Camera c) {
    Camera.Parameters p = getParameters(c);
    return p == null ? null : p.flatten().replace(";", "\n");
  }

  /**
   * Supported-mode getters of Camera.Parameters can return null when a feature is absent, so lists
   * are normalised to empty before contains is called.
   */
  private static List<String> nonNullList(List<String> l) {
    return l == null ? Collections.<String>emptyList() : l;
  }

  /**
   * Any value other than the three listed rotations, including ROTATION_0, maps to 0 degrees.
   */
  private static int toDegrees(int o) {
    switch (o) {
      case Surface.ROTATION_90: return 90;
      case Surface.ROTATION_180: return 180;
      case Surface.ROTATION_270: return 270;
    }
    return 0;
  }


}
