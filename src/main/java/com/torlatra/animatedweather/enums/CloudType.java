/*
 * Cloud levels; DayCard and DarkSprite branch on strong, medium and light.
 */
package com.torlatra.animatedweather.enums;

public enum CloudType {
    none, light, medium, strong
}
