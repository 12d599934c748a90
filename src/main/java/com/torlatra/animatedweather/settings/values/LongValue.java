/*
 * Declares two enum constants and nothing else: no fields and no methods.
 */
package com.torlatra.animatedweather.settings.values;

public enum LongValue {
	TimeOfLastUpdate,
    TimeOfLastVerUpdate
}
