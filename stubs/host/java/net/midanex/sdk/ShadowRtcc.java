/*
 * Host-side stand-in: a Robolectric shadow of net.midanex.sdk.Rtcc (registered in
 * src/test/resources/robolectric.properties) for the process that Android gives each app. Under
 * Robolectric every test gets a new Application, which on a device would be a new process: Rtcc.init
 * then drops the singleton an earlier Application left and starts the engine stand-in (RtccEngine)
 * afresh. The native library load needs nothing: Robolectric makes System.loadLibrary a no-op.
 */
package net.midanex.sdk;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@DoNotInstrument
@Implements(Rtcc.class)
public class ShadowRtcc {

  @Implementation
  protected static void init(Context context) {
    Rtcc old = ReflectionHelpers.getStaticField(Rtcc.class, "instance");
    if (old != null && context != null && old.context != context.getApplicationContext()) {
      ReflectionHelpers.setStaticField(Rtcc.class, "instance", null);
      RtccEngine.reset();
    }
    reflector(RtccReflector.class).init(context);
  }

  @ForType(Rtcc.class)
  interface RtccReflector {
    @Static
    @Direct
    void init(Context context);
  }
}
