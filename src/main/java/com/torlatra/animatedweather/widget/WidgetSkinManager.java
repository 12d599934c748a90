package com.torlatra.animatedweather.widget;

import android.content.Context;
import android.graphics.Bitmap;

import com.torlatra.animatedweather.data.WeatherDay;

public class WidgetSkinManager {
	public static Bitmap getWidget(Context context, String skin, int skinSubId, WeatherDay dayData, String cityName, String updateText, int dayOfWidget, boolean preview) {
		return null; // SKELETON
	}
}
