/*
 * Declares ten enum constants and nothing else: no fields and no methods.
 */
package com.torlatra.animatedweather.settings.values;

public enum BoolValue {
    IsCheckShellSetup,
    Is24HourFormat,
    IsDemo,
    IsF,
    IsShowUpdateDialog,
    IsShowFps,
    IsAutolocation,
    MoveDayOnSlide,
    ShowClickEffectOnWallpaper,
    IsWifiUpdateOnly
}
