package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the part of the Android system that a device plays around the app: it starts the
 * process (the manifest's content providers, in init order), delivers intents to the components
 * that the manifest declares (activities, including aliases, and started services), keeps the
 * life cycles of the activities and started services, idles the main looper, and reads the screen
 * in front. The device has a back and a front camera. Used by the start command and the tests.
 */
public final class AndroidHost {

  /** The permissions of the manifest that a user grants at run time; the others come at install. */
  private static final List<String> DANGEROUS = Arrays.asList(
      "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
      "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
      "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
      "android.permission.POST_NOTIFICATIONS");

  /** The app's process-wide state (static fields), which a new process starts without. */
  private static final List<String> PROCESS_STATE = Arrays.asList(
      "com.lanmezo.universal.UniversalSdk#instance", "com.lanmezo.extras.qos.AuditService#instance",
      "com.lanmezo.extras.qos.AuditService#currentSession", "androidx.core.content.FileProvider#sCache",
      "com.lanmezo.universal.media.MediaExporter#instance");

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  private final List<ServiceController<? extends Service>> services = new ArrayList<>();

  /**
   * The process start: a process has no state left from an earlier one, its install-time (normal)
   * permissions are granted, and content providers start first, highest init order first.
   */
  public AndroidHost startProcess() throws Exception {
    for (String singleton : PROCESS_STATE) {
      String[] name = singleton.split("#");
      Field field = Class.forName(name[0]).getDeclaredField(name[1]);
      field.setAccessible(true);
      if (field.get(null) instanceof Map) {
        ((Map<?, ?>) field.get(null)).clear();
      } else {
        field.set(null, null);
      }
    }
    // The device's cameras, back (id 0) and front (id 1); the SDK lists them when its camera class
    // loads, which in a new process happens afresh.
    for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
      Camera.CameraInfo camera = new Camera.CameraInfo();
      camera.facing = facing;
      ShadowCamera.addCameraInfo(facing, camera);
    }
    ReflectionHelpers.callStaticMethod(Class.forName("net.midanex.sdk.AudioControl$CameraSource"),
        "__staticInitializer__");
    PackageManager packageManager = app.getPackageManager();
    for (String permission : packageManager.getPackageInfo(app.getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions) {
      if (!DANGEROUS.contains(permission)) {
        shadowOf(app).grantPermissions(permission);
      }
    }
    ProviderInfo[] providers = packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
    providers = providers == null ? new ProviderInfo[0] : providers.clone();
    Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
    for (ProviderInfo info : providers) {
      if (info.enabled) {
        Robolectric.buildContentProvider(
            Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
      }
    }
    // Bound services: Robolectric's real binding creates a service on its first bindService() and
    // destroys it when its last client unbinds, as Android does.
    System.setProperty("robolectric.bindRealServices", "true");
    return this;
  }

  /** Delivers an intent to the activity that the package manager resolves for it. */
  public Activity startActivity(Intent intent) throws Exception {
    ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
    if (resolved == null) {
      throw new IllegalStateException("No activity for " + intent);
    }
    ActivityInfo info = resolved.activityInfo;
    String name = info.targetActivity != null ? info.targetActivity : info.name;
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    activities.add(controller);
    return controller.get();
  }

  /** Runs the main looper, then what the app asked for, until nothing is left to do. */
  public void idle() throws Exception {
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      boolean busy = false;
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        startService(intent);
        busy = true;
      }
      while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
        // Other apps' screens (the system's permission dialog and settings, a browser) are not run.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved != null && app.getPackageName().equals(resolved.activityInfo.packageName)) {
          startActivity(intent);
        }
        busy = true;
      }
      while ((intent = shadowOf(app).getNextStoppedService()) != null) {
        ServiceController<? extends Service> controller = running(intent);
        if (controller != null) {
          destroy(controller);
          busy = true;
        }
      }
      for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
        if (shadowOf(controller.get()).isStoppedBySelf()) {
          destroy(controller);
          busy = true;
        }
      }
      for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
        if (controller.get().isFinishing()) {
          controller.pause().stop().destroy();
          activities.remove(controller);
          busy = true;
        }
      }
      if (!busy) {
        return;
      }
    }
  }

  /**
   * A started service is created once; each start command goes to the running instance (for a
   * bound service, the bound one; Robolectric also records each bindService as a start).
   */
  private void startService(Intent intent) throws Exception {
    ServiceController<? extends Service> controller = running(intent);
    if (controller == null) {
      ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
      if (resolved == null) {
        return;
      }
      Service bound = bound(new ComponentName(app, resolved.serviceInfo.name));
      if (bound != null) {
        bound.onStartCommand(intent, 0, 1);
        return;
      }
      Class<? extends Service> type =
          Class.forName(resolved.serviceInfo.name).asSubclass(Service.class);
      controller = Robolectric.buildService(type, intent).create();
      services.add(controller);
    }
    controller.withIntent(intent).startCommand(0, 1);
  }

  /** The instance of the service that Robolectric's real binding keeps while it is bound, or null. */
  private static Service bound(ComponentName component) {
    Object binding = ReflectionHelpers.getField(
        Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
    Map<ComponentName, ?> records = ReflectionHelpers.getField(binding, "records");
    Object record = records.get(component);
    return record == null ? null : ReflectionHelpers.getField(record, "service");
  }

  /** The running started service that the intent names, or null. */
  private ServiceController<? extends Service> running(Intent intent) {
    ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
    for (ServiceController<? extends Service> controller : services) {
      if (resolved != null && controller.get().getClass().getName().equals(resolved.serviceInfo.name)) {
        return controller;
      }
    }
    return null;
  }

  /** A started service that stopped itself or was stopped is destroyed. */
  private void destroy(ServiceController<? extends Service> controller) {
    services.remove(controller);
    controller.destroy();
  }

  /** The activity in front, or null. */
  public Activity front() {
    return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
  }

  /** The texts of the visible views of the screen in front, in layout order. */
  public List<String> screenTexts() {
    return front() == null ? new ArrayList<>() : texts(front().getWindow().getDecorView());
  }

  /** The non-empty texts of the view and its descendants, in layout order; none of a hidden view or of its children. */
  public static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) {
      return texts;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        texts.addAll(texts(group.getChildAt(i)));
      }
    }
    return texts;
  }

  /** Draws the screen in front into a PNG file (needs Robolectric's native graphics). */
  public void screenshot(String path) throws IOException {
    View root = front().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(
        Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
