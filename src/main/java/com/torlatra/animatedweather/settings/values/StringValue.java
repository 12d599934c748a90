/*
 * Declares six enum constants and nothing else: no fields and no methods.
 */
package com.torlatra.animatedweather.settings.values;

public enum StringValue {
    CityName,
    CityId,
    DefineCityName,
    LastCityName,
    ServerVerName,
    WeatherProviderLink
}
