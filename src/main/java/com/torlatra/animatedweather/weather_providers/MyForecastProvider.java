/*
 * Fetches weather and city data from the CustomWeather XML service over HTTP POST, parses the
 * replies as DOM documents and fills the inherited _weather week with WeatherDay entries of four
 * WeatherCard slots. A weather load runs providerLoadWeather, then loadWeatherWeek, which makes
 * three requests in turn. Current conditions come first, then expanded_forecast gives one high/low
 * card pair per date, then detailed_forecast gives morning/afternoon/evening/night segments merged
 * in by updateWeatherDay. Last, the current conditions go into today's slot by the hour, and
 * updateWeather stamps and shifts the week. A city search runs providerLoadCityList, tryAddNewInfo
 * and getCityInfo, which slices attributes out of raw response text. Progress is reported on a 0
 * to 15 step scale.
 */
package com.torlatra.animatedweather.weather_providers;

import com.apsalar.sdk.Apsalar;
import com.torlatra.animatedweather.data.CityInfo;
import com.torlatra.animatedweather.data.ProviderCityList;
import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.data.WeatherDay;
import com.torlatra.animatedweather.data.WeatherProviderInfo;
import com.torlatra.animatedweather.data.WeatherWeek;
import com.torlatra.animatedweather.enums.CloudType;
import com.torlatra.animatedweather.enums.PrecipitationType;
import com.torlatra.animatedweather.enums.WeatherProviderType;
import com.torlatra.animatedweather.enums.WebStatus;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.FloatValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Provider for the MyForecast type; the week it builds lives in the inherited _weather, and lookup
 * results go into the inherited _cityList.
 */
public class MyForecastProvider extends WeatherProvider
{
	/**
	 * Used only by addHeader to pick one of its header sets for each request.
	 */
	private Random _rnd = new Random(); 
	
	/**
	 * Only the provider type is set on the info record here; every other field is left at its
	 * default.
	 */
	public MyForecastProvider()
	{
		_info = new WeatherProviderInfo();
		_info.setType(WeatherProviderType.MyForecast);
	}
	
	/**
	 * Maps a step on the 0..15 scale to a percentage, e.g. step 7 gives 7 / 15 * 100 = 46.67.
	 * loadWeatherWeek passes the forecast index for the first pass, the index plus 7 for the
	 * second, and 15 at the end.
	 */
	private void updateProgress(float stepNum)
	{
		updateProgressStatus(stepNum / 15.0f * 100.0f);
	}
	
	/**
	 * Set from the report's city_name attribute in loadWeatherWeek; providerLoadWeather copies it
	 * into settings when autolocation is on.
	 */
	private String _currentCityName = "";
	/**
	 * The given list is ignored; this provider builds its own list in providerLoadCityList.
	 */
	@Override
	public void setCityList(ProviderCityList newList) 
	{
	}
	
	/**
	 * nextInt(4) yields 0..3, so each header set has an equal chance. Cases 0 to 2 set User-Agent,
	 * Accept and Connection. The default case (value 3) sets Content-Type instead of Connection.
	 */
	private void addHeader(HttpPost postRequest)
	{
		switch (_rnd.nextInt(4))
		{
		case 0:
			postRequest.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; FDM;");
			postRequest.setHeader("Accept", "image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/msword, application/vnd.ms-excel, application/vnd.ms-powerpoint");
			postRequest.setHeader("Connection", "Keep-Alive");
			break;
		case 1:
			postRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.44 Safari/534.7");
			postRequest.setHeader("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
			postRequest.setHeader("Connection", "keep-alive");
			break;
		case 2:
			postRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; ru; rv:1.9.2.12) Gecko/20101026 AskTbCPUID/3.9.1.14019 Firefox/3.6.12");
			postRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			postRequest.setHeader("Connection", "keep-alive");
			break;
		default:
			postRequest.setHeader("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.6) Gecko/20061201 Firefox/2.0.0.6 (Ubuntu-feisty)");
			postRequest.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
			postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			break;
		}
	}

	/**
	 * Looks up one city name and returns null when the reply holds an error marker or has no
	 * city_name attribute. Only the first two reply lines are read, and the second must carry the
	 * attributes parsed below.
	 */
	private CityInfo getCityInfo(String cityNameForCheck) throws ClientProtocolException, IOException
	{
		// Decoding before encoding keeps an already encoded name from being encoded twice, e.g.
		// "New%20York" decodes to "New York" and then encodes to "New+York".
		cityNameForCheck = URLEncoder.encode(URLDecoder.decode(cityNameForCheck));
		CityInfo cityInf = null;
		String url_link = "http://xml.customweather.com/xml?client=YOUR_CLIENT_ID&client_password=YOUR_CLIENT_PASSWORD&product=detailed_forecast&name=";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The same three redirect settings are used for every client in this class: relative
		// redirects allowed, at most 20 redirects, circular redirects allowed.
		httpClient.getParams().setParameter("http.protocol.reject-relative-redirect", false);
		httpClient.getParams().setParameter("http.protocol.max-redirects", 20);
		httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
		HttpPost postRequest = new HttpPost(url_link + cityNameForCheck);
		addHeader(postRequest);
		// Records a named analytics event through the Apsalar SDK before each request.
		Apsalar.event("MyForecast.getCityInfo");
		String line;
		try
		{
			HttpResponse response = httpClient.execute(postRequest);
			BufferedReader reader = new BufferedReader(
			    new InputStreamReader(response.getEntity().getContent()));
			if (reader.readLine().contains("Exception"))
			{
				reader.close();
				return null;
			}
			line = reader.readLine();
			reader.close();
		}
		finally
		{
			// Runs on every exit from the try block, including the early null return, so the
			// client's connections are released each time.
			httpClient.getConnectionManager().shutdown();
		}
		if (line.contains("Exception"))
		{
			return null;
		}
		// The offset 11 skips the ten characters of city_name= plus the opening quote. When the
		// attribute is missing, indexOf gives -1, so pos is 10, which the next line turns into a
		// null result.
		int pos = line.indexOf("city_name=") + 11;
		if (pos == 10) return null;
		// Takes the text up to the closing quote, e.g. city_name="Paris" yields Paris.
		String city = line.substring(pos, line.indexOf("\"",pos));
		
		cityInf = new CityInfo();
		cityInf.CityName = city;
		// The offset 14 skips the thirteen characters of country_name= plus the opening quote.
		pos = line.indexOf("country_name=") + 14;
		String advInfo = line.substring(pos, line.indexOf("\"",pos));
		cityInf.AdvancedInfo = advInfo;
		// The ID joins city and country with a comma and space, e.g. "Paris, France".
		cityInf.CityID = city + ", " + advInfo;
		// getLinkToCity ignores its argument, so every result gets the same link.
		cityInf.Link = getLinkToCity("");
		return cityInf;
	}
	
	/**
	 * Names already looked up during the current search; providerLoadCityList replaces it with a
	 * fresh list at the start of each search.
	 */
	private List<String> _checkedList = null;
	/**
	 * The name is recorded before the lookup, so within one search a name is requested at most
	 * once, even if that lookup throws. A result is added only when it is non-null and the list
	 * does not already contain it.
	 */
	private void tryAddNewInfo(String cityLine) throws Exception
	{
		if (_checkedList.contains(cityLine))
		{
			return;
		}
		_checkedList.add(cityLine);
		try
		{
			CityInfo cityInf = getCityInfo(cityLine);
			if (cityInf != null && !_cityList.contains(cityInf))
			{
				_cityList.add(cityInf);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// a failed lookup is a search error, not an empty result
			throw e;
		}
	}
	
	/**
	 * Resets both lists and looks up only the inherited _cityName, so a search yields at most one
	 * city. If the lookup throws, the exception propagates and UPDATED_CITY is not reported.
	 */
	@Override
	protected void providerLoadCityList() throws Exception 
	{
		// Nothing else in this class changes this value, so getSearchStatus reports 0 after a
		// search starts.
		searchStatus = 0;
		
		_cityList = new ArrayList<CityInfo>();
		_checkedList = new ArrayList<String>();
		
		tryAddNewInfo(_cityName);
		
		changeCurentStatus(WebStatus.UPDATED_CITY);
	}
	
	double searchStatus = 0;
	@Override
	public double getSearchStatus() 
	{
		return searchStatus;
	}

	@Override
	public void stopLoadCityList() 
	{
	}
	
	/**
	 * Parses the concatenated reply text into a DOM document. Any parse or setup failure prints
	 * the trace and returns null rather than throwing.
	 */
	public static Document getDocument(String lines) throws IOException
	{
		Document doc = null;
		InputSource is = new InputSource(new StringReader(lines));
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the server response
			dbf.setExpandEntityReferences(false);
			// Parsers that reject these feature names throw here; the exception is swallowed and
			// parsing goes on with only entity expansion turned off.
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e)
			{
				//feature not supported by this parser
			}
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    doc = db.parse(is);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			doc = null;
		}
		return doc;
	}
	
	/**
	 * Builds the week in _weather from three requests that share one query string. Any failure
	 * sets UPDATED_WEATHER_ERROR, but days stored before the failure stay in _weather.
	 */
	private void loadWeatherWeek(String cityID)
	{
		DefaultHttpClient httpClient = null; 
		try
		{
			// The city name query is the default; autolocation replaces it with coordinates below.
			String id = "&name=" + URLEncoder.encode(cityID);
			if (SettingsMng.instance().getBool(BoolValue.IsAutolocation))
			{
				// Without both coordinates, no request is made and the error status is set at
				// once.
				if (SettingsMng.instance().getFloat(FloatValue.Latitude)  == null ||
					SettingsMng.instance().getFloat(FloatValue.Longitude)  == null	)
				{
					changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
					return;
				}
				// Coordinates are sent with a dot as the decimal separator, e.g. 55.75 and 37.62
				// give &latitude=55.75&longitude=37.62.
				id = "&latitude=" + Float.toString(SettingsMng.instance().getFloat(FloatValue.Latitude)).replace(',', '.');
				id += "&longitude=" + Float.toString(SettingsMng.instance().getFloat(FloatValue.Longitude)).replace(',', '.');
			}
			// This may return null; the null is stored as the current condition too, and only a
			// non-null result is placed into today's slot later.
			WeatherCard currentData = getCurentConditions(id);
			_weather.setCurrentCondition(currentData);
			String url_link = "http://xml.customweather.com/xml?client=YOUR_CLIENT_ID&metric=true&client_password=YOUR_CLIENT_PASSWORD&product=expanded_forecast";
			
			httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.protocol.reject-relative-redirect", false);
			httpClient.getParams().setParameter("http.protocol.max-redirects", 20);
			httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
			HttpPost postRequest = new HttpPost(url_link + id);
			addHeader(postRequest);
			Apsalar.event("MyForecast.loadWeatherWeek");
			HttpResponse response = httpClient.execute(postRequest);
			BufferedReader reader = new BufferedReader(
			    new InputStreamReader(response.getEntity().getContent()));
			
			// Lines are joined without newlines, which is enough for the XML parser.
			String lines = "";
			String line;
			while ((line = reader.readLine()) != null)
			{
				lines += line;
			}
			Document doc = getDocument(lines);
			
			// A cw_error element marks a failed request. The return skips the final progress
			// update, while the finally block still shuts the client down.
			if (doc.getElementsByTagName("cw_error").getLength() > 0)
			{
				changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
				return;
			}
			_currentCityName = doc.getElementsByTagName("report").item(0).getAttributes().getNamedItem("city_name").getNodeValue();
			
			NodeList forecasts = doc.getElementsByTagName("forecast");
			WeatherDay day = null;
			int dayIndex = 0;
			// Each forecast element here covers one whole date; its index is also the progress
			// step, and dayIndex fills the week slots from 0.
			for (int index = 0; index < forecasts.getLength(); index++)
			{
				updateProgress(index);
				Node forecast = forecasts.item(index);
				WeatherCard dayCard = new WeatherCard();
				WeatherCard nightCard = new WeatherCard();
				String iso8601_str = forecast.getAttributes().getNamedItem("iso8601").getNodeValue();
				
				// Keeps the YYYY-MM-DD part of the timestamp. The Date constructor takes the year
				// minus 1900 and a zero-based month, giving local midnight of that date.
				iso8601_str = iso8601_str.substring(0, 10);
				int year = Integer.parseInt(iso8601_str.split("-")[0]);
				int mounth = Integer.parseInt(iso8601_str.split("-")[1]);
				int dayOfMounth = Integer.parseInt(iso8601_str.split("-")[2]);
				Date forecastDate = new Date(year - 1900, mounth - 1, dayOfMounth);
				
				day = new WeatherDay();
				day.morning = null;
				day.day = null;
				day.evening = null;
				day.night = null;
				day.date = forecastDate;
				
				// This product gives one high and one low per date: the high goes on the day card
				// and the low on the night card, while description, UV, pressure, wind and
				// humidity are shared.
				dayCard.isDay = true;
				nightCard.isDay = false;
				dayCard.description = forecast.getAttributes().getNamedItem("description").getNodeValue();
				nightCard.description = dayCard.description;
				nightCard.setTempercheC(Math.round(Float.parseFloat(forecast.getAttributes().getNamedItem("low_temp").getNodeValue())));
				dayCard.setTempercheC(Math.round(Float.parseFloat(forecast.getAttributes().getNamedItem("high_temp").getNodeValue())));
				int uv = Integer.parseInt(forecast.getAttributes().getNamedItem("uv_index").getNodeValue());
				dayCard.uvIndex = uv;
				nightCard.uvIndex = dayCard.uvIndex;
				dayCard.pressure = Math.round(Float.parseFloat(forecast.getAttributes().getNamedItem("baro_pressure").getNodeValue()));
				nightCard.pressure = dayCard.pressure;
				
				// Wind attributes are optional. A missing one throws, and the wind fields set
				// before the throw are kept, so speed can be set without direction.
				try
				{
					dayCard.windStrong = Math.round(Float.parseFloat(forecast.getAttributes().getNamedItem("wind_speed").getNodeValue()));
					nightCard.windStrong = dayCard.windStrong;
					dayCard.windDirection = forecast.getAttributes().getNamedItem("wind_short").getNodeValue();
					nightCard.windDirection = dayCard.windDirection;
					dayCard.windUnit = "km/h";
					nightCard.windUnit = dayCard.windUnit;
				} catch (Exception e)
				{
					//ignore
				}
				
				dayCard.humidity = Integer.parseInt(forecast.getAttributes().getNamedItem("humidity").getNodeValue());
				nightCard.humidity = dayCard.humidity;
				String icon = forecast.getAttributes().getNamedItem("icon").getNodeValue();
				calcIcon(dayCard, icon);
				calcIcon(nightCard, icon);
				
				// Morning and day hold the same card object, as do evening and night, so a later
				// change to one slot's card also shows in its pair.
				day.morning = dayCard;
				day.day = dayCard;
				day.evening = nightCard;
				day.night = nightCard;
				_weather.setDay(dayIndex, day);
				dayIndex++;
				day = null;
			}
			if (day != null)
			{
				_weather.setDay(dayIndex, day);
			}
			
			// The second request asks for segmented forecasts, which refine the days stored by the
			// first pass.
			url_link = "http://xml.customweather.com/xml?client=YOUR_CLIENT_ID&metric=true&client_password=YOUR_CLIENT_PASSWORD&product=detailed_forecast";
			
			// The first client is shut down before a new one is built for the second request.
			httpClient.getConnectionManager().shutdown();	
			httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.protocol.reject-relative-redirect", false);
			httpClient.getParams().setParameter("http.protocol.max-redirects", 20);
			httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
			postRequest = new HttpPost(url_link + id);
			addHeader(postRequest);
			Apsalar.event("MyForecast.loadWeatherWeek");
			response = httpClient.execute(postRequest);
			reader = new BufferedReader(
			    new InputStreamReader(response.getEntity().getContent()));
			
			lines = "";
			while ((line = reader.readLine()) != null)
			{
				lines += line;
			}
			doc = getDocument(lines);
			
			if (doc.getElementsByTagName("cw_error").getLength() > 0)
			{
				changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
				return;
			}
			
			forecasts = doc.getElementsByTagName("forecast");
			day = null;
			for (int index = 0; index < forecasts.getLength(); index++)
			{
				updateProgress(index+7);
				Node forecast = forecasts.item(index);
				// The segment letter picks the slot: M morning, A day, E evening, N night. A card
				// with any other letter is built but stored nowhere.
				String segment = forecast.getAttributes().getNamedItem("segment").getNodeValue();
				
				// A new day starts at the first forecast and after each N segment closes the
				// previous day.
				if (day == null)
				{
					String iso8601_str = forecast.getAttributes().getNamedItem("iso8601").getNodeValue();
					
					iso8601_str = iso8601_str.substring(0, 10);
					int year = Integer.parseInt(iso8601_str.split("-")[0]);
					int mounth = Integer.parseInt(iso8601_str.split("-")[1]);
					int dayOfMounth = Integer.parseInt(iso8601_str.split("-")[2]);
					Date forecastDate = new Date(year - 1900, mounth - 1, dayOfMounth);
					
					day = new WeatherDay();
					day.morning = null;
					day.day = null;
					day.evening = null;
					day.night = null;
					// A group that opens with a night segment is dated one day earlier (86,400,000
					// ms), so that night joins the previous date.
					if (segment.compareToIgnoreCase("N") == 0)
					{
						day.date = new Date(forecastDate.getTime() - 86400000);
					}
					else
					{
						day.date = forecastDate;
					}
				}
				// Cards start as daytime; the evening and night branches below switch them to
				// night.
				WeatherCard card = new WeatherCard();
				card.isDay = true;
				card.description = forecast.getAttributes().getNamedItem("description").getNodeValue();
				card.setTempercheC(Math.round(Float.parseFloat(forecast.getAttributes().getNamedItem("temperature").getNodeValue())));
				try
				{
					card.windStrong = Math.round(Float.parseFloat(forecast.getAttributes().getNamedItem("wind_speed").getNodeValue()));
					card.windUnit = "km/h";
					card.windDirection = forecast.getAttributes().getNamedItem("wind_short").getNodeValue();
				} catch (Exception e)
				{
					//ignore
				}
				card.humidity = Integer.parseInt(forecast.getAttributes().getNamedItem("humidity").getNodeValue());
				calcIcon(card, forecast.getAttributes().getNamedItem("icon").getNodeValue());
				if (segment.compareToIgnoreCase("M") == 0)
				{
					day.morning = card;
				}
				if (segment.compareToIgnoreCase("A") == 0)
				{
					day.day = card;
				}
				if (segment.compareToIgnoreCase("E") == 0)
				{
					card.isDay = false;
					day.evening = card;
				}
				// A night segment completes the day, which is merged into the week right away.
				if (segment.compareToIgnoreCase("N") == 0)
				{
					card.isDay = false;
					day.night = card;
					updateWeatherDay(day);
					day = null;
				}
			}
			// A trailing group without a night segment is still merged.
			if (day != null)
			{
				updateWeatherDay(day);
				day = null;
			}
			
			// Hour bands for the current conditions: before 10 morning, 10 to 16 day, 17 to 20
			// evening, 21 and later night. For example, hour 18 replaces the evening card.
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if (currentData != null)
			{
				day = null;
				// Today is matched by day of month only; if nothing matches, the loop leaves day
				// at the last entry, which the check below rejects.
				int dayOfMounth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				for (int index = 0; index < _weather.list.size(); index++)
				{
					day = _weather.getDay(index);
					if (day.date.getDate() == dayOfMounth)
					{
						break;
					}
				}
				// only the stored day for today takes the current conditions
				if (day != null && day.date.getDate() == dayOfMounth)
				{
					if (day.day != null)
					{
						// The current conditions carry no UV value, so it is taken from today's
						// day card when one exists.
						currentData.uvIndex = day.day.uvIndex;
					}
					if (hour < 10)
					{
						day.morning = currentData;
					}
					else if (hour < 17)
					{
						day.day = currentData;
					}
					else if (hour < 21)
					{
						day.evening = currentData;
					}
					else
					{
						day.night = currentData;
					}
				}
			}
			// The finally block shuts the client down again; both calls run on a normal finish.
			httpClient.getConnectionManager().shutdown();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
		}
		finally
		{
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}
		// Reached only after a normal finish or a caught exception; the early returns above skip
		// it.
		updateProgress(15);
	}
	
	/**
	 * The query string from loadWeatherWeek is appended as is. The result is null on a cw_error
	 * reply or on any exception.
	 */
	private WeatherCard getCurentConditions(String cityID)
	{
		DefaultHttpClient httpClient = null;
		try
		{
			String url_link = "http://xml.customweather.com/xml?client=YOUR_CLIENT_ID&metric=true&client_password=YOUR_CLIENT_PASSWORD&product=current_conditions";
			
			httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.protocol.reject-relative-redirect", false);
			httpClient.getParams().setParameter("http.protocol.max-redirects", 20);
			httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
			HttpPost postRequest = new HttpPost(url_link + cityID);
			addHeader(postRequest);
			Apsalar.event("MyForecast.getCurentConditions");
			HttpResponse response = httpClient.execute(postRequest);
			BufferedReader reader = new BufferedReader(
			    new InputStreamReader(response.getEntity().getContent()));
			
			String line;
			String lines = "";
			while ((line = reader.readLine()) != null)
			{
				lines += line;
			}

			// The client is shut down as soon as the body is read, before parsing; the finally
			// block repeats the shutdown.
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			
			Document doc = getDocument(lines);
			
			if (doc.getElementsByTagName("cw_error").getLength() > 0)
			{
				return null;
			}
			
			WeatherCard currentData = new WeatherCard();
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// The card counts as daytime before 17:00, e.g. hour 16 gives true and hour 17 gives
			// false.
			currentData.isDay = hour < 17;
		
			// Only the first observation element is used.
			Node current_forecast = doc.getElementsByTagName("observation").item(0);
			String description = current_forecast.getAttributes().getNamedItem("description").getNodeValue();
			currentData.description = description;
			currentData.setTempercheC(Math.round(Float.parseFloat(current_forecast.getAttributes().getNamedItem("temperature").getNodeValue())));
			// Humidity is parsed as a float and rounded, e.g. "63.6" becomes 64.
			currentData.humidity = Math.round(Float.parseFloat(current_forecast.getAttributes().getNamedItem("humidity").getNodeValue()));
			currentData.pressure = Math.round(Float.parseFloat(current_forecast.getAttributes().getNamedItem("baro_pressure").getNodeValue()));
			
			try
			{
				currentData.windStrong = Math.round(Float.parseFloat(current_forecast.getAttributes().getNamedItem("wind_speed").getNodeValue()));
				currentData.windDirection = current_forecast.getAttributes().getNamedItem("wind_short").getNodeValue();
				currentData.windUnit = "km/h";
			} catch (Exception e)
			{
				//ignore
			}
			
			
			String icon = current_forecast.getAttributes().getNamedItem("icon").getNodeValue();
			if (icon != null)
			{
				calcIcon(currentData, icon);
			}
			return currentData;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Merges one segmented day into the week. If the first stored day is later than the new day,
	 * the list shifts right by one, the last day drops off and the new day goes first, with gaps
	 * filled from the locally stored week. Otherwise the day with exactly the same timestamp is
	 * updated. A new day matching neither case is dropped.
	 */
	private void updateWeatherDay(WeatherDay newDay)
	{
		int size = _weather.list.size();
		for (int index = 0; index < size; index++)
		{
			WeatherDay day = _weather.getDay(index);
			if (index == 0 && day.date.after(newDay.date))
			{
				// shift all days forward and put the new day first
				for (int shiftIndex = size - 1; shiftIndex > 0; shiftIndex--)
				{
					_weather.setDay(shiftIndex, _weather.getDay(shiftIndex - 1));
				}
				_weather.setDay(0, newDay);
				LocalDataMng.loadWeather();
				WeatherWeek oldWeather = LocalDataMng.getWeather();
				if (oldWeather != null)
				{
					for (int oldIndex = 0; oldIndex < oldWeather.list.size(); oldIndex++)
					{
						WeatherDay oldDay = oldWeather.getDay(oldIndex);
						// The stored week is matched by day of month only; the first match is
						// used.
						if (oldDay.date.getDate() == newDay.date.getDate())
						{
							// Cards present in the new day keep their values but take UV and
							// pressure from the stored card; empty slots take the stored card as
							// it is.
							if (newDay.morning != null)
							{
								newDay.morning.uvIndex = oldDay.morning.uvIndex;
								newDay.morning.pressure = oldDay.morning.pressure;
							}
							else
							{
								newDay.morning = oldDay.morning;
							}
							if (newDay.day != null)
							{
								newDay.day.uvIndex = oldDay.day.uvIndex;
								newDay.day.pressure = oldDay.day.pressure;
							}
							else
							{
								newDay.day = oldDay.day;
							}
							if (newDay.evening != null)
							{
								newDay.evening.uvIndex = oldDay.evening.uvIndex;
								newDay.evening.pressure = oldDay.evening.pressure;
							}
							else
							{
								newDay.evening = oldDay.evening;
							}
							if (newDay.night != null)
							{
								newDay.night.uvIndex = oldDay.night.uvIndex;
								newDay.night.pressure = oldDay.night.pressure;
							}
							else
							{
								newDay.night = oldDay.night;
							}
							break;
						}
					}
				}
			}
			else if (day.date.getTime() == newDay.date.getTime())
			{
				// Segmented forecasts carry no UV or pressure, so each new card takes both from
				// the card it replaces before replacing it.
				if (newDay.morning != null)
				{
					newDay.morning.uvIndex = day.morning.uvIndex;
					newDay.morning.pressure = day.morning.pressure;
					day.morning = newDay.morning;
				}
				if (newDay.day != null)
				{
					newDay.day.uvIndex = day.day.uvIndex;
					newDay.day.pressure = day.day.pressure;
					day.day = newDay.day;
				}
				if (newDay.evening != null)
				{
					newDay.evening.uvIndex = day.evening.uvIndex;
					newDay.evening.pressure = day.evening.pressure;
					day.evening = newDay.evening;
				}
				if (newDay.night != null)
				{
					newDay.night.uvIndex = day.night.uvIndex;
					newDay.night.pressure = day.night.pressure;
					day.night = newDay.night;
				}
				return;
			}
		}
	}
	
	/**
	 * Sets cloud, precipitation, fog and lightning flags from a numeric icon code. A non-numeric
	 * code returns at once, and codes not listed, such as 1 or 13, leave the card unchanged. For
	 * example, "23" gives strong clouds, rain_high and lightning, and "9" gives fog with medium
	 * clouds.
	 */
	private void calcIcon(WeatherCard dayCard, String icon)
	{
		Integer code = 0;
		try
		{
			code = Integer.parseInt(icon);
		}
		catch (Exception e)
		{
			return;
		}
		
		switch (code)
		{
		case 12:
			dayCard.cloudType = CloudType.medium;
			break;
		case 4:
		case 3: 
		case 15:
			dayCard.cloudType = CloudType.medium;
			break;
		case 9:
		case 8: 
		case 10:
			dayCard.isFog = true;
			dayCard.cloudType = CloudType.medium;
			break;
		case 11:
			dayCard.cloudType = CloudType.medium;
			break;
		case 2:
		case 14:
			dayCard.cloudType = CloudType.light;
			break;
		case 18:
			dayCard.cloudType = CloudType.light;
			dayCard.precipitationType = PrecipitationType.rain_low;
			break;
		case 19:
			dayCard.cloudType = CloudType.medium;
			dayCard.precipitationType = PrecipitationType.rain_medium;
			break;
		case 27:
			dayCard.cloudType = CloudType.light;
			dayCard.precipitationType = PrecipitationType.snow_and_rain;
			break;
		case 28:
			dayCard.cloudType = CloudType.medium;
			dayCard.precipitationType = PrecipitationType.snow_and_rain;
			break;
		case 29:
			dayCard.cloudType = CloudType.light;
			dayCard.precipitationType = PrecipitationType.snow_low;
			break;
		case 32:
		case 33:
		case 34:
			dayCard.cloudType = CloudType.strong;
			dayCard.precipitationType = PrecipitationType.rain_high;
			break;
		case 20:
			dayCard.cloudType = CloudType.strong;
			dayCard.precipitationType = PrecipitationType.rain_high;
			break;
		case 23:
			dayCard.cloudType = CloudType.strong;
			dayCard.precipitationType = PrecipitationType.rain_high;
			dayCard.isLighting = true;
			break;
		case 22:
			dayCard.cloudType = CloudType.medium;
			dayCard.precipitationType = PrecipitationType.rain_medium;
			dayCard.isLighting = true;
			break;
		case 35:
		case 21:
			dayCard.cloudType = CloudType.medium;
			dayCard.precipitationType = PrecipitationType.rain_low;
			dayCard.isLighting = true;
			break;
		case 24:
			dayCard.cloudType = CloudType.medium;
			dayCard.precipitationType = PrecipitationType.rain_high;
			dayCard.isLighting = true;
			break;
		case 30:
			dayCard.cloudType = CloudType.medium;
			dayCard.precipitationType = PrecipitationType.snow_high;
			break;
		case 16:
		case 17:
			dayCard.cloudType = CloudType.medium;
			break;
		case 7:
		case 6:
		case 5:
			dayCard.cloudType = CloudType.medium;
			break;
		case 25:
		case 26:
			dayCard.cloudType = CloudType.strong;
			break;
		case 31:
			dayCard.cloudType = CloudType.strong;
			dayCard.precipitationType = PrecipitationType.snow_high;
			break;
		}
	}

	/**
	 * Nothing to stop: loading runs straight through in providerLoadWeather.
	 */
	@Override
	public void stopLoadWeatherData() 
	{
	}
	
	/**
	 * Loads the week for the saved city ID. The final status depends only on whether day 0 is
	 * present afterwards, not on statuses that loadWeatherWeek set along the way.
	 */
	@Override
	protected void providerLoadWeather() throws Exception 
	{
		updateProgress(0);
		String cityID = SettingsMng.instance().getString(StringValue.CityId);
		loadWeatherWeek(cityID);
		if (_weather == null || _weather.getDay(0) == null)
		{
			changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
			return;
		}
		updateWeather();
		if (SettingsMng.instance().getBool(BoolValue.IsAutolocation))
		{
			// With autolocation on, the city name reported by the service becomes the stored city
			// name.
			SettingsMng.instance().setString(StringValue.CityName, _currentCityName);
		}
		changeCurentStatus(WebStatus.UPDATED_WEATHER);
	}
	
	/**
	 * Stamps the week with provider ID 3 and the saved city ID.
	 */
	private void updateWeather()
	{
		_weather.setProviderId(3);
		_weather.cityId = SettingsMng.instance().getString(StringValue.CityId);
		
		// shift the days forward when the first day has no data
		if (_weather.getDay(1) != null)
		{
			if (_weather.getDay(0) == null || (_weather.getDay(0).morning == null && _weather.getDay(0).day == null && 
							_weather.getDay(0).evening == null && _weather.getDay(0).night == null))
			{
				_weather.setDay(0, _weather.getDay(1));
				_weather.setDay(1, _weather.getDay(2));
				_weather.setDay(2, _weather.getDay(3));
				_weather.setDay(3, _weather.getDay(4));
				_weather.setDay(4, new WeatherDay());
			}
		}
	}

	/**
	 * Returns the same link for any ID, including the empty string that getCityInfo passes.
	 */
	@Override
	protected String getLinkToCity(String id) 
	{
		return "www.MyForecast.com";
	}
}
