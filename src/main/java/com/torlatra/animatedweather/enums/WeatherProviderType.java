/*
 * Weather sources, with None as the first constant.
 */
package com.torlatra.animatedweather.enums;

public enum WeatherProviderType {
    None, Accuweather, Yr, Google, MyForecast
}
