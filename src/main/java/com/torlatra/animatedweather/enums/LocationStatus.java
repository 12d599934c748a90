/*
 * Outcomes of finding the position and naming its city.
 */
package com.torlatra.animatedweather.enums;

public enum LocationStatus {
    PositionFound, PositionError, CityNameDefine, CityNameDefineError
}
