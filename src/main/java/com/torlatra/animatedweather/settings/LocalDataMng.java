package com.torlatra.animatedweather.settings;

import com.torlatra.animatedweather.data.GeneralCityList;
import com.torlatra.animatedweather.data.WeatherProviderInfo;
import com.torlatra.animatedweather.data.WeatherWeek;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.values.IntValue;

/**
 * The app's working data: the stored weather, the last city search result and the values read
 * through the settings.
 */
public class LocalDataMng {
	/** The version code of this build, as the manifest gives it. */
	public static final int IntVer = 30;

	/** The text the next city search looks for. */
	public static String InputCityName = "";

	/** The background panoramas, in the order of IntValue.SelectedBackground. */
	public static final int[] BACKGROUNDS = { R.drawable.canyon, R.drawable.forest, R.drawable.island, R.drawable.ocean, R.drawable.plain };

	private static WeatherWeek _weather = null;
	private static boolean _weatherLoaded = false;
	private static GeneralCityList _cityList = null;

	public static synchronized WeatherWeek getWeather() {
		if (!_weatherLoaded) {
			loadWeather();
		}
		return _weather;
	}

	/**
	 * Reads the stored weather again; null when none was saved.
	 */
	public static synchronized void loadWeather() {
		WeatherWeek week = new WeatherWeek();
		_weather = SettingsMng.instance().restoreObject(week) ? week : null;
		_weatherLoaded = true;
	}

	public static synchronized void setWeather(WeatherWeek week) {
		_weather = week;
		_weatherLoaded = true;
		SettingsMng.instance().saveObject(week);
	}

	public static GeneralCityList getCityList() {
		return _cityList;
	}

	public static void setCityList(GeneralCityList cityList) {
		_cityList = cityList;
	}

	public static WeatherProviderInfo getWeatherProviderInfo() {
		return new WeatherProviderInfo(SettingsMng.instance().getInt(IntValue.ProviderId));
	}

	/** Minutes between automatic reloads; 0 reloads by hand only. */
	public static int getUpdatePeriod() {
		return SettingsMng.instance().getInt(IntValue.UpdatePeriod);
	}

	public static void setUpdatePeriod(int minutes) {
		SettingsMng.instance().setInt(IntValue.UpdatePeriod, minutes);
	}

	/**
	 * The drawable of the chosen background, or R.id.item_select_image for the user's own
	 * panorama.png.
	 */
	public static int getBackgroundID() {
		int selected = SettingsMng.instance().getInt(IntValue.SelectedBackground);
		if (selected == R.id.item_select_image)
			return selected;
		return BACKGROUNDS[(selected >= 0 && selected < BACKGROUNDS.length) ? selected : 0];
	}
}
