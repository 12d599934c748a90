/*
 * Holds the weather for one part of a day as flags, integer readings and strings. VALUE_NONE
 * (Integer.MIN_VALUE) marks a reading that is absent. Temperature is stored in Fahrenheit
 * whichever setter fills it, and it is converted on read according to the IsF setting. getData
 * writes every stored field as flat keys under a root prefix and restoreObject reads the same keys
 * back, so the two must change together. Sunrise and sunset come from the owning WeatherDay
 * through parent, which that class sets.
 */
package com.torlatra.animatedweather.data;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.enums.CloudType;
import com.torlatra.animatedweather.enums.PrecipitationType;
import com.torlatra.animatedweather.enums.WindDirection;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.ISerializable;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.ValuesContainer;
import com.torlatra.animatedweather.settings.values.BoolValue;

import java.util.Date;
import java.util.Random;

public class WeatherCard implements Cloneable, ISerializable {
	// settings
	public Boolean isDay = true;
	public Boolean isFog = false;
	public Boolean isSuny = true;
	public Boolean isLighting = false;

	@Override
	public WeatherCard clone() {
		// The copy starts from a fresh card and leaves parent null; WeatherDay.clone sets it to
		// the copied day afterwards.
		WeatherCard clone_card = new WeatherCard();

		clone_card.isDay = isDay;
		clone_card.isFog = isFog;
		clone_card.isSuny = isSuny;
		clone_card.isLighting = isLighting;

		if (dateOfCard != null) {
			// Date is mutable, so it is cloned to keep a later change to one card's date from
			// showing in the other.
			clone_card.dateOfCard = (Date) dateOfCard.clone();
		} else {
			clone_card.dateOfCard = null;
		}
		clone_card.dayPeriod = dayPeriod;
		clone_card.pressure = pressure;
		clone_card.humidity = humidity;
		clone_card.uvIndex = uvIndex;
		clone_card.moonSpace = moonSpace;
		clone_card.windStrong = windStrong;
		clone_card.temperche = temperche;
		clone_card.windGusts = windGusts;
		clone_card.description = description;
		clone_card.windDirection = windDirection;
		clone_card.windUnit = windUnit;
		clone_card.cloudType = cloudType;
		clone_card.precipitationType = precipitationType;

		return clone_card;
	}

	public Date dateOfCard = null;

	/**
	 * Sentinel for "no value". Every int reading starts at it, and getTemperche and getWind test
	 * for it before converting or formatting.
	 */
	public static int VALUE_NONE = Integer.MIN_VALUE;

	// values
	public int dayPeriod = VALUE_NONE;
	public int pressure = VALUE_NONE;
	public int humidity = VALUE_NONE;
	public int uvIndex = VALUE_NONE;
	public int moonSpace = VALUE_NONE;
	/**
	 * Always held in Fahrenheit and read through getTemperche, which converts on demand.
	 */
	private int temperche = VALUE_NONE;
	public int windStrong = VALUE_NONE;
	public int windGusts = VALUE_NONE;
	public String description = "";
	public String windDirection = "";
	public String windUnit = "kph";
	public CloudType cloudType = CloudType.none;
	public PrecipitationType precipitationType = PrecipitationType.none;
	public WeatherDay parent = null;

	public String getSunrise() {
		return (parent == null) ? "" : parent.sunrise;
	}

	public String getSunset() {
		return (parent == null) ? "" : parent.sunset;
	}

	public String getTempercheEd() {
		return (SettingsMng.instance().getBool(BoolValue.IsF)) ? ResourceManager.getText(R.string.F) : ResourceManager.getText(R.string.C);
	}

	public void setTempercheC(int t) {
		// Example: 20 °C gives 20*9/5+32 = 68, and 21 °C gives 69.8, which is stored as 70.
		float temp = t * 9f / 5f + 32f;

		temperche = Math.round(temp);
	}

	public void setTempercheF(int t) {
		temperche = t;
	}

	public int getTemperche() {
		// In Celsius mode the stored 70 gives round(38*5/9) = round(21.1) = 21, so a Celsius value
		// survives the round trip up to rounding; VALUE_NONE is returned without conversion.
		return (temperche == VALUE_NONE) ? VALUE_NONE : (SettingsMng.instance().getBool(BoolValue.IsF)) ? temperche : Math.round((temperche - 32) * 5f / 9f);
	}

	public String getWind() {
		String str;
		// Gusts are shown only beside a strength: strength 5 with gusts 12 gives "5 - 12", while
		// gusts with no strength give "".
		if (windStrong == VALUE_NONE) {
			str = "";
		} else {
			str = String.valueOf(windStrong);
			if (windGusts != VALUE_NONE) {
				str += " - " + String.valueOf(windGusts);
			}
		}
		return str;
	}

	public String getWindEd() {
		return windUnit;
	}

	private static Random rnd = new Random();

	public void Randomize() {
		// Gives -50 to 49, stored directly as the Fahrenheit value.
		temperche = (int) (rnd.nextFloat() * 100) - 50;
		isFog = rnd.nextBoolean();
		isSuny = rnd.nextBoolean();
		isLighting = rnd.nextBoolean();
		pressure = 950 + rnd.nextInt(100);
		humidity = 30 + rnd.nextInt(70);
		windStrong = rnd.nextInt(30);
		moonSpace = rnd.nextInt(100);
		// Picks among the first nine, four and seven constants of each enum; an enum with fewer
		// constants makes the index throw ArrayIndexOutOfBoundsException.
		windDirection = WindDirection.values()[rnd.nextInt(9)].toString();
		cloudType = CloudType.values()[rnd.nextInt(4)];
		precipitationType = PrecipitationType.values()[rnd.nextInt(7)];
	}

	/**
	 * Keys must match those written by getData, including odd spellings such as
	 * "_atmosferPreasher". Missing int keys come back as VALUE_NONE, and the method always returns
	 * true.
	 */
	public Boolean restoreObject(ValuesContainer keeper, String root) {
		isDay = keeper.getBool(root + "_isDay", true);
		isFog = keeper.getBool(root + "_isFog", false);
		isSuny = keeper.getBool(root + "_isSuny", true);
		isLighting = keeper.getBool(root + "_isLighting", false);
		pressure = keeper.getInt(root + "_atmosferPreasher", VALUE_NONE);
		humidity = keeper.getInt(root + "_humidity", VALUE_NONE);
		uvIndex = keeper.getInt(root + "_uvIndex", VALUE_NONE);
		moonSpace = keeper.getInt(root + "_moonSpace", VALUE_NONE);
		temperche = keeper.getInt(root + "_temperche", VALUE_NONE);
		windStrong = keeper.getInt(root + "_windStrongInt", VALUE_NONE);
		windDirection = keeper.getString(root + "_windDirection", "");
		// The fallback is the name of the current constant; a stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		cloudType = CloudType.valueOf(keeper.getString(root + "_cloudType", cloudType.toString()));
		precipitationType = PrecipitationType.valueOf(keeper.getString(root + "_precipitationType", precipitationType.toString()));
		windGusts = keeper.getInt(root + "_windGustsInt", VALUE_NONE);
		description = keeper.getString(root + "_description", "");
		windUnit = keeper.getString(root + "_windUnit", "");
		return true;
	}

	public ValuesContainer getData(ValuesContainer values, String root) {
		// A null container gets a fresh one, so a caller can either collect several cards into one
		// shared container or start a new one.
		if (values == null) {
			values = new ValuesContainer();
		}
		values.setBool(root + "_isDay", isDay);
		values.setBool(root + "_isFog", isFog);
		values.setBool(root + "_isSuny", isSuny);
		values.setBool(root + "_isLighting", isLighting);

		values.setInt(root + "_atmosferPreasher", pressure);
		values.setInt(root + "_humidity", humidity);
		values.setInt(root + "_uvIndex", uvIndex);
		values.setInt(root + "_moonSpace", moonSpace);
		values.setInt(root + "_temperche", temperche);
		values.setInt(root + "_windStrongInt", windStrong);
		values.setInt(root + "_windGustsInt", windGusts);

		values.setString(root + "_windDirection", windDirection);
		values.setString(root + "_cloudType", cloudType.toString());
		values.setString(root + "_precipitationType", precipitationType.toString());
		values.setString(root + "_description", description);
		values.setString(root + "_windUnit", windUnit);

		return values;
	}
}
