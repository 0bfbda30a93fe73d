/*
 * Builds a ComponentRuntime from GlobalLibraryVersion's component and two HeartBeatInfo entries
 * added to a set. It checks that the provider joins them as space-separated name/version tags. It
 * then checks that a tag registered later in HeartBeatInfoStore is appended after them on the next
 * call.
 */
package com.google.firebase.versions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import java.util.Collections;
import org.junit.Test;

public class GlobalLibraryVersionTest {

  @Test
  public void versionStringJoinsInjectedAndStoredVersions() {
    ComponentRuntime container = new ComponentRuntime(Runnable::run, Collections.emptyList(),
        GlobalLibraryVersion.component(),
        Component.intoSet(HeartBeatInfo.create("a", "1"), HeartBeatInfo.class),
        Component.intoSet(HeartBeatInfo.create("b", "2"), HeartBeatInfo.class));
    LibraryVersionProvider provider = container.get(LibraryVersionProvider.class);

    // The container's set has no order of its own, so the injected tags may come either way.
    String injected = provider.getVersionString();
    assertTrue(injected.equals("a/1 b/2") || injected.equals("b/2 a/1"));

    // The second getVersionString sees the new tag, which shows that the string is rebuilt on each
    // call, with stored tags after the injected ones.
    HeartBeatInfoStore.getInstance().register(HeartBeatInfo.create("c", "3"));
    assertEquals(injected + " c/3", provider.getVersionString());
  }
}
