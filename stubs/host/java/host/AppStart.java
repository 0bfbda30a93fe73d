package host;

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): runs the app under Robolectric as a device would. Without a URI it
 * starts the manifest's MAIN/LAUNCHER activity, as the launcher icon does; with -Dstart.uri it
 * delivers a VIEW intent for that URI, as a browser does. It then idles the main looper, prints
 * the texts of the screen in front and writes a screenshot. The REST backend stand-in runs on a
 * loopback port and the app's own setting api_base_url points at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    RestBackend backend = RestBackend.start();
    RestBackend.pointAppAt(RuntimeEnvironment.getApplication(), backend.baseUrl());
    AndroidHost host = new AndroidHost().startProcess();
    String uri = System.getProperty("start.uri", "");
    Intent intent = uri.isEmpty()
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.lanmezo.extras.launcher")
        : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    host.startActivity(intent);
    for (int i = 0; i < 10; i++) {
      host.idle();
      Thread.sleep(200);
    }
    System.out.println("Screen in front: " + host.front());
    for (String text : host.screenTexts()) {
      System.out.println("  " + text);
    }
    // A link with no screen of its own (registration, debug) leaves only a toast.
    System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
    if (host.front() != null) {
      File png = new File("target/screen.png").getAbsoluteFile();
      host.screenshot(png.getPath());
      System.out.println("Screenshot: " + png);
    }
    backend.stop();
  }
}
