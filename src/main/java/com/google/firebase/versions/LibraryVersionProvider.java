package com.google.firebase.versions;

/** Publishes the version string of the libraries in use. */
public interface LibraryVersionProvider {
  String getVersionString();
}
