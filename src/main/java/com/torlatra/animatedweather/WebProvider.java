package com.torlatra.animatedweather;

import com.torlatra.animatedweather.data.GeneralCityList;
import com.torlatra.animatedweather.data.ProviderCityList;
import com.torlatra.animatedweather.data.WeatherWeek;
import com.torlatra.animatedweather.enums.WebStatus;
import com.torlatra.animatedweather.interfaces.IOnWebStatusChange;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.IntValue;
import com.torlatra.animatedweather.settings.values.LongValue;
import com.torlatra.animatedweather.settings.values.StringValue;
import com.torlatra.animatedweather.weather_providers.AccuweatherProvider;
import com.torlatra.animatedweather.weather_providers.MyForecastProvider;
import com.torlatra.animatedweather.weather_providers.WeatherProvider;
import com.torlatra.animatedweather.weather_providers.YrProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs the weather providers off the main thread: the city search with all of them, the weather
 * load with the chosen one, and the version check. Listeners hear every status.
 */
public class WebProvider {
	static final String VERSION_URL = "http://www.weather-app.example/version";

	private static final List<IOnWebStatusChange> _listners = new ArrayList<IOnWebStatusChange>();
	private static WebStatus _lastCityStatus = null;
	private static volatile int _searchGeneration = 0;
	private static volatile int _providersDone = 0;
	private static WeatherProvider[] _searchProviders = null;
	private static volatile boolean _isLoadingWeather = false;
	private static WeatherProvider _weatherProvider = null;

	public static void addListner(IOnWebStatusChange listner) {
		synchronized (_listners) {
			if (!_listners.contains(listner))
				_listners.add(listner);
		}
	}

	public static void delListner(IOnWebStatusChange listner) {
		synchronized (_listners) {
			_listners.remove(listner);
		}
	}

	private static void notifyListners(WebStatus status) {
		List<IOnWebStatusChange> copy;
		synchronized (_listners) {
			copy = new ArrayList<IOnWebStatusChange>(_listners);
		}
		for (IOnWebStatusChange listner : copy)
			listner.UpdateStatusIsChanged(status, false);
	}

	public static WebStatus getLastCityStatus() {
		return _lastCityStatus;
	}

	/** The share of providers that have answered the running search. */
	public static String getSearchStatus() {
		return (_providersDone * 100 / 3) + "%";
	}

	/**
	 * Searches LocalDataMng.InputCityName with every provider; the providers that find cities make
	 * the stored city list.
	 */
	public static synchronized void loadCityList() {
		stopLoadCityData();
		final int generation = _searchGeneration;
		final WeatherProvider[] providers = { new AccuweatherProvider(), new YrProvider(), new MyForecastProvider() };
		_searchProviders = providers;
		_providersDone = 0;
		new Thread("City search") {
			public void run() {
				GeneralCityList result = new GeneralCityList();
				int errors = 0;
				for (WeatherProvider provider : providers) {
					final WebStatus[] status = { null };
					provider.setListner(new IOnWebStatusChange() {
						public void UpdateStatusIsChanged(WebStatus new_value, Boolean isAutomatic) {
							status[0] = new_value;
						}
					});
					provider.loadCityList();
					if (generation != _searchGeneration)
						return;
					if (status[0] != WebStatus.UPDATED_CITY)
						errors++;
					else if (provider.getCityList() != null && provider.getCityList().size() > 0) {
						ProviderCityList list = new ProviderCityList();
						list.setProviderInfo(provider.getProviderInfo());
						list.setCityList(provider.getCityList());
						result.addProviderCityList(list);
					}
					_providersDone++;
					setCityStatus(WebStatus.UPDATING_CITY_PROGRESS_CHANGE);
				}
				synchronized (WebProvider.class) {
					if (generation != _searchGeneration)
						return;
					LocalDataMng.setCityList(result);
					setCityStatus(result.getCityList().size() > 0 ? WebStatus.UPDATED_CITY
							: errors > 0 ? WebStatus.UPDATED_CITY_ERROR : WebStatus.UPDATED_CITY_NOT_FOUND);
				}
			}
		}.start();
	}

	private static void setCityStatus(WebStatus status) {
		_lastCityStatus = status;
		notifyListners(status);
	}

	/** Stops the running city search; its late results are dropped. */
	public static synchronized void stopLoadCityData() {
		_searchGeneration++;
		if (_searchProviders != null)
			for (WeatherProvider provider : _searchProviders)
				provider.stopLoadCityList();
		_searchProviders = null;
	}

	public static boolean isLoadingWeather() {
		return _isLoadingWeather;
	}

	/** The progress of the running (or last) weather load, e.g. "40%". */
	public static String getLoadStatus() {
		return _weatherProvider == null ? "" : _weatherProvider.getStatus();
	}

	/**
	 * Loads the weather of the chosen city with its provider, or by the coordinates with
	 * MyForecast under autolocation, and stores it.
	 */
	public static void loadWeatherData() {
		final WeatherProvider provider;
		if (SettingsMng.instance().getBool(BoolValue.IsAutolocation))
			provider = new MyForecastProvider();
		else {
			switch (SettingsMng.instance().getInt(IntValue.ProviderId)) {
			case 0:
				provider = new AccuweatherProvider();
				break;
			case 1:
				provider = new YrProvider();
				break;
			case 3:
				provider = new MyForecastProvider();
				break;
			default:
				notifyListners(WebStatus.UPDATED_WEATHER_ERROR);
				return;
			}
		}
		provider.setListner(new IOnWebStatusChange() {
			public void UpdateStatusIsChanged(WebStatus new_value, Boolean isAutomatic) {
				if (new_value == WebStatus.UPDATED_WEATHER) {
					WeatherWeek week = provider.getWeather();
					week.dateOfCreate = new Date();
					LocalDataMng.setWeather(week);
					SettingsMng.instance().setLong(LongValue.TimeOfLastUpdate, week.dateOfCreate.getTime());
					WidgetManager.updateWidget();
				}
				if (new_value == WebStatus.UPDATED_WEATHER || new_value == WebStatus.UPDATED_WEATHER_ERROR)
					_isLoadingWeather = false;
				notifyListners(new_value);
			}
		});
		_isLoadingWeather = true;
		_weatherProvider = provider;
		new Thread("Weather load") {
			public void run() {
				provider.loadWeatherData();
			}
		}.start();
	}

	/**
	 * Sends the device's description to the version address and stores the version code and name
	 * it answers with. Waits for the answer, so the caller reads the stored version right after.
	 */
	public static void loadVersion() {
		final String deviceInfo = InfoProvider.getDeviceInfo();
		Thread request = new Thread("Version check") {
			public void run() {
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost postRequest = new HttpPost(VERSION_URL);
					postRequest.setEntity(new StringEntity(deviceInfo, "UTF-8"));
					HttpResponse response = httpClient.execute(postRequest);
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.startsWith("version_code="))
							SettingsMng.instance().setInt(IntValue.ServerVer, Integer.parseInt(line.substring(13).trim()));
						if (line.startsWith("version_name="))
							SettingsMng.instance().setString(StringValue.ServerVerName, line.substring(13).trim());
					}
					reader.close();
					httpClient.getConnectionManager().shutdown();
					SettingsMng.instance().setLong(LongValue.TimeOfLastVerUpdate, new Date().getTime());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		request.start();
		try {
			request.join(15000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
