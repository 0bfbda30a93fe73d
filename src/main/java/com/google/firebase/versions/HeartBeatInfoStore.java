package com.google.firebase.versions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Process-wide store of library versions registered at run time, in the order they came. */
public final class HeartBeatInfoStore {

  private static final HeartBeatInfoStore INSTANCE = new HeartBeatInfoStore();

  private final Set<HeartBeatInfo> versions = new LinkedHashSet<>();

  private HeartBeatInfoStore() {}

  public static HeartBeatInfoStore getInstance() {
    return INSTANCE;
  }

  public synchronized void register(HeartBeatInfo info) {
    versions.add(info);
  }

  /** A snapshot of the stored entries, taken afresh on every call. */
  public synchronized Set<HeartBeatInfo> getVersions() {
    return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
  }
}
