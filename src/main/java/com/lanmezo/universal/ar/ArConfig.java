/*
 * Turns optional AR start options into a fixed measure unit, defaulting to metric.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.Keep;

@Keep
public class ArConfig {

    public final MeasureUnit unit;

    private ArConfig(MeasureUnit unit) {
        this.unit = unit;
    }

    public static ArConfig with(ArStart options) {

        // Missing options also mean metric.
        if (options == null) {
            return new ArConfig(MeasureUnit.METRIC);
        }

        // unit() already maps an absent unit to METRIC, so only IMPERIAL gives imperial.
        switch (options.unit()) {
            case IMPERIAL:
                return new ArConfig(MeasureUnit.IMPERIAL);
            default:
                return new ArConfig(MeasureUnit.METRIC);
        }
    }
}
