package com.torlatra.animatedweather.data;

public class CityInfo {
	
	public String CityName = "";
	public String AdvancedInfo = "";
	public String RegionName = "";
	public String CountryName = "";
	public String CityID = "";
	public String Link = "";
	
	/**
	 * Joins the non-empty parts among AdvancedInfo, RegionName and CountryName with ", ". For
	 * example "", "Bavaria", "Germany" gives "Bavaria, Germany".
	 */
	public String getDescription()
	{
		String data = AdvancedInfo;
		
		if(!"".equals(RegionName))
		{
			if(!"".equals(data))
				data += ", ";
			data += RegionName;
		}
		
		if(!"".equals(CountryName))
		{
			if(!"".equals(data))
				data += ", ";
			data += CountryName;
		}

		return data; 
	}
	
	public String getCityName()
	{
		return CityName;
	}
	
	public String getLink()
	{
		return Link;
	}
	
	public String getCityID()
	{
		return CityID;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// CityInfo objects are equal when their CityID values match ignoring case; any other type,
		// or null, falls back to identity.
		if(obj instanceof CityInfo)
			return (CityID.compareToIgnoreCase(((CityInfo)obj).CityID) == 0);
		else
			return super.equals(obj);
	}
}
