/*
 * Measure units for AR, chosen by ArConfig from the start options.
 */
package com.lanmezo.universal.ar;

public enum MeasureUnit {

    METRIC,
    IMPERIAL

}
