/*
 * Fetches the device location during a call, sends each fix over the data channel and reports the
 * most accurate fix when the service ends. onCreate registers on the Rtcc event bus, then checks
 * Play Services, the fine-location permission and the device location settings. It requests
 * updates only when all three pass. The service stops on a one-minute timer, at call end, on an
 * Rtcc error or when the task is removed. onDestroy unregisters, removes the updates, cancels the
 * timer and reports the best fix. The fields lastLocation, callSession and destroyed carry state
 * between these callbacks.
 */
package com.lanmezo.universal.internal.location;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.ModelFormats;
import com.lanmezo.universal.internal.report.ReportDispatcher;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class LocationService extends Service {

    /**
     * One minute. It is used both as the request expiration and as the delay before the service
     * stops itself.
     */
    private static final long LOCATION_TIMEOUT_MS;

    private static final GoogleApiAvailability PLAY_SERVICES_AVAILABILITY;
    private static final LocationSettingsRequest LOCATION_SETTINGS_REQUEST;

    static {
        // Must be assigned before createLocationRequest runs at the next steps, because that
        // method reads it; if the order were swapped, the request would be built with an
        // expiration of 0.
        LOCATION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1L);
        PLAY_SERVICES_AVAILABILITY = GoogleApiAvailability.getInstance();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(createLocationRequest());
        builder.setAlwaysShow(true);
        LOCATION_SETTINGS_REQUEST = builder.build();
    }

    /**
     * Bound to the main looper, so the timeout runs on the main thread, the same thread as the
     * other lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted only after updates are requested, so the minute counts from then; stopSelf leads to
     * onDestroy, which reports the best fix.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            UniversalSdk.getLogger().warn("LocationServices timeout reached");
            stopSelf();
        }
    };

    /**
     * Most accurate fix seen from the update stream. The one-time getLastLocation result is sent
     * but never stored here.
     */
    private Location lastLocation;

    /**
     * Set in onDestroy, so a settings check that completes afterwards requests no updates.
     */
    private boolean destroyed;

    private FusedLocationProviderClient fusedClient;
    private CallSession callSession;
    /**
     * Each batch sends its newest fix immediately and also offers that fix to updateLastLocation
     * for the final report.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            super.onLocationResult(result);
            sendLocation(result.getLastLocation());
            updateLastLocation(result.getLastLocation());
        }
    };

    /**
     * The service is meant to be started, not bound; any bind attempt throws.
     */
    @Override public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent statusEvent) {
        if(statusEvent.getStatus() == Call.CallStatus.ENDED) {
            stopSelf();
        }
    }

    /**
     * All work begins in onCreate, so repeated start calls add nothing. NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration comes before the checks, so call-end and error events can stop the service
        // even when no updates were ever requested.
        Rtcc.instance().bus().register(this);

        // May be null at this point; reportLastLocation looks the session up again.
        callSession = CallSession.current();

        if(isPlayServicesAvailable(this) && hasLocationPermission(this)) {
            checkLocationSettings(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    if (destroyed) {
                        return;
                    }
                    fusedClient = LocationServices.getFusedLocationProviderClient(LocationService.this);
                    // Sends the cached last known fix right away. A null result is ignored by
                    // sendLocation.
                    fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location result) {
                            UniversalSdk.getLogger().info("Last location");
                            sendLocation(result);
                        }
                    });

                    // Looper.myLooper() is the looper of the thread running this success listener,
                    // and updates are delivered on it.
                    fusedClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.myLooper());
                    handler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT_MS);
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // The location settings do not satisfy LOCATION_SETTINGS_REQUEST, so the service
                    // stops instead of waiting.
                    stopSelf();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;

        Rtcc.instance().bus().unregister(this);

        // Null when the settings check never succeeded, in which case there are no updates to
        // remove.
        if(fusedClient != null){
            fusedClient.removeLocationUpdates(locationCallback);
        }

        handler.removeCallbacks(timeoutRunnable);

        // Runs after updates are removed, so lastLocation can no longer change while it is
        // reported.
        reportLastLocation();
    }

    @Subscribe
    public void onRtccError(Rtcc.Error error) {
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * Only the fine-location permission counts; a coarse-only grant returns false.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED;
    }

    /**
     * Falls back to the current session if none existed at creation, and reports nothing when
     * there is still no session or no stored fix.
     */
    private void reportLastLocation() {
        if (callSession == null) {
            callSession = CallSession.current();
        }
        if (callSession != null && lastLocation != null) {
            ReportDispatcher.reportLocation(callSession, lastLocation);
        }
    }

    /**
     * Asks for high-accuracy fixes every 10 s, with no faster delivery, for LOCATION_TIMEOUT_MS.
     * With a 60 s expiration that is about six fixes.
     */
    private static LocationRequest createLocationRequest() {
        LocationRequest request = LocationRequest.create();
        request.setExpirationDuration(LOCATION_TIMEOUT_MS);
        request.setInterval(10 * 1000);
        request.setFastestInterval(10 * 1000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    /**
     * Any result code other than SUCCESS counts as unavailable, including errors the user could
     * resolve.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        final int result = PLAY_SERVICES_AVAILABILITY.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Start {@link LocationService}
     * @param activity Activity to start the service from
     */
    public static void start(Activity activity) {
        activity.startService(new Intent(activity, LocationService.class));
    }

    /**
     * Request the {@code ACCESS_FINE_LOCATION} permission
     * @param activity Activity to request the permission from, the result will be available in {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     * @param requestCode Request code
     */
    public static void requestPermission(Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION}, requestCode);
    }

    /**
     * If the service is running, stopping it leads to onDestroy and the final location report.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, LocationService.class));
    }

    /**
     * Keeps the most accurate fix, and newer fixes win ties. Example: stored 20 m, new 15 m gives
     * a replacement; new 30 m keeps the stored one; a new fix without accuracy replaces only a
     * stored fix that also lacks accuracy.
     */
    private void updateLastLocation(Location newLocation) {
        if(newLocation == null) {
            return;
        }
        if(lastLocation == null || !lastLocation.hasAccuracy() || (newLocation.hasAccuracy() && newLocation.getAccuracy() <= lastLocation.getAccuracy())) {
            lastLocation = newLocation;
        }
    }

    /**
     * Show the Play Services error dialog if the user can resolve the error, or a toast with the error otherwise.
     * @param activity An activity in which to display the dialogs
     * @param requestCode Request code that will be handled in {@link Activity#onActivityResult(int, int, Intent)}
     */
    public static void showPlayServicesError(Activity activity, int requestCode) {
        int resultCode = PLAY_SERVICES_AVAILABILITY.isGooglePlayServicesAvailable(activity);
        if(resultCode != ConnectionResult.SUCCESS) {
            // Resolvable errors get the Play Services dialog, whose result arrives with
            // requestCode; other errors are shown as a toast and logged.
            if(PLAY_SERVICES_AVAILABILITY.isUserResolvableError(resultCode)) {
                PLAY_SERVICES_AVAILABILITY.showErrorDialogFragment(activity, resultCode, requestCode);
            } else {
                String error = GoogleApiAvailability.getInstance().getErrorString(resultCode);
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                UniversalSdk.getLogger().error("LocationService: " + error);
            }
        }
    }

    /**
     * Check the location settings for {@link #LOCATION_SETTINGS_REQUEST}
     * @param context Context
     * @param success Success callback
     * @param error Failure callback
     */
    public static void checkLocationSettings(Context context, OnSuccessListener<LocationSettingsResponse> success, OnFailureListener error) {
        // Only checks the device settings and does not start updates. The failure listener fires
        // when the settings do not meet LOCATION_SETTINGS_REQUEST.
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(context).checkLocationSettings(LOCATION_SETTINGS_REQUEST);
        result.addOnSuccessListener(success);
        result.addOnFailureListener(error);
    }

    private void sendLocation(Location location) {
        if(location == null) {
            return;
        }
        // The timestamp comes from the fix time, not from the time of sending.
        String timestamp = ModelFormats.timestampFormat.format(new Date(location.getTime()));

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Truncated to whole meters, so 12.7 becomes 12. A fix without accuracy reports 0.
        int accuracy = (int) location.getAccuracy();
        DataChannelAction.LOCATION.send(latitude, longitude, timestamp, accuracy);

        // Records the latest sent fix on the call state. This can differ from lastLocation, which
        // keeps the most accurate fix.
        if(callSession != null) {
            callSession.callState.lastLocation = location;
        }
    }
}
