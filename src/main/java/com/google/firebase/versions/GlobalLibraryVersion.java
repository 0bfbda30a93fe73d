package com.google.firebase.versions;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a version string from the injected library versions and the globally stored ones.
 */
public class GlobalLibraryVersion implements LibraryVersionProvider {

  private final String tags;
  private final HeartBeatInfoStore store;

  GlobalLibraryVersion(Set<HeartBeatInfo> infos, HeartBeatInfoStore store) {
    // Injected tags are fixed at construction, while the store is read again on every call, so
    // later store entries still appear.
    this.tags = buildTags(infos);
    this.store = store;
  }

  public static Component<LibraryVersionProvider> component() {
    Component.Builder<LibraryVersionProvider> builder = Component.builder(LibraryVersionProvider.class);
    builder.add(Dependency.setOf(HeartBeatInfo.class));
    builder.factory(LibraryVersionFactory.getInstance());
    return builder.build();
  }

  /**
   * Returns a version string containing all the included library versions.
   *
   * <p>The string is built as a space delimited list of &lt;library identifier&gt;/&lt;version&gt;.
   *
   * @return String containing version info for all libraries.
   */
  @Override
  public String getVersionString() {
    // With nothing stored, return only the injected tags so no trailing space is added.
    if (this.store.getVersions().isEmpty()) {
      return this.tags;
    }
    return this.tags + " " + buildTags(this.store.getVersions());
  }

  private static String buildTags(Set<HeartBeatInfo> infos) {
    StringBuilder builder = new StringBuilder();
    for (Iterator<HeartBeatInfo> iterator = infos.iterator(); iterator.hasNext(); ) {
      HeartBeatInfo info = iterator.next();
      builder.append(info.getLibraryName());
      builder.append('/');
      builder.append(info.getVersion());
      // The separator goes only between entries, e.g. two infos give "a/1 b/2" with no trailing
      // space.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }
}
