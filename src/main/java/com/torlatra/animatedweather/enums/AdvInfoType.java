/*
 * Kinds of extra weather information, from humidity to provider.
 */
package com.torlatra.animatedweather.enums;

public enum AdvInfoType {
    humidity, wind, barometer, sunriseset, uv, provider
}
