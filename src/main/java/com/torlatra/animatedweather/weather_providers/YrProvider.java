/*
 * Searches a weather site for places and downloads a place's forecast, turning both pages into the
 * app's data objects. The city search posts the query, scans the returned HTML line by line and
 * fills _cityList with CityInfo entries, dropping landmark-type results. The forecast flow reads
 * the forecast XML line by line: each time line opens a new WeatherCard, calcDay files it into the
 * current WeatherDay by period, and the following symbol, temperature, pressure and wind lines
 * fill that card. updateWeather then fills missing periods from the stored week and makes sure
 * slot 0 holds a day with data. Both requests share the cookie from addCookie and the headers from
 * addHeader.
 */
package com.torlatra.animatedweather.weather_providers;

import com.torlatra.animatedweather.Helper;
import com.torlatra.animatedweather.data.CityInfo;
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
import com.torlatra.animatedweather.settings.values.StringValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class YrProvider extends WeatherProvider {
	
	public YrProvider()
	{
	    _info = new WeatherProviderInfo();
	    _info.setType(WeatherProviderType.Yr);
	}
	
	/**
	 * Number of forecast days parsed so far; updateProgress reports it as a percent of five steps,
	 * so 3 becomes 3/5*100 = 60.
	 */
	private float updStatus = 0; 
	private void updateProgress(float value)
	{
		updStatus = value;
		updateProgressStatus(updStatus/5*100);
	}
	@Override
	public void stopLoadCityList() {}

	@Override
	public void stopLoadWeatherData() {}
	
	@Override
	protected void providerLoadCityList() throws Exception
	{
		String url_link = "http://www.yr.no/soek/soek.aspx?sted=";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			// Redirect settings let the client follow relative and circular redirects, up to 20
			// hops.
			httpClient.getParams().setParameter("http.protocol.reject-relative-redirect", false);
			httpClient.getParams().setParameter("http.protocol.max-redirects", 20);
			httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
			addCookie(httpClient);
			HttpPost postRequest = new HttpPost(url_link + _cityName);
			addHeader(postRequest);
			HttpResponse response = httpClient.execute(postRequest);
		
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line;
		
			_cityList = new ArrayList<CityInfo>();
		
			// Result rows are numbered from 1 in a cell like <td>1</td>; only the next expected
			// number is matched, so a gap in numbering stops further matches.
			int currentResultNumber = 1;
		
			Boolean isNeedToAdd = false;
			while ((line = reader.readLine()) != null)
			{	
				int pos =0;
				//конец списка
				if (line.indexOf("yr-footer") != -1)
				{	
					break;
				}
			
				//найден результат запроса
				if (line.indexOf("<td>" + String.valueOf(currentResultNumber) + "</td>") != -1)
				{
					currentResultNumber++;
					// The link to the place sits two lines below the number cell, so two lines are
					// skipped.
					line = reader.readLine();
					line = reader.readLine();
					pos = line.indexOf("href=");
				
					// A result titled "Other" ends the useful list.
					if (line.indexOf("title=\"Other\"") != -1)
					{
						break;
					}
				
					CityInfo city = new CityInfo();

					// href=" is six characters, so pos+6 is the first character of the value; the
					// id runs up to the closing quote, so href="/a/b/" gives "/a/b/".
					city.CityID = line.substring(line.indexOf("\"", pos) +1,line.indexOf("\"", pos +6));
					city.Link = getLinkToCity(city.CityID);
				
					pos = line.indexOf("title=");
					// Same extraction for title=", which is seven characters long.
					city.CityName = line.substring(line.indexOf("\"", pos) +1,line.indexOf("\"", pos +7));
					isNeedToAdd = false;	
					// Counts <td> cells after the link: the second holds the place type, the third
					// the region.
					int currentInStringIndex = 0; 
					while ((line = reader.readLine()) != null)
					{	
						//собираем инфу по городу
						if (line.indexOf("<td></td>") != -1)
						{	
							break;
						}			
					
						if (line.indexOf("<td>") != -1)
						{	
							currentInStringIndex ++;
						}
						if(currentInStringIndex == 2)
						{
							if (line.indexOf("<td>") != -1)
							{
							
								// Takes the text between <td> and </td>; a listed non-settlement
								// type breaks out with isNeedToAdd still false, so the place is
								// dropped.
								String type = line.substring(line.indexOf("<td>",0) +4, line.indexOf("</td>",0));
							
								if(type == null ||
										type == "" ||
										type.compareToIgnoreCase("Hotel") == 0 ||
										type.compareToIgnoreCase("Railroad station") == 0 ||
										type.compareToIgnoreCase("Mountains") == 0 ||
										type.compareToIgnoreCase("Mountain") == 0 ||
										type.compareToIgnoreCase("Nature reserve") == 0 ||
										type.compareToIgnoreCase("Lake") == 0 ||
										type.compareToIgnoreCase("Stream") == 0 ||
										type.compareToIgnoreCase("Beach") == 0 ||
										type.compareToIgnoreCase("Intermittent stream") == 0 ||
										type.compareToIgnoreCase("Hospital") == 0 ||
										type.compareToIgnoreCase("Point") == 0 ||
										type.compareToIgnoreCase("Spring") == 0 ||
										type.compareToIgnoreCase("School") == 0 ||
										type.compareToIgnoreCase("Church") == 0 ||
										type.compareToIgnoreCase("Mall") == 0 ||
										type.compareToIgnoreCase("Tower") == 0 ||
										type.compareToIgnoreCase("Building") == 0 || 
										type.compareToIgnoreCase("Coalfield") == 0)
								{
									break;
								}
								else
								{
									city.AdvancedInfo=type;
								}
							
							}
						}
						if(currentInStringIndex == 3)
						{
							pos = line.indexOf("title=");
							if (pos != -1)
							{
								// Region text is whatever lies between the first > and the next <
								// after title=.
								city.RegionName= line.substring(line.indexOf(">", pos) +1,line.indexOf("<", pos));
							}
						}
						// The flag image line carries the country in its alt value; only here is
						// isNeedToAdd set, so a row that never reaches a flag line is not added.
						if (line.indexOf("fil.nrk.no/contentfile/web/icons/flags/") != -1 )
						{
							pos = line.indexOf("alt=");
							city.CountryName= line.substring(line.indexOf("\"", pos) +1,line.indexOf("\"", pos +5));		
							isNeedToAdd = true;
							break;
						}		
					}
					if(!isNeedToAdd)
					{
						continue;
					}
					_cityList.add(city);
				}
			
			
			
				// The page menu or the end of the HTML also ends the scan.
				if (line.indexOf("class=\"menu-column\"") != -1 || line.indexOf("</html>") != -1)
				{	
					break;
				}

			}

			reader.close();
		}
		finally
		{
			// Releases the connection also when the search throws
			httpClient.getConnectionManager().shutdown();
		}
		// Reached only when the search finished without throwing.
		changeCurentStatus(WebStatus.UPDATED_CITY);
	}
	
	@Override
	protected String getLinkToCity(String id) {
		// A null or empty id gives an empty link.
		if (id != null && !id.equals("")) 
		{
			return "www.yr.no" + id;
		}
		return "";
	}
	
	@Override
	protected void providerLoadWeather() throws Exception
	{		
		updStatus =0;
		loadWeatherWeek(SettingsMng.instance().getString(StringValue.CityId));
		
		// Success requires at least slot 0 of the week to be filled.
		if (_weather != null && _weather.getDay(0) != null)
		{
			updateWeather();
			changeCurentStatus(WebStatus.UPDATED_WEATHER);
		}
		else
		{
			changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
		}
	}
	private void updateWeather()
	{
		// This provider's id. The merge below only reuses stored data carrying the same id.
		_weather.setProviderId(1);
		_weather.cityId = SettingsMng.instance().getString(StringValue.CityId);
		WeatherWeek curentData = LocalDataMng.getWeather();
		
		//проверка накладки текущей и новой недели
		if (curentData != null && curentData.getProviderId() == _weather.getProviderId() && curentData.cityId.compareToIgnoreCase(_weather.cityId)==0)
		{
			for(int i = 0; i < 5; i ++)
			{
				WeatherDay day = _weather.getDay(i);
				if(day != null)
				{
					if (day.morning == null ||
						day.day == null ||
						day.evening == null ||
						day.night == null)
					{
						// Builds one integer per calendar day: day of month plus month*32 plus
						// year*400; since day < 32 and month*32+31 < 400, distinct dates never
						// collide.
						int dayOfDate = day.date.getDate() +  day.date.getMonth() * 32 + day.date.getYear() * 400;  
						
						// The first stored day with the same key fills only the periods still
						// null; filled periods of the new forecast are never overwritten.
						for(int j = 0; j < 5; j ++)
						{
							WeatherDay dayOfCurrentWeather = curentData.getDay(j);
							if (dayOfCurrentWeather != null)
							{							
								int dayOfDateCurent = dayOfCurrentWeather.date.getDate() +  dayOfCurrentWeather.date.getMonth() * 32 + dayOfCurrentWeather.date.getYear() * 400;   
								
								if(dayOfDateCurent == dayOfDate)
								{
									if (day.morning == null)
									{
										day.morning = dayOfCurrentWeather.morning;
									}
									if (day.day == null)
									{
										day.day = dayOfCurrentWeather.day;
									}
									if (day.evening == null)
									{
										day.evening = dayOfCurrentWeather.evening;
									}
									if (day.night == null)
									{
										day.night = dayOfCurrentWeather.night;
									}
									break;
								}
							}
						}
						
						
					}
				}
			}
		}
		
		
		//в начале списка необходимо поставить текущий день
		if (_weather.getDay(1)!=null && (_weather.getDay(0) == null ||
				(_weather.getDay(0).morning == null &&
				_weather.getDay(0).day == null &&
				_weather.getDay(0).evening == null &&
				_weather.getDay(0).night == null)))
		{
			// Slot 0 has no periods but slot 1 exists, so every day moves one place left and slot
			// 4 gets a fresh WeatherDay.
			_weather.setDay(0, _weather.getDay(1));
			_weather.setDay(1, _weather.getDay(2));
			_weather.setDay(2, _weather.getDay(3));
			_weather.setDay(3, _weather.getDay(4));
			_weather.setDay(4, new WeatherDay());
		}
		
	}
	
	private Random rnd = new Random();
	
	private void addHeader(HttpPost postRequest)
	{
		
		// nextInt(4) yields 0 to 3; value 3 falls to default, which sets Content-Type instead of
		// Connection.
		switch(rnd.nextInt(4))
		{
		case 0:
			postRequest.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; FDM;");
			postRequest.setHeader("Accept", "image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/msword, application/vnd.ms-excel, application/vnd.ms-powerpoint");
			postRequest.setHeader("Connection", "Keep-Alive");
			
			break;
		case 1:
			postRequest.setHeader("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.44 Safari/534.7");
			postRequest.setHeader("Accept", "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
			postRequest.setHeader("Connection", "keep-alive");
			
			break;
		case 2:
			postRequest.setHeader("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 6.1; ru; rv:1.9.2.12) Gecko/20101026 AskTbCPUID/3.9.1.14019 Firefox/3.6.12");
			postRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			postRequest.setHeader("Connection", "keep-alive");			
			break;
		default:
			postRequest.setHeader("User-Agent","Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.1.6) Gecko/20061201 Firefox/2.0.0.6 (Ubuntu-feisty)");
			postRequest.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
			postRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
			
			break;
		}
		
	}
	
	private void loadWeatherWeek(String cityID)
	{
	    HttpPost postRequest;
		DefaultHttpClient httpClient = null;
		    
		
			try
			{	        
		    
			updStatus =0;
		    String url_link = "http://www.yr.no" + URLEncoder.encode(cityID) + "forecast.xml";
		    url_link = url_link.replaceAll("%2F", "/");
		    
		    httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.protocol.reject-relative-redirect", false);
		    httpClient.getParams().setParameter("http.protocol.max-redirects", 20);
		    httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
		    addCookie(httpClient);
		    postRequest= new HttpPost(url_link);
		    addHeader(postRequest);
		    
			HttpResponse response = httpClient.execute( postRequest);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
			String line;		
			// Placeholder card that absorbs any field lines seen before the first time line.
			WeatherCard card = new WeatherCard();
			WeatherDay day = new WeatherDay();
			day.SetAllToNull();
			// The first day is dated now, so calcDay accepts only cards for today's day of month
			// into it.
			day.date = new Date();
			int parsedDay =0;
			
			while ((line = reader.readLine()) != null)
			{
				// Any sun line updates the day currently being built.
				calcSun(line, day);
				
				WeatherCard newCard = calcCard(line);
				if (newCard != null)
				{
					card = newCard;
					
					// A false result means the card belongs to another date: the finished day is
					// stored at parsedDay and a new day is started from this card, calcDay taking
					// the card's date when the new day has none.
					if (!calcDay(day, card))
					{
						
						_weather.setDay(parsedDay, day);

						// Days are stored at indexes 0 through 5; storing index 5 pushes the
						// counter to 6 and ends the read.
						if (++parsedDay > 5)
							break;
						
						updateProgress(updStatus +1);
						
						day = new WeatherDay();
						day.SetAllToNull();
						calcDay(day, card);
					}
				}
				// Field parsers run on every line against the current card; because the card
				// object is already placed in its day, later values land in the day too.
				calcIcon(line, card);
				calcTemperche(line, card);
				calcPressure(line, card);
				calcWinds(line, card);
				
			}
			reader.close();
			httpClient.getConnectionManager().shutdown();
			
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	// Errors are printed and reported as a weather error instead of being rethrown.
	    	changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
	    }
	    finally
	    {
	    	if (httpClient != null)
	    		httpClient.getConnectionManager().shutdown();
	    }
			
	}
	/**
	 * Returns true when the card's day of month matches the day's; only the day of month is
	 * compared, not month or year. Period 0 is night, 1 morning, 2 day, 3 evening; 1 and 2 mark
	 * the card as daytime. Another period number still returns true and sets parent but places the
	 * card in no slot.
	 */
	private Boolean calcDay(WeatherDay day, WeatherCard card)
	{
		Boolean result = false;
		
		if (day.date == null)
		{
			day.date = card.dateOfCard;
		}
		
		if (day.date.getDate() == card.dateOfCard.getDate())
		{
			result = true;
			switch (card.dayPeriod)
			{
			case 0:
				card.isDay = false;
				day.night = card;
				break;
			case 1:
				card.isDay = true;
				day.morning = card;
				break;
			case 2:
				card.isDay = true;	
				day.day = card;
				break;
			case 3:
				card.isDay = false;	
				day.evening = card;
				break;
			}
			card.parent = day;
		}
		
		return result;
	}
	

	private WeatherCard calcCard(String line)
	{
		WeatherCard card = null;
		
		int pos = line.indexOf("time from=");
		if (pos != -1)
		{
			pos = line.indexOf("period=");
			// period=" spans eight characters, so the single digit at pos+8 is read; periods above
			// 9 would not parse.
			int period = Integer.valueOf(line.substring(pos+8, pos+9));
			String strDat;
			if (period == 0)
			{
				pos = line.indexOf("to=");
				// Night cards take their date from the to= value; to=" is four characters, then
				// ten characters of year-month-day.
				strDat = line.substring(pos+4, pos+14);
			}
			else
			{
				pos = line.indexOf("from=");
				// Other periods use the from= value; from=" is six characters.
				strDat = line.substring(pos+6, pos+16);
			}
			
			int year = Integer.parseInt(strDat.split("-")[0]);
			int mounth = Integer.parseInt(strDat.split("-")[1]);
			int dayOfMounth = Integer.parseInt(strDat.split("-")[2]);
			
			Date dat = new Date(year-1900, mounth-1, dayOfMounth);
			
			if (period == 0)
			{
				// A night card is moved back one day (86,400,000 ms), so a night ending on day N
				// belongs to day N-1.
				dat = new Date(dat.getTime() - 1000*60*60*24);
			}
			Date curentDate = new Date();
			// Same day key as in updateWeather, used to drop cards dated before today.
			int curentDay = curentDate.getYear()*400 + curentDate.getMonth()*32 + curentDate.getDate();
			
			// cards dated before today are skipped
			int  dayVal = dat.getYear()*400 + dat.getMonth()*32 + dat.getDate();
			if (dayVal < curentDay)
			{
				card = null;
			}
			else
			{	
				card = new WeatherCard();			
				card.dayPeriod = period;
				card.dateOfCard = dat;
			}
		}
		
		return card;
	}
	private Boolean calcIcon(String line, WeatherCard card)
	{
		Boolean result = false;
		
		int pos = line.indexOf("<symbol number=");
		if (pos != -1)
		{			
			// Reads the three characters after <symbol number=" (sixteen characters) and maps the
			// code to clouds, precipitation and lightning; code 1 and unlisted codes leave the
			// card unchanged.
			int imgNumber = Helper.getNumber(line.substring(pos+16, pos+19));

			switch (imgNumber)
			{
			case 1:
				break;
			case 2:
				card.cloudType = CloudType.light;
				break;
			case 3:
			case 17:
				card.cloudType = CloudType.medium;
				break;
			case 4:
				card.cloudType = CloudType.strong;
				break;
			case 5:
			case 18:
				card.cloudType = CloudType.strong;
				card.precipitationType = PrecipitationType.rain_medium;
				break;
			case 6:
				card.cloudType = CloudType.strong;
				card.precipitationType = PrecipitationType.rain_medium;
				card.isLighting = true;
				break;
			case 7:
				card.cloudType = CloudType.light;
				card.precipitationType = PrecipitationType.snow_and_rain;
				break;
			case 8:
			case 19:
				card.cloudType = CloudType.light;
				card.precipitationType = PrecipitationType.snow_low;
				break;
			case 9:
				card.cloudType = CloudType.medium;
				card.precipitationType = PrecipitationType.rain_medium;
				break;
			case 10:
				card.cloudType = CloudType.strong;
				card.precipitationType = PrecipitationType.rain_high;
				card.isLighting = true;
				break;
			case 11:
				card.cloudType = CloudType.strong;
				card.precipitationType = PrecipitationType.rain_high;
				card.isLighting = true;
				break;
			case 12:
				card.cloudType = CloudType.medium;
				card.precipitationType = PrecipitationType.snow_and_rain;
				break;
			case 13:
				card.cloudType = CloudType.medium;
				card.precipitationType = PrecipitationType.snow_high;
				break;
			case 14:
				card.cloudType = CloudType.medium;
				card.precipitationType = PrecipitationType.snow_high;
				card.isLighting = true;
				break;
			case 15:
				card.cloudType = CloudType.medium;
				break;			
			}
			
			pos = line.indexOf("name=");
			// The description runs from after name=" to the next quote.
			card.description = line.substring(pos +6, line.indexOf("\"", pos +6));
			result = true;
		}
		
		
		return result;
	}
	private Boolean calcTemperche(String line, WeatherCard card)
	{
		Boolean result = false;
		
		int pos = line.indexOf("<temperature");
		if (pos != -1)
		{
			result = true;
			pos = line.indexOf("value=");
			int t = Helper.getNumber(line.substring(pos+7,  line.indexOf("\"", pos+7)));
			
			// Celsius values are converted and stored as Fahrenheit: 20 gives 20*9/5+32 = 68, and
			// -3 gives 26.6, rounded to 27.
			if (line.indexOf("celcius") != -1 || line.indexOf("celsius") != -1)
			{
				card.setTempercheF(Math.round(((float)t) * 9 / 5 + 32));
			}
			else
			{
				card.setTempercheF(t);
			}
		}
		
		return result;
	}
	private Boolean calcPressure(String line, WeatherCard card)
	{
		Boolean result = false;
		
		if (line.indexOf("<pressure") != -1)
		{
			result = true;
			int pos = line.indexOf("value=");
			// value=" is seven characters; the number runs to the next quote.
			String value = line.substring(pos+7,  line.indexOf("\"", pos+7));
			Integer pressure = Helper.getNumber(value);
			
			card.pressure = pressure;
		}
		return result;
	}	
	private Boolean calcWinds(String line, WeatherCard card)
	{
		Boolean result = false;

		// Direction is checked first so its line is never read as speed; code=" is six characters.
		int pos = line.indexOf("windDirection");
		if (pos != -1)
		{
			pos = line.indexOf("code=");
			String value = line.substring(pos+6,  line.indexOf("\"", pos+6));
			
			card.windDirection = value;
			result = true;
		}
		else if (line.indexOf("windSpeed") != -1)
		{
			// Speed is taken from the mps=" value, five characters in, and always labelled in mps.
			pos = line.indexOf("mps=");
			String value = line.substring(pos+5,  line.indexOf("\"", pos+5));			

			
			card.windStrong = Helper.getNumber(value);
			card.windUnit = "mps";
			result = true;
		}
		
		return result;
	}


	
	private Boolean calcSun(String line, WeatherDay day)
	{
		Boolean result = false;
		int pos = line.indexOf("<sun");
		if (pos != -1)
		{
			// After rise=" (six characters) the next eleven hold the date part, so +17 to +25
			// keeps the eight-character time; set=" is five characters, hence +16 to +24.
			String value = line.substring( line.indexOf("rise=", pos) + 17,  line.indexOf("rise=", pos) + 25);
			day.sunrise = value;
			value = line.substring( line.indexOf("set=", pos) + 16,  line.indexOf("set=", pos) + 24);
			day.sunset = value;
			
			result = true;
		}
		return result;
	}	
	
	private void addCookie(DefaultHttpClient httpClient)
	{
		// Fixed cookie sent to every request on the site's domain and root path, expiring
		// 24*60*60*1000 ms, one day, after creation.
		BasicClientCookie paramCookie = new BasicClientCookie("brp", "spr=eng&sti0=&sti1=&sti2=");
		paramCookie.setDomain("www.yr.no");
		paramCookie.setPath("/");
		paramCookie.setExpiryDate(new Date(new Date().getTime() + 24*60*60*1000));
	    httpClient.getCookieStore().addCookie(paramCookie);
		
	}
}
