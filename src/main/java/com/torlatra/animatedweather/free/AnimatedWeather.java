package com.torlatra.animatedweather.free;

/**
 * The main screen of the free edition, its launcher activity.
 */
public class AnimatedWeather extends com.torlatra.animatedweather.AnimatedWeather {
}
