package com.torlatra.animatedweather.beta;

/**
 * The main screen of the beta edition.
 */
public class AnimatedWeather extends com.torlatra.animatedweather.AnimatedWeather {
}
