package com.lanmezo.universal.internal.proposition;

import com.lanmezo.universal.api.ApiToken;

import d.b0;
import d.w;

import f.y.h;
import f.y.j;
import f.y.l;
import f.y.m;
import f.y.o;
import f.y.q;

interface PropositionApi {
    /**
     * VERSION prefixes every path here, so changing it moves the signature and state endpoints
     * together.
     */
    String VERSION = "v1.7";

    // endpoints

    @m(VERSION+"/external/propositions/{id}/signature")
    @j
    f.b_2<Void> uploadSignature(
        @h("X-Authorization") ApiToken token,
        @q("id") String propositionId,
        @o w.b_2 signature);

    @l(VERSION+"/external/propositions/{id}")
    f.b_2<Void> updateState(
        @h("X-Authorization") ApiToken token,
        @q("id") String id,
        @f.y.a_2 b0 body);

}
