package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;

import com.torlatra.animatedweather.data.WeatherCard;

public class DayCard { // SKELETON
	public static Bitmap getIcon(WeatherCard card) { return null; }
}
