/*
 * Collects ProviderCityList entries in insertion order; getCityList returns the internal list
 * itself, so changes made through it change this object.
 */
package com.torlatra.animatedweather.data;

import java.util.ArrayList;
import java.util.List;

public class GeneralCityList {
	
	private List<ProviderCityList> cityList = new ArrayList<ProviderCityList>();
	
	
	public List<ProviderCityList> getCityList()
	{
		return cityList;
	}
	
	public void clearCityList()
	{
		cityList.clear();
	}
	
	public void addProviderCityList(ProviderCityList new_list)
	{
		cityList.add(new_list);
	}
}
