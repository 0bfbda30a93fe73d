/*
 * Three region constants that Moshi reads and writes as the JSON strings apac, emea and amer.
 */
package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

public enum LeadRegion {
    @Json(name = "apac")
    APAC,
    @Json(name = "emea")
    EMEA,
    @Json(name = "amer")
    AMERICAS
}
