/*
 * Builds and serializes the record saved with a captured picture. create() first bumps a picture
 * counter kept in the call's parameter extras. It then gathers the usecase id, clock time, call
 * duration, call reference, position and origin, and derives storage, extension and file name from
 * the usecase's SavePicture settings. The file name expands ${name} placeholders through
 * RegexReplacer, using values from the session and call. toJson and fromJson go through
 * JsonHelper, with the @Json names fixing the keys.
 */
package com.lanmezo.universal.media;

import android.text.TextUtils;

import com.lanmezo.universal.UniversalSdk;
import com.lanmezo.universal.agent.AgentProfile;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.call.CallSession;
import com.lanmezo.universal.call.JsonHelper;
import com.lanmezo.universal.util.RegexReplacer;
import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.Call;

public class Metadata {

  private Metadata(int usecaseId,
      long timestamp,
      long timecode,
      String reference,
      String caseReportId,
      Origin origin,
      double lat,
      double lng,
      String pathName,
      Storage storage,
      Extension extension) {
    this.usecaseId = usecaseId;
    this.timestamp = timestamp;
    this.timecode = timecode;
    this.reference = reference;
    this.caseReportId = caseReportId;
    this.origin = origin;
    this.lat = lat;
    this.lng = lng;
    this.pathName = pathName;
    this.storage = storage;
    this.extension = extension;
  }

  public static Metadata create(Call call,
      CallSession session,
      String caseReportId,
      Origin origin,
      Usecase usecase,
      Usecase.SavePicture picConfig,
      double lat, double lng) {
    // Incrementing first means the ${number} placeholder sees this picture's own count: with
    // nothing stored, getInt returns 0, 1 is written, and the name gets 1.
    incrementSavedPictureCount(call);
    // The reference is the builder's raw call reference, not session.getReference(), which prefers
    // the access code; timecode is the active duration that ${time_code} treats as milliseconds.
    return new Metadata(
        usecase.parseId(),
        System.currentTimeMillis(),
        call.getActiveDuration(),
        session.config.getCallReference(),
        caseReportId,
        origin,
        lat,
        lng,
        fileNameFor(picConfig, call, session, origin),
        storageFor(picConfig),
        extensionFor(picConfig)
        );
  }

  public Storage getStorage() {
    // The fallback covers instances read by fromJson without these keys, defaulting to LOCAL and
    // PNG.
    return storage != null ? storage : Storage.DEFAULT;
  }

  public Extension getExtension() {
    return extension != null ? extension : Extension.DEFAULT;
  }

  private static Storage storageFor(Usecase.SavePicture picConfig) {
    // getMedia() must not be null here, because switching on null throws NullPointerException.
    // getType() below is null-checked instead.
    switch (picConfig.getMedia()) {
      case CLOUD:return Storage.CLOUD;
      case LOCAL:return Storage.LOCAL;
    }
    return Metadata.Storage.DEFAULT;
  }

  private static Extension extensionFor(Usecase.SavePicture picConfig) {
    // A null type and any type other than PNG or JPG both give PNG.
    Extension extension = Extension.DEFAULT;
    Usecase.SavePicture.Type type = picConfig.getType();
    if (type != null) {
      switch (type) {
        case PNG:extension = Extension.PNG;break;
        case JPG:extension = Extension.JPG;break;
      }
    }
    return extension;
  }

  // Expands ${...} placeholders in the configured file name
  private static String fileNameFor(Usecase.SavePicture picConfig, Call call, CallSession session, Origin origin) {
    String fileName = null;
    // A null or empty configured name leaves pathName null.
    if (!TextUtils.isEmpty(picConfig.name)) {
      fileName = RegexReplacer.replaceAll(
          picConfig.name,
          PLACEHOLDER_PATTERN,
          replacementResolver(call, session, origin));
    }
    return fileName;
  }

  private static int getSavedPictureCount(Call call) {
    // The count lives in the call's extras, so it keeps growing across every picture saved during
    // that call.
    return call.getParameters()
        .getExtras()
        .getInt(PARAM_PICTURE_COUNT, 0);
  }

  private static void incrementSavedPictureCount(Call call) {
    call.getParameters()
        .getExtras()
        .putInt(PARAM_PICTURE_COUNT, getSavedPictureCount(call) + 1);
  }

  private static RegexReplacer.MatchReplacement replacementResolver(
      final Call call,
      final CallSession session,
      final Origin origin) {
    return new RegexReplacer.MatchReplacement() {
      @Override
      public String replacement(Matcher matcher) {
        String mapped = null;
        // Group 1 is the name between ${ and }; a name with no case here maps to null.
        switch (matcher.group(1)) {
          case "reference":
          mapped = session.getReference();
          break;
          case "date":
          mapped = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
          break;
          case "time":
          // The literal h separates hours and minutes, giving for example 14h05:09.
          mapped = new SimpleDateFormat("HH'h'mm:ss", Locale.US).format(new Date());
          break;
          case "time_code":
          // Example: an active duration of 83500 ms becomes 83 seconds and is padded to 000083.
          mapped = String.format(Locale.ROOT, "%06d", TimeUnit.MILLISECONDS.toSeconds(call.getActiveDuration()));
          break;
          case "timestamp":
          mapped = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
          break;
          case "number":
          // Read after create's increment, so it matches this picture's position in the call.
          mapped = String.valueOf(getSavedPictureCount(call));
          break;
          case "usecase_name":
          mapped = session.usecase.getName();
          break;
          case "agent_login": {
            // Only a host with a signed-in agent gets a login; otherwise the value is null.
            if (session.getConfig().getRole() == CallSession.Role.HOST) {
              AgentProfile agent = UniversalSdk.getAgentManager().getAgent();
              if (agent != null) {
                mapped = agent.getLogin();
              }
            }
          }
          break;
          case "case_id":
          // Maps to the case report id, not to the builder's case id.
          mapped = session.getCaseReportId();
          break;
          case "type": {
            // Origin must not be null when the name contains ${type}, since switching on null
            // throws NullPointerException.
            switch (origin) {
              case PICTURE:
              case URL:
              case PHOTO:
              // Picture, URL and photo origins are labelled share; camera, video and unknown
              // origins are labelled video.
              mapped = "share";
              break;
              case UNKNOWN:
              case VIDEO:
              case CAMERA:
              mapped = "video";
              break;
            }
          }
          break;
        }
        return mapped;
      }
    };
  }

  String toJson() {
    return JsonHelper.toJson(Metadata.class, this);
  }

  static Metadata fromJson(String json) {
    return JsonHelper.fromJson(Metadata.class, json);
  }

  public enum Extension {
    @Json(name = "PNG")
    PNG,
    @Json(name = "JPG")
    JPG;

    static Extension DEFAULT = PNG;
  }

  public enum Storage {
    @Json(name = "CLOUD")
    CLOUD,
    @Json(name = "LOCAL")
    LOCAL;

    static Storage DEFAULT = LOCAL;
  }

  public enum Origin {
    @Json(name = "UNKNOWN")
    UNKNOWN,
    @Json(name = "CAMERA")
    CAMERA,
    @Json(name = "PHOTO")
    PHOTO,
    @Json(name = "VIDEO")
    VIDEO,
    @Json(name = "PICTURE")
    PICTURE,
    @Json(name = "URL")
    URL
  }

  @Json(name = "usecaseId")
  final int usecaseId;
  @Json(name = "timestamp")
  final long timestamp;
  @Json(name = "timecode")
  final long timecode;
  @Json(name = "reference")
  final String reference;
  @Json(name = "caseReportId")
  final String caseReportId;
  @Json(name = "origin")
  final Origin origin;
  @Json(name = "lat")
  final double lat;
  @Json(name = "lng")
  final double lng;
  @Json(name = "pathName")
  final String pathName;

  @Json(name = "storage")
  private final Storage storage;
  @Json(name = "extension")
  private final Extension extension;

  /**
   * Only lowercase letters and underscores match, so ${case_id} is expanded while ${Date} does not
   * match at all.
   */
  private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([a-z_]+)\\}");
  private static final String PARAM_PICTURE_COUNT = "saved_picture_count";
}
