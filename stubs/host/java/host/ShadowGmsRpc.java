/*
 * Stand-in for Google's instance-ID service (the FCM registration server reached through GmsCore),
 * which can't be had here (GUIDE §5): a Robolectric shadow of firebase-iid's GmsRpc, registered in
 * src/test/resources/robolectric.properties. The rest of firebase-iid runs for real:
 * FirebaseInstanceId.getInstanceId() takes the installation's id from firebase-installations, asks
 * GmsRpc.getToken for a token, stores it and answers it. Here the server's answer is a token
 * generated for that installation ("<installation id>:APA91b<random>"); deleting the instance ID
 * (logout) succeeds, so the library drops its stored token and the next request gets a new one.
 */
package host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.GmsRpc;

import java.security.SecureRandom;
import java.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GmsRpc.class, isInAndroidSdk = false)
public class ShadowGmsRpc {
  private static final SecureRandom RANDOM = new SecureRandom();

  @Implementation
  protected Task<String> getToken(String instanceId, String senderId, String scope) {
    byte[] bytes = new byte[96];
    RANDOM.nextBytes(bytes);
    return Tasks.forResult(instanceId + ":APA91b" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
  }

  @Implementation
  protected Task<?> deleteInstanceId(String instanceId) {
    return Tasks.forResult(null);
  }
}
