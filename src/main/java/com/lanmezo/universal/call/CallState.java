package com.lanmezo.universal.call;

import android.location.Location;
import android.net.Uri;

import com.lanmezo.universal.ar.ArConfig;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.ui.CameraMode;

/**
 * Mutable state for one call. All fields start at Java defaults except usbCameraEnabled, which
 * the constructor sets to true. CallSession then replaces it with the usecase's answer.
 */
public class CallState {

  public static class SharedLink {
    public boolean shared;
    public int index;
    public Uri uri;
  }

  public CallState() {
    usbCameraEnabled = true;
  }

  public boolean localAudio;
  public boolean remoteAudio;
  public boolean active;
  public boolean video;
  public boolean screencastRequested;
  public Uri uri;
  public String internalUrl;
  public CameraMode callView;
  public boolean usbCameraEnabled;
  public SharedLink link;
  public boolean shareDialogShown;
  public ArConfig arConfig;
  public boolean videoPausedForShare;
  public boolean collimatorStarted;
  public boolean connected;
  public android.location.Location lastLocation;
  public boolean locationShared;
  public Proposition proposition;
}
