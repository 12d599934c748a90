/*
 * Describes one weather data source: its type, display names, site, logo and icon resource ids,
 * and which extra readings (AdvInfoType) it supplies. An integer id from 0 to 3 maps to the four
 * known provider types and getId maps back. Any other id leaves type None, for which the getters
 * return -1, 0, "" or the NA text. setType is the one place that changes type, and it rebuilds the
 * readings map to match.
 */
package com.torlatra.animatedweather.data;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.enums.AdvInfoType;
import com.torlatra.animatedweather.enums.WeatherProviderType;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.StringValue;

import java.util.HashMap;

public class WeatherProviderInfo {
	private WeatherProviderType type = WeatherProviderType.None;
	private HashMap<AdvInfoType, Boolean> infoList = new HashMap<AdvInfoType, Boolean>();

	public WeatherProviderInfo() {
		// Until setType runs, every reading, including provider, is listed as unsupported.
		infoList.put(AdvInfoType.humidity, false);
		infoList.put(AdvInfoType.wind, false);
		infoList.put(AdvInfoType.barometer, false);
		infoList.put(AdvInfoType.sunriseset, false);
		infoList.put(AdvInfoType.uv, false);
		infoList.put(AdvInfoType.provider, false);
	}

	public WeatherProviderInfo(int typeId) {
		this();
		// Uses the same order as getId, so new WeatherProviderInfo(getId()) gives the same type;
		// other ids, such as -1, keep None and the all-false map.
		switch (typeId) {
		case 0:
			setType(WeatherProviderType.Accuweather);
			break;
		case 1:
			setType(WeatherProviderType.Yr);
			break;
		case 2:
			setType(WeatherProviderType.Google);
			break;
		case 3:
			setType(WeatherProviderType.MyForecast);
			break;
		default:
		}
	}

	public WeatherProviderType getType() {
		return this.type;
	}

	public int getId() {
		switch (this.type) {
		case Accuweather:
			return 0;
		case Yr:
			return 1;
		case Google:
			return 2;
		case MyForecast:
			return 3;
		default:
		}
		return -1;
	}

	public String getShortName() {
		switch (this.type) {
		case Accuweather:
			return "Accuweather";
		case Yr:
			return "Yr";
		case Google:
			return "Google";
		case MyForecast:
			return "MyForecast";
		default:
		}
		return ResourceManager.getText(R.string.NA);
	}

	public String getName() {
		switch (this.type) {
		case Accuweather:
			return "Accuweather.com";
		case Yr:
			return "Yr.no";
		case Google:
			return "Google";
		case MyForecast:
			return "MyForecast";
		default:
		}
		return ResourceManager.getText(R.string.NA);
	}

	public int getLogoId() {
		switch (this.type) {
		case Accuweather:
			return R.drawable.logo_accuweather;
		case Yr:
			return R.drawable.logo_yr_no;
		case Google:
			return R.drawable.logo_google;
		case MyForecast:
			return R.drawable.logo_my_forecast;
		default:
		}
		return 0;
	}

	public int getIconId() {
		switch (this.type) {
		case Accuweather:
			return R.drawable.icon_accuweather;
		case Yr:
			return R.drawable.icon_yr_no;
		case Google:
			return R.drawable.icon_google;
		case MyForecast:
			return R.drawable.icon_my_forecast;
		default:
		}
		return 0;
	}

	public String getLink() {
		// A non-empty link saved in settings wins over the provider's own site; only the empty
		// string falls back to getSite.
		String link = SettingsMng.instance().getString(StringValue.WeatherProviderLink);
		if ("".equals(link)) {
			link = getSite();
		}
		return link;
	}

	public String getSite() {
		switch (this.type) {
		case Accuweather:
			return "www.Accuweather.com";
		case Yr:
			return "www.Yr.no";
		case Google:
			return "www.Google.com";
		case MyForecast:
			return "www.MyForecast.com";
		default:
		}
		return "";
	}

	public HashMap<AdvInfoType, Boolean> getProviderAdvInfo() {
		// Returns the map itself rather than a copy, so callers share it and see the entries a
		// later setType puts in.
		return this.infoList;
	}

	public void setType(WeatherProviderType new_value) {
		this.type = new_value;
		// Clearing first drops every earlier entry, including the provider key from the no-arg
		// constructor, which no case puts back; None leaves the map empty.
		this.infoList.clear();
		switch (this.type) {
		case Accuweather:
			this.infoList.put(AdvInfoType.humidity, true);
			this.infoList.put(AdvInfoType.wind, true);
			this.infoList.put(AdvInfoType.barometer, false);
			this.infoList.put(AdvInfoType.sunriseset, true);
			this.infoList.put(AdvInfoType.uv, true);
			break;
		case Yr:
			this.infoList.put(AdvInfoType.humidity, false);
			this.infoList.put(AdvInfoType.wind, true);
			this.infoList.put(AdvInfoType.barometer, true);
			this.infoList.put(AdvInfoType.sunriseset, true);
			this.infoList.put(AdvInfoType.uv, false);
			break;
		case Google:
			this.infoList.put(AdvInfoType.humidity, true);
			this.infoList.put(AdvInfoType.wind, true);
			this.infoList.put(AdvInfoType.barometer, false);
			this.infoList.put(AdvInfoType.sunriseset, false);
			this.infoList.put(AdvInfoType.uv, false);
			break;
		case MyForecast:
			this.infoList.put(AdvInfoType.humidity, true);
			this.infoList.put(AdvInfoType.wind, true);
			this.infoList.put(AdvInfoType.barometer, true);
			this.infoList.put(AdvInfoType.sunriseset, false);
			this.infoList.put(AdvInfoType.uv, true);
			break;
		default:
		}
	}
}
