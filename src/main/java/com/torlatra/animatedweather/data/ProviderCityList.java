/*
 * Pairs a weather provider's info with its list of cities. Both start null, and getSize reports 0
 * instead of failing while no list is set.
 */
package com.torlatra.animatedweather.data;

import java.util.List;

public class ProviderCityList 
{
	private WeatherProviderInfo providerInfo = null;
	private List<CityInfo> cityList = null;
	
	public WeatherProviderInfo getProviderInfo()
	{
		return providerInfo;
	}

	public int getSize()
	{
		return (cityList == null ? 0 : cityList.size());
	}
	
	public List<CityInfo> getCityInfoList()
	{
		return cityList;
	}
	
	public void setProviderInfo(WeatherProviderInfo new_value)
	{
		providerInfo = new_value;
	}
	
	public void setCityList(List<CityInfo> newCityList)
	{
		cityList = newCityList;
	}
}
