/*
 * Resolves a typed city name into a list of candidate cities and loads a week of weather, leaving
 * the network work to subclasses through providerLoadCityList and providerLoadWeather.
 * loadCityList builds an encoded query, checks a static per-provider cache and calls the subclass
 * only on a miss. loadWeatherData either uses stored coordinates, waits for a location callback
 * first, or uses a stored city ID. Results land in the fields _cityList and _weather, and each
 * outcome reaches the registered listener through changeCurentStatus, which also fills the cache
 * when a city search succeeds.
 */
package com.torlatra.animatedweather.weather_providers;

import com.apsalar.sdk.Apsalar;
import com.torlatra.animatedweather.LocationMng;
import com.torlatra.animatedweather.WebProvider;
import com.torlatra.animatedweather.data.CityInfo;
import com.torlatra.animatedweather.data.ProviderCityList;
import com.torlatra.animatedweather.data.WeatherProviderInfo;
import com.torlatra.animatedweather.data.WeatherWeek;
import com.torlatra.animatedweather.enums.LocationStatus;
import com.torlatra.animatedweather.enums.WeatherProviderType;
import com.torlatra.animatedweather.enums.WebStatus;
import com.torlatra.animatedweather.interfaces.IOnLocationStatusChange;
import com.torlatra.animatedweather.interfaces.IOnWebStatusChange;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.FloatValue;
import com.torlatra.animatedweather.settings.values.LongValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class WeatherProvider {
	/**
	 * Shared by all instances and subclasses, keyed by provider name followed by the lowercased
	 * encoded query; entries are added once and never replaced.
	 */
	private static HashMap<String, ArrayList<CityInfo>> _requestCash = new HashMap<String, ArrayList<CityInfo>>();
	private Object _syncObj = new Object();
	protected WeatherProviderInfo _info = null;
	protected IOnWebStatusChange _listner = null;
	protected ArrayList<CityInfo> _cityList = null;
	protected String _cityName = "";
	protected WeatherWeek _weather = null;
	protected float _progress = 0f;
	
	public WeatherProviderInfo getProviderInfo()
	{
		return _info;
	}
	
	public WeatherWeek getWeather()
	{
		return _weather;
	}
	
	public ArrayList<CityInfo> getCityList()
	{
		return _cityList;
	}
	
	public String getStatus()
	{
		// Rounds to a whole percent, e.g. 42.6 becomes "43%".
		return String.format("%.0f", _progress) + "%";
	}
	
	public void setListner(IOnWebStatusChange listner)
	{
		synchronized (_syncObj) {
			_listner = listner;
		}
	}
	
	public void setCityList(ProviderCityList newList)
	{
		
	}
	
	protected void changeCurentStatus(WebStatus value)
	{
		// The lock covers the listener reference and the cache write, and the listener callback
		// runs while it is held. The cache is written only when the key is absent, so the first
		// list stored for a query stays.
		synchronized (_syncObj) {

			//Save cash or city list
			if (value == WebStatus.UPDATED_CITY)
				if (!_requestCash.containsKey(getProviderInfo().getName() + _cityName.toLowerCase()))						
					_requestCash.put(getProviderInfo().getName() + _cityName.toLowerCase(), _cityList);
			
			//Report error event
			if (value == WebStatus.UPDATED_WEATHER_ERROR)
				Apsalar.event("LoadWeatherDataError");
			
			if (_listner != null)
				_listner.UpdateStatusIsChanged(value, false);
		}
	}
	
	protected void updateProgressStatus(float value)
	{
		// The value is stored before the event fires, so a listener that calls getStatus sees the
		// new percentage.
		_progress = value;
		changeCurentStatus(WebStatus.UPDATING_WEATHER_PROGRESS_CHANGE);
	}
	
	public double getSearchStatus()
	{
		return 0;
	}
	
	protected Boolean isZipCode(String zip)
	{
		// matches() needs the whole string to fit, so "12345" matches but "123456" and
		// "12345-6789" do not.
		Pattern pattern = Pattern.compile("\\d{5}");
		Matcher matcher = pattern.matcher(zip);
		
		return matcher.matches();
	}
	
	private String getLocationNameByZip(String zip)
	{
		try
		{
			// A temporary Accuweather provider turns the zip into "City, Description" from its
			// first result; no result or any exception gives an empty string, which loadCityList
			// reports as a city error.
			AccuweatherProvider tempProvider = new AccuweatherProvider();
			tempProvider._cityName = zip;
			tempProvider.providerLoadCityList();
			
			if (tempProvider._cityList.size() > 0)
				return tempProvider._cityList.get(0).getCityName() + ", " + tempProvider._cityList.get(0).getDescription();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return "";
	}
	
	protected abstract String getLinkToCity(String cityName);
	protected abstract void providerLoadCityList() throws Exception;
	public abstract void stopLoadCityList();
	
	public void loadCityList()
	{		
		try
		{
			// Encoding runs before the zip test, which still works because digits are left
			// unchanged by encoding.
			_cityName = URLEncoder.encode(LocalDataMng.InputCityName.trim());
			
			if (isZipCode(_cityName))
			{
				if (this._info.getType() == WeatherProviderType.Accuweather)
					_cityName = URLEncoder.encode(getLocationNameByZip(_cityName));
				
				if (this._info.getType() == WeatherProviderType.Yr)
					_cityName = URLEncoder.encode((getLocationNameByZip(_cityName).split(","))[0]);				
			}
			
			// Catches both blank input and a zip that could not be resolved.
			if (_cityName.trim().equals(""))
			{
				changeCurentStatus(WebStatus.UPDATED_CITY_ERROR);
				return;
			}

			//Use cash
			if (_requestCash.containsKey(getProviderInfo().getName() + _cityName.toLowerCase()))
			{
				_cityList = _requestCash.get(getProviderInfo().getName() + _cityName.toLowerCase());
				if (_cityList != null)
				{
					if (_cityList.size() > 0)
					{
						changeCurentStatus(WebStatus.UPDATED_CITY);
						return;
					}
				}
			}
			
			// Cleared before the subclass runs, so an earlier list is not reported for this query.
			_cityList = null;
			providerLoadCityList();
		}
		catch (Exception ex)
		{
			_cityList = null;
			changeCurentStatus(WebStatus.UPDATED_CITY_ERROR);
		}
	}
	
	protected abstract void providerLoadWeather() throws Exception;	
	public abstract void stopLoadWeatherData();
	
	//Location listner
	private Boolean _isNeedToListen = false;
	
	IOnLocationStatusChange _locationListner = new IOnLocationStatusChange()
	{

		@Override
		public void statusChanged(LocationStatus newValue) {
			try
			{
				if (_isNeedToListen)
				{
					switch (newValue)
					{
						case PositionError:
							_isNeedToListen = false;
							_weather = null;	
							changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
							break;
						case CityNameDefine:
						// Both of these outcomes go on to load weather; only PositionError ends
						// with an error.
						case CityNameDefineError:
							_isNeedToListen = false;
							
							_weather = new WeatherWeek();
							providerLoadWeather();
							break;
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				_weather = null;
				changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
			}
		}
	};
	
	public void loadWeatherData()
	{		
		try
		{
			Apsalar.event("LoadWeatherData");
			
			updateProgressStatus(0f);
			
			long currentTime = new Date().getTime();
		
			// 24 * 4 * 60 * 60 * 1000 = 345,600,000 ms, four days; because of abs, a stored time
			// that far in the future also triggers the version load.
			if (Math.abs(SettingsMng.instance().getLong(LongValue.TimeOfLastVerUpdate) - currentTime) >= 24 * 4 * 60 * 60 * 1000)
				WebProvider.loadVersion();
			
			_weather = null;
			
			if (SettingsMng.instance().getBool(BoolValue.IsDemo))
			{
				changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
				return;
			}		
			
			if (SettingsMng.instance().getBool(BoolValue.IsAutolocation))
			{
				// Missing coordinates start a location search and return here; loading resumes
				// later in _locationListner.
				if (SettingsMng.instance().getFloat(FloatValue.Latitude) == null || SettingsMng.instance().getFloat(FloatValue.Longitude) == null)
				{
					LocationMng.instance().addListner(_locationListner);
					_isNeedToListen = true;
					LocationMng.instance().startSearch();
					return;
				}
				else
				{
					_weather = new WeatherWeek();
					providerLoadWeather();
				}
			}
			else
			{
				String cityID = SettingsMng.instance().getString(StringValue.CityId);
				// Without autolocation, a stored city ID is required.
				if (cityID == null || cityID.equals(""))
				{
					changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
					return;
				}
				
				_weather = new WeatherWeek();
				providerLoadWeather();
			}		
		}
		catch (Exception ex)
		{
			// Any exception, including one from the subclass load, ends with null weather and an
			// error status.
			_weather = null;
			changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
		}		
	}	
}
