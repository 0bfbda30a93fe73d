/*
 * Retrofit endpoints that send a CaseReport. The POST creates a report and returns the server's
 * CaseReport, and the two PATCH calls take that report's id in their path to update it.
 */
package com.lanmezo.universal.internal.report;

import com.lanmezo.universal.api.ApiToken;
import com.lanmezo.universal.api.AuthHash;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CaseReportApi {

	@POST("v1.7/external/case-reports")
	Call<CaseReport> createExternalCaseReport(
		@Header("X-Authorization") ApiToken token,
		@Body CaseReport report);

	@PATCH("v1.7/external/case-reports/{id}")
	Call<Void> updateExternalCaseReport(
		@Header("X-Authorization") ApiToken token,
		@Path("id") String id,
		@Body CaseReport report);

	/**
	 * Authenticates with an AuthHash in X-Authorization-Token instead of the ApiToken header the
	 * external routes use.
	 */
	@PATCH("v1.7/user/case-reports/{id}")
	Call<Void> updateCaseReportByToken(
		@Header("X-Authorization-Token") AuthHash authHash,
		@Path("id") String id,
		@Body CaseReport report);

}
