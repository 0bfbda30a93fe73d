package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

import c.b.a.g;

import com.lanmezo.universal.api.EnumJsonName;

@Keep
public final class ArStart {

    @EnumJsonName(name = "METRIC")
    public enum Unit {

        // See API enumeration
        @g(name = "metric")
        METRIC,
        @g(name = "imperial")
        IMPERIAL

    }

    @g(name = "unit")
    private final Unit unit; // optional

    private ArStart(Unit unit) {
        this.unit = unit;
    }

    /**
     * Never returns null, so callers such as ArConfig.with can switch on the result directly.
     */
    public Unit unit() {
        // Default is METRIC
        return unit == null ? Unit.METRIC : unit;
    }

}
