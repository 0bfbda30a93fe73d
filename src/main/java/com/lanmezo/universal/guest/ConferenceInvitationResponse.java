/*
 * Response to a conference invitation lookup. The invitation names a conference id, and the
 * accessors search the conferences and members arrays for matching entries. findConference is the
 * common step: the case report id, mpi, validity and host login all derive from the conference it
 * finds. The host login also needs the member whose id equals that conference's host id. Nothing
 * is cached, so each accessor repeats the linear search.
 */
package com.lanmezo.universal.guest;

import android.text.TextUtils;

import com.squareup.moshi.Json;

public class ConferenceInvitationResponse {

    public static class Conference {
        @Json(name = "id")
        int id;
        @Json(name = "host")
        int hostId;
        @Json(name = "mpi")
        String mpi;
        @Json(name = "expired")
        String expired;
        @Json(name = "case_id")
        String caseReportId;
    }

    private static class ConferenceInvitation {
        @Json(name = "id")
        int id;
        @Json(name = "conference")
        int conferenceId;
        @Json(name = "suffix")
        String suffix;
    }

    private static class ConferenceMember {
        @Json(name = "id")
        int id;
        @Json(name = "login")
        String login;
    }

    @Json(name = "conferenceInvitation")
    private ConferenceInvitation data;

    @Json(name = "conferences")
    private Conference[] conferences;

    @Json(name = "members")
    private ConferenceMember[] members;

    public String getCaseReportId() {
        final Conference c = findConference();
        if (c == null) {
            return null;
        }
        return c.caseReportId;
    }

    /**
     * Returns the first conference whose id equals the invitation's conference id, or null when
     * the array is missing, empty or has no match. For example, conference id 7 among entries with
     * ids 3 and 7 returns the second entry.
     */
    public Conference findConference() {
        final int conferenceId = data.conferenceId;
        if (conferences == null || conferences.length == 0) {
            return null;
        }
        for (Conference conference : conferences) {
            if (conference.id == conferenceId) {
                return conference;
            }
        }
        return null;
    }

    /**
     * An invitation is invalid when its conference cannot be found or when expired holds any
     * non-empty text; only a null or empty expired value counts as still valid.
     */
    public boolean isInvalid() {
        final Conference conference = findConference();
        if (conference == null || !TextUtils.isEmpty(conference.expired)) {
            return true;
        }
        return false;
    }

    public String getMpi() {
        final Conference conference = findConference();
        return conference != null ? conference.mpi : null;
    }

    public String getSuffix() {
        return data.suffix;
    }

    /**
     * Null unless both the conference and the members array exist and some member's id equals the
     * conference's host id; the first such member wins.
     */
    public String getHostLogin() {
        final Conference conference = findConference();
        if (conference == null || members == null) {
            return null;
        }
        final int hostId = conference.hostId;
        for (ConferenceMember member : members) {
            if (member.id == hostId) {
                return member.login;
            }
        }
        return null;
    }

}
