package com.google.firebase.versions;

import static org.junit.Assert.assertEquals;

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

    assertEquals("a/1 b/2", provider.getVersionString());

    HeartBeatInfoStore.getInstance().register(HeartBeatInfo.create("c", "3"));
    assertEquals("a/1 b/2 c/3", provider.getVersionString());
  }
}
