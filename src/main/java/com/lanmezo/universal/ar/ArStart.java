/*
 * Start options mapped to JSON through Moshi names; the only option is the measure unit.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

import com.lanmezo.universal.api.EnumJsonName;

@Keep
public final class ArStart {

    @EnumJsonName(name = "METRIC")
    public enum Unit {

        // See API enumeration
        @Json(name = "metric")
        METRIC,
        @Json(name = "imperial")
        IMPERIAL

    }

    /**
     * Null when no unit was given; read it through unit(), which substitutes METRIC.
     */
    @Json(name = "unit")
    private final Unit unit; // optional

    private ArStart(Unit unit) {
        this.unit = unit;
    }

    public Unit unit() {
        // Default is METRIC
        return unit == null ? Unit.METRIC : unit;
    }

}
