package com.torlatra.animatedweather.settings.values;

/**
 * Identifiers for settings held as float values, one per constant.
 */
public enum FloatValue {
    Latitude,
    Longitude
}
