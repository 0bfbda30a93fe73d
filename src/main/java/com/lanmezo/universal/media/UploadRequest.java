/*
 * Builds the JSON body for a picture upload: the request wraps one UploadData under the key
 * "uploadPicture". UploadData converts a Metadata plus Base64 image text into the wire fields
 * named by the Moshi annotations. Along the way the call time becomes an HH:MM:SS string, the
 * origin a lowercase word, and the capture time a local-time text stamp.
 */
package com.lanmezo.universal.media;

import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UploadRequest {

    @Json(name = "uploadPicture")
    final UploadData data;

    public UploadRequest(Metadata metadata, String base64Data) {
        this.data = new UploadData(metadata, base64Data);
    }

    @Override
    public String toString() {
        return "Request{" +
                "data=" + data +
                '}';
    }

    public static class UploadData {

        /**
         * Formats in the device's default time zone, since no zone is set.
         */
        private static final SimpleDateFormat DATE_FORMAT =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        @Json(name = "usecase")
        final int usecaseId;
        @Json(name = "content")
        final String content;
        @Json(name = "call_duration")
        final String timecode;
        @Json(name = "reference")
        final String reference;
        @Json(name = "case_id")
        final String caseReportId;
        @Json(name = "origin")
        final String origin;
        @Json(name = "latitude")
        final Double lat;
        @Json(name = "longitude")
        final Double lng;
        @Json(name = "timestamp")
        final String timestamp;

        public UploadData(Metadata meta, String base64Data) {
            Date date = new Date(meta.timestamp);
            this.usecaseId = meta.usecaseId;
            this.content = base64Data;
            this.timecode = formatTimecode(meta.timecode);
            this.reference = meta.reference;
            this.caseReportId = meta.caseReportId;
            this.origin = originName(meta.origin);
            // Only an exact 0 counts as unknown and is sent as null, so a real coordinate of 0 is
            // dropped too.
            this.lat = meta.lat == 0 ? null : meta.lat;
            this.lng = meta.lng == 0 ? null : meta.lng;
            this.timestamp = DATE_FORMAT.format(date);
        }

        /**
         * Strips whole hours, then minutes, then seconds, and truncates leftover milliseconds:
         * 3,723,500 ms gives 1 h, then 123,500 ms gives 2 min, then 3,500 ms gives 3 s, so
         * "01:02:03". Hours above 99 print with more digits.
         */
        static String formatTimecode(long duration) {
            long hours = TimeUnit.MILLISECONDS.toHours(duration);
            duration -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            duration -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }

        static String originName(Metadata.Origin origin) {
            // A null origin is handled as UNKNOWN, which, like any unlisted value, maps to an
            // empty string.
            switch (origin == null ? Metadata.Origin.UNKNOWN : origin) {
                case URL:
                    return "url";
                case PHOTO:
                    return "photo";
                case PICTURE:
                    return "picture";
                case VIDEO:
                    return "video";
                case CAMERA:
                    return "camera";
                default:
                    return "";
            }
        }

        @Override
        public String toString() {
            // Leaves out content, so logging a request does not print the image data.
            return "Data{" +
                    "usecaseId=" + usecaseId +
                    ", origin='" + origin + '\'' +
                    ", caseReportId='" + caseReportId + '\'' +
                    ", reference='" + reference + '\'' +
                    ", lat=" + lat +
                    ", lng=" + lng +
                    ", timestamp='" + timestamp + '\'' +
                    ", timecode='" + timecode + '\'' +
                    '}';
        }
    }

}
