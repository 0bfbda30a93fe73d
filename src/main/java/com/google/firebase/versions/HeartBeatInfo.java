/*
 * Immutable pair of a library name and a version string, built only through the static factory
 * because the constructor is private; hashCode hashes the same two fields that equals compares,
 * which keeps the two methods consistent.
 */
package com.google.firebase.versions;

import java.util.Objects;

/** A library name and its version; equal by both, so a Set holds each pair once. */
public final class HeartBeatInfo {

  private final String libraryName;
  private final String version;

  private HeartBeatInfo(String libraryName, String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  public static HeartBeatInfo create(String libraryName, String version) {
    return new HeartBeatInfo(libraryName, version);
  }

  public String getLibraryName() {
    return libraryName;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object other) {
    // instanceof is false for null, so equals(null) returns false before any cast.
    if (!(other instanceof HeartBeatInfo)) {
      return false;
    }
    HeartBeatInfo that = (HeartBeatInfo) other;
    return libraryName.equals(that.libraryName) && version.equals(that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(libraryName, version);
  }
}
