/*
 * Precipitation kinds; DayCard draws both rain and snow for snow_and_rain.
 */
package com.torlatra.animatedweather.enums;

public enum PrecipitationType {
    none, rain_low, rain_medium, rain_high, snow_low, snow_and_rain, snow_high
}
