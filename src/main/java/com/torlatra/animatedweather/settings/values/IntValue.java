/*
 * Declares seven enum constants and nothing else: no fields and no methods.
 */
package com.torlatra.animatedweather.settings.values;

public enum IntValue {
    SettingsManagerVersion,
    SelectedBackground,
    ProviderId,
    ServerVer,
    WallpaperTemperaturePos,
    UpdatePeriod,
    VerOfLastChangelog
}
