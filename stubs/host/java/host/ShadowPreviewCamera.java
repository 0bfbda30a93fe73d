/*
 * Host-side stand-in for the device's camera preview (a Robolectric shadow of Camera, registered in
 * src/test/resources/robolectric.properties). As on a device, a started preview delivers frames of
 * the preview size and format set in the camera's parameters to the preview callback, about 15 a
 * second, on the looper of the thread that started the preview (the main looper if it has none),
 * until the preview stops or the camera is released. Robolectric's own shadow delivers none.
 */
package host;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class ShadowPreviewCamera extends ShadowCamera {

  private static final long FRAME_MS = 66;
  private static volatile int generation;

  private volatile Thread frames;

  @Implementation
  @Override
  protected void startPreview() {
    super.startPreview();
    if (frames != null) {
      return;
    }
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    Handler handler = new Handler(looper);
    int started = generation;
    Runnable deliver = () -> {
      if (isPreviewing() && !isReleased()) {
        Camera.Parameters p = getParameters();
        Camera.Size size = p.getPreviewSize();
        byte[] data = new byte[size.width * size.height * ImageFormat.getBitsPerPixel(p.getPreviewFormat()) / 8];
        Arrays.fill(data, (byte) 128); // a grey picture
        invokePreviewCallback(data);
      }
    };
    Thread thread = new Thread(() -> {
      try {
        while (frames == Thread.currentThread() && generation == started) {
          Thread.sleep(FRAME_MS);
          if (frames != Thread.currentThread() || generation != started || !handler.post(deliver)) {
            return;
          }
        }
      } catch (InterruptedException e) {
        // the preview stopped
      }
    }, "CameraPreview");
    thread.setDaemon(true);
    frames = thread;
    thread.start();
  }

  @Implementation
  @Override
  protected void stopPreview() {
    frames = null;
    super.stopPreview();
  }

  @Implementation
  @Override
  protected void release() {
    frames = null;
    super.release();
  }

  /** A new test's device: previews left running by the last one deliver no more. */
  @Resetter
  public static void reset() {
    generation++;
  }
}
