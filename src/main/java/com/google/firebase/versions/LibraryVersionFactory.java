/*
 * Supplies the single shared factory that GlobalLibraryVersion.component() registers, creating a
 * GlobalLibraryVersion from the container's set of HeartBeatInfo objects and the
 * HeartBeatInfoStore singleton.
 */
package com.google.firebase.versions;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** {@link ComponentFactory} for {@link GlobalLibraryVersion}. */
final class LibraryVersionFactory implements ComponentFactory {

  private static final LibraryVersionFactory instance = new LibraryVersionFactory();

  private LibraryVersionFactory() {}

  public static ComponentFactory getInstance() {
    return instance;
  }

  @Override
  public Object create(ComponentContainer container) {
    return new GlobalLibraryVersion(container.setOf(HeartBeatInfo.class), HeartBeatInfoStore.getInstance());
  }
}
