/*
 * Keeps a forecast as a list of days that may hold empty slots, plus optional current conditions,
 * load time, city id and provider id. It writes itself into a ValuesContainer under keys prefixed
 * with root, and reads itself back from them. Each day and the current card go under their own
 * sub-root. An IsNull flag goes before each one so that empty slots survive the round trip.
 */
package com.torlatra.animatedweather.data;

import com.torlatra.animatedweather.settings.ISerializable;
import com.torlatra.animatedweather.settings.ValuesContainer;

import java.util.ArrayList;
import java.util.Date;

/**
 * The loaded forecast: one WeatherDay per day from the first forecast day on, the current
 * conditions when the provider gives them, when it was loaded, and for which city and provider.
 */
public class WeatherWeek implements ISerializable {
	public ArrayList<WeatherDay> list = new ArrayList<WeatherDay>();
	public Date dateOfCreate = new Date();
	public String cityId = "";
	private int providerId = -1;
	private WeatherCard currentCondition = null;

	public WeatherDay getDay(int index) {
		// An index outside the list, negative or past the end, gives null instead of throwing.
		return (index >= 0 && index < list.size()) ? list.get(index) : null;
	}

	/**
	 * Grows the list with empty slots up to index, so a provider may write any day.
	 */
	public void setDay(int index, WeatherDay day) {
		// For example, setDay(3, d) on an empty list adds four nulls and then replaces slot 3,
		// leaving slots 0 to 2 null.
		while (list.size() <= index) {
			list.add(null);
		}
		list.set(index, day);
	}

	public WeatherCard getCurrentCondition() {
		return currentCondition;
	}

	public void setCurrentCondition(WeatherCard card) {
		currentCondition = card;
	}

	public int getProviderId() {
		return providerId;
	}

	public void setProviderId(int id) {
		providerId = id;
	}

	/**
	 * A week that was never saved reads count 0 and returns false, and a saved week with an empty
	 * list also returns false. LocalDataMng.loadWeather treats either case as no stored weather.
	 */
	public Boolean restoreObject(ValuesContainer keeper, String root) {
		int count = keeper.getInt(root + "_count", 0);
		dateOfCreate = new Date(keeper.getLong(root + "_dateOfCreate", 0L));
		cityId = keeper.getString(root + "_cityId", "");
		providerId = keeper.getInt(root + "_providerId", -1);
		currentCondition = null;
		if (!keeper.getBool(root + "_currentIsNull", true)) {
			currentCondition = new WeatherCard();
			currentCondition.restoreObject(keeper, root + "_current");
		}
		list.clear();
		for (int i = 0; i < count; i++) {
			WeatherDay day = null;
			// A missing flag defaults to true, so a slot without keys comes back as null.
			if (!keeper.getBool(root + "_day" + i + "IsNull", true)) {
				day = new WeatherDay();
				day.restoreObject(keeper, root + "_day" + i);
			}
			list.add(day);
		}
		return count > 0;
	}

	public ValuesContainer getData(ValuesContainer values, String root) {
		if (values == null) {
			values = new ValuesContainer();
		}
		values.setInt(root + "_count", list.size());
		values.setLong(root + "_dateOfCreate", dateOfCreate.getTime());
		values.setString(root + "_cityId", cityId);
		values.setInt(root + "_providerId", providerId);
		values.setBool(root + "_currentIsNull", currentCondition == null);
		if (currentCondition != null) {
			currentCondition.getData(values, root + "_current");
		}
		for (int i = 0; i < list.size(); i++) {
			// With root "WeatherWeek", slot 2 writes "WeatherWeek_day2IsNull", and its fields go
			// under "WeatherWeek_day2".
			values.setBool(root + "_day" + i + "IsNull", list.get(i) == null);
			if (list.get(i) != null) {
				list.get(i).getData(values, root + "_day" + i);
			}
		}
		return values;
	}
}
