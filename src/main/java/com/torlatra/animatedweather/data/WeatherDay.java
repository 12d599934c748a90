/*
 * Groups four WeatherCard periods of one date with that date's sunrise and sunset strings. Each
 * card's parent points back at the day so the cards can read those strings. clone copies deeply
 * and re-points the parents. getData and restoreObject store the day and its cards as flat keys
 * under one root, with an IsNull flag per card so that a null period survives the round trip.
 */
package com.torlatra.animatedweather.data;

import com.torlatra.animatedweather.settings.ISerializable;
import com.torlatra.animatedweather.settings.ValuesContainer;

import java.util.Date;

public class WeatherDay implements Cloneable, ISerializable {
	public String sunrise = "";
	public String sunset = "";
	public WeatherCard morning = new WeatherCard();
	public WeatherCard day = new WeatherCard();
	public WeatherCard evening = new WeatherCard();
	public WeatherCard night = new WeatherCard();
	public Date date = new Date();

	/**
	 * Marks evening and night as dark and points each card's parent here. A restored card takes
	 * its stored _isDay value instead.
	 */
	public WeatherDay() {
		morning.isDay = true;
		day.isDay = true;
		evening.isDay = false;
		night.isDay = false;
		morning.parent = this;
		day.parent = this;
		evening.parent = this;
		night.parent = this;
	}

	@Override
	public WeatherDay clone() {
		// Starts from a new day whose four cards exist, so a null period in the source is carried
		// over only through the else branches below.
		WeatherDay clone_day = new WeatherDay();

		clone_day.sunrise = sunrise;
		clone_day.sunset = sunset;
		if (date != null) {
			clone_day.date = (Date) date.clone();
		} else {
			clone_day.date = null;
		}
		if (morning != null) {
			clone_day.morning = morning.clone();
			// A cloned card comes back with parent null, so without this its getSunrise and
			// getSunset would return "" instead of the copied day's strings.
			clone_day.morning.parent = clone_day;
		} else {
			clone_day.morning = null;
		}
		if (day != null) {
			clone_day.day = day.clone();
			clone_day.day.parent = clone_day;
		} else {
			clone_day.day = null;
		}
		if (evening != null) {
			clone_day.evening = evening.clone();
			clone_day.evening.parent = clone_day;
		} else {
			clone_day.evening = null;
		}
		if (night != null) {
			clone_day.night = night.clone();
			clone_day.night.parent = clone_day;
		} else {
			clone_day.night = null;
		}

		return clone_day;
	}

	public void SetAllToNull() {
		date = null;
		morning = null;
		day = null;
		evening = null;
		night = null;
	}

	public WeatherDay Randomize() {
		morning.Randomize();
		day.Randomize();
		evening.Randomize();
		night.Randomize();
		return this;
	}

	public Boolean restoreObject(ValuesContainer keeper, String root) {
		// A missing _date key gives the epoch (0 ms).
		date = new Date(keeper.getLong(root + "_date", 0L));
		sunrise = keeper.getString(root + "_sunrise", "");
		sunset = keeper.getString(root + "_sunset", "");

		// Restores into the card object already held, which the constructor created. The key
		// prefixes, including "_evning", must match getData.
		if (!keeper.getBool(root + "_morningIsNull", false)) {
			morning.restoreObject(keeper, root + "_morning");
			morning.parent = this;
		} else {
			morning = null;
		}
		if (!keeper.getBool(root + "_dayIsNull", false)) {
			day.restoreObject(keeper, root + "_day");
			day.parent = this;
		} else {
			day = null;
		}
		if (!keeper.getBool(root + "_evningIsNull", false)) {
			evening.restoreObject(keeper, root + "_evning");
			evening.parent = this;
		} else {
			evening = null;
		}
		if (!keeper.getBool(root + "_nightIsNull", false)) {
			night.restoreObject(keeper, root + "_night");
			night.parent = this;
		} else {
			night = null;
		}
		return true;
	}

	public ValuesContainer getData(ValuesContainer values, String root) {
		if (values == null) {
			values = new ValuesContainer();
		}
		// The four IsNull flags are first written false so that a container reused from an earlier
		// save does not keep a stale true; the branches below set true only for null cards.
		values.setLong(root + "_date", date.getTime());
		values.setBool(root + "_morningIsNull", false);
		values.setBool(root + "_dayIsNull", false);
		values.setBool(root + "_evningIsNull", false);
		values.setBool(root + "_nightIsNull", false);
		values.setString(root + "_sunrise", sunrise);
		values.setString(root + "_sunset", sunset);

		if (morning == null) {
			values.setBool(root + "_morningIsNull", true);
		} else {
			morning.getData(values, root + "_morning");
		}
		if (day == null) {
			values.setBool(root + "_dayIsNull", true);
		} else {
			day.getData(values, root + "_day");
		}
		if (evening == null) {
			values.setBool(root + "_evningIsNull", true);
		} else {
			evening.getData(values, root + "_evning");
		}
		if (night == null) {
			values.setBool(root + "_nightIsNull", true);
		} else {
			night.getData(values, root + "_night");
		}

		return values;
	}
}
