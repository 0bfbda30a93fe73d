/*
 * Stand-in for the presence of Google Play services (GmsCore) on the device, which can't be had here
 * (GUIDE §5): a Robolectric shadow of GoogleApiAvailability, registered in
 * src/test/resources/robolectric.properties. The services that the app uses from GmsCore (fused
 * location, settings check) are served by ShadowLocationServices, so they are reported available.
 */
package host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

  @Implementation
  protected int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
