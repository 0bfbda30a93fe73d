package com.lanmezo.universal.internal.report;

import com.lanmezo.universal.api.ApiToken;
import com.lanmezo.universal.api.AuthHash;

import f.b_2;
import f.y.a_2;
import f.y.h;
import f.y.l;
import f.y.m;
import f.y.q;

public interface CaseReportApi {

	/**
	 * The external endpoints send an ApiToken in X-Authorization. The user endpoint sends an
	 * AuthHash in X-Authorization-Token instead.
	 */
	@m("v1.7/external/case-reports")
	b_2<CaseReport> createExternalCaseReport(
		@h("X-Authorization") ApiToken token,
		@a_2 CaseReport report);

	/**
	 * id is the report id placed in the path.
	 */
	@l("v1.7/external/case-reports/{id}")
	b_2<Void> updateExternalCaseReport(
		@h("X-Authorization") ApiToken token,
		@q("id") String id,
		@a_2 CaseReport report);

	@l("v1.7/user/case-reports/{id}")
	b_2<Void> updateCaseReportByToken(
		@h("X-Authorization-Token") AuthHash authHash,
		@q("id") String id,
		@a_2 CaseReport report);

}
