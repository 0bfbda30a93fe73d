/*
 * Stand-in for the parts of Google Play services (GmsCore) that play-services-location needs on the
 * device, which can't be had here (GUIDE §5): a Robolectric shadow of LocationServices, registered in
 * src/test/resources/robolectric.properties. Its fused-location and settings clients serve the
 * device's location from Android's LocationManager (under Robolectric, ShadowLocationManager: a test
 * or the start command sets providers and simulates fixes there). The settings check passes when
 * location and the GPS provider are on, as a high-accuracy request needs, else it fails with
 * RESOLUTION_REQUIRED; a driver can hold its answers back, as a device answers over IPC later.
 * Only the members the app calls are served.
 */
package host;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {
  // Location updates requested per callback, to remove them again
  private static final Map<LocationCallback, LocationListener> LISTENERS = new WeakHashMap<>();
  // The settings checks' answers held back by the driver, or null while they answer at once
  private static List<Runnable> heldChecks;

  /** From now on the settings checks answer only when the driver releases them. */
  public static void holdSettingsChecks() {
    heldChecks = new ArrayList<>();
  }

  /** Answers the held settings checks; the next ones answer at once again. */
  public static void releaseSettingsChecks() {
    List<Runnable> held = heldChecks;
    heldChecks = null;
    if (held != null) held.forEach(Runnable::run);
  }

  @Implementation
  protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    LocationManager manager = context.getSystemService(LocationManager.class);
    return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
        new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
          switch (method.getName() + "/" + method.getParameterCount()) {
            case "getLastLocation/0":
              return Tasks.forResult(lastLocation(manager));
            case "requestLocationUpdates/3":
              if (args[1] instanceof LocationCallback) {
                LocationCallback callback = (LocationCallback) args[1];
                LocationListener listener = location ->
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                synchronized (LISTENERS) {
                  LISTENERS.put(callback, listener);
                }
                Looper looper = args[2] != null ? (Looper) args[2] : Looper.getMainLooper();
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    ((LocationRequest) args[0]).getIntervalMillis(), 0f, listener, looper);
                return Tasks.forResult(null);
              }
              break;
            case "removeLocationUpdates/1":
              if (args[0] instanceof LocationCallback) {
                LocationListener listener;
                synchronized (LISTENERS) {
                  listener = LISTENERS.remove(args[0]);
                }
                if (listener != null) manager.removeUpdates(listener);
                return Tasks.forResult(null);
              }
              break;
            case "hashCode/0":
              return System.identityHashCode(proxy);
            case "equals/1":
              return proxy == args[0];
            case "toString/0":
              return "FusedLocationProviderClient(LocationManager)";
          }
          throw new UnsupportedOperationException(method.toString());
        });
  }

  @Implementation
  protected static SettingsClient getSettingsClient(Context context) {
    LocationManager manager = context.getSystemService(LocationManager.class);
    return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(),
        new Class<?>[]{SettingsClient.class}, (proxy, method, args) -> {
          if (!method.getName().equals("checkLocationSettings")) throw new UnsupportedOperationException(method.toString());
          boolean gps = manager.isLocationEnabled() && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
          boolean network = manager.isLocationEnabled() && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
          TaskCompletionSource<LocationSettingsResponse> answer = new TaskCompletionSource<>();
          Runnable answering = () -> {
            if (!gps) {
              answer.setException(new ApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED)));
              return;
            }
            LocationSettingsStates states = new LocationSettingsStates(gps, network, false, true, true, false);
            answer.setResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
          };
          if (heldChecks != null) heldChecks.add(answering);
          else answering.run();
          return answer.getTask();
        });
  }

  /** The newest fix the device's providers know. */
  private static Location lastLocation(LocationManager manager) {
    Location last = null;
    for (String provider : manager.getProviders(true)) {
      Location location = manager.getLastKnownLocation(provider);
      if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
    }
    return last;
  }
}
