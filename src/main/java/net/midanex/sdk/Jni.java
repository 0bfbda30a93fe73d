/*
 * Declares the static native entry points that the SDK's Java classes use to reach the engine
 * library. They cover connection and authentication, call creation and control, statistics, data
 * channel messages, and sending or fetching video and share frames. Every member is a native
 * declaration with no Java body, so each call fails with UnsatisfiedLinkError unless the native
 * library is loaded and linked first.
 */
package net.midanex.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Jni {
  static native void nBrutalDisconnect();
  static native void nGoToBackground();
  static native void nGoToForeground();
  static native void nMutePlaying(boolean on);
  static native void nMuteRecording(boolean on);
  static native void nStartAudio(int sampleRate, int frameSize);
  static native void nStopAudio();
  static native void nStartRecording(String path, int flags);
  static native void nSetDisplayName(String displayName);
  static native boolean nPresenceSet(int status);
  static native void nSetLoggerLevel(int level);
  static native void nSetOssData(String key, String value);
  static native void nSetStartupDetails(String device, String networkInfo, String appPackage);
  static native void nConnect(Rtcc interfaces, int region, int transport, int audioBackend);
  static native void nAuthenticateSixDigits(String appId, String pin, String suffix, int authType, int authId);
  static native void nAuthenticateInternal(String appId, String token, int authType, int authId);
  static native void nAuthenticateExternal(String appId, String uid, String suffix, int authType, int authId);
  static native void nDisconnectEnd();
  static native void nDisconnect();
  static native boolean nAcdRequest(long skillId, long mediaType);
  static native boolean nAcdCancel();
  static native boolean nCreateCall(String uid);
  static native boolean nCreateCallSixDigits(String pin);
  static native boolean nCreateCallExternal(String uid);
  static native boolean nCreateCallHost(String meetingId);
  static native boolean nCreateCallAttendee(String meetingId);
  static native boolean nCreateCallMirroring();

  /**
   * Takes the integer code of a Call.CallControl; Call's default driver calls it from its single
   * executor thread.
   */
  static native void nSendCallControl(int controlCode, int callId);
  static native void nControlMeetingPoint(String mpid, int action, String uid);
  static native void nSendParticipantControl(int action, int participantId);

  static native void nGetMeetingPoint(String identifier);

  // statistics
  static native Call.QualityIndicator nGetCallQualityIndicator();
  /**
   * Returns a Call.StatsHistory built on the native side, whose kept add helpers take FPS and NQI
   * samples.
   */
  static native Call.StatsHistory nDumpStatsHistory();
  static native long nGetNetworkLatency();

  static native String nGetSid();
  static native String nGetRealtimePlatformName();

  static native boolean nDataChannelAck(String uid, int id, int flag);
  static native boolean nDataChannelSendInBand(byte[] data);
  static native boolean nDataChannelSendOutOfBand(byte[] data, int id, String uid);
  static native boolean nSendVideoByteArray(byte[] data, int width, int height, int format, int orientation, int rotation);
  static native boolean nSendVideoByteBuffer(ByteBuffer data, int width, int height, int format, int orientation, int rotation);
  /**
   * Bitmap variants take orientation, incarnation and stride instead of width, height and format.
   */
  static native boolean nSendVideoBitmap(Bitmap bitmap, int orientation, int incarnation, int stride);
  static native boolean nSendShareByteBuffer(ByteBuffer data, int width, int height, int format, int orientation, int rotation);
  static native boolean nSendShareBitmap(Bitmap bitmap, int orientation, int incarnation, int stride);
  static native void nSendSharePointer(float x, float y, int type);
  static native boolean nSetDeadPartyTimeout(int millis);
  /**
   * Call's default driver calls this with NetworkHelper's type name and the carrier name on each
   * ACTIVE code.
   */
  static native void nSetNetworkInfo(String type, String carrierName);

  public static native boolean nConvertBGR2RGB(Bitmap frame);

  /**
   * Receives the FrameCache whose acquire method, by its own comment, is called from native code
   * to get a Frame of the needed size.
   */
  static native Frame nCallGetVideoFrame(FrameCache cache);
  static native Frame nCallGetShareFrame(FrameCache cache);
}
