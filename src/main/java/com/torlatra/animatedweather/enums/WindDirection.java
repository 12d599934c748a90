/*
 * Eight compass directions, plus calm for no wind direction.
 */
package com.torlatra.animatedweather.enums;

public enum WindDirection {
    N, NE, E, SE, S, SW, W, NW, calm
}
