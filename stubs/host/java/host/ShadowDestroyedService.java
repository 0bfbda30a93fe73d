/*
 * Host-side stand-in for the system's record of a running service (a Robolectric shadow of Service,
 * registered in src/test/resources/robolectric.properties). Once a service is destroyed the system
 * keeps no record of it, so a later startForeground from the dead object (an event that was queued
 * for it before it went) shows nothing; Robolectric's own shadow would post the notification again.
 */
package host;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowDestroyedService extends ShadowService {

  private boolean destroyed;

  @Implementation
  @Override
  protected void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  @Implementation
  @Override
  protected void startForeground(int id, Notification notification) throws Exception {
    if (!destroyed) {
      super.startForeground(id, notification);
    }
  }
}
