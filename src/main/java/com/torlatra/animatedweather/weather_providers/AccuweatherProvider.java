/*
 * Scrapes a weather site's mobile HTML pages to build a city search list and a forecast of four or
 * five days. providerLoadWeather starts one ThreadDayParsing per day. Each of these runs
 * loadDayData, which starts two ThreadDayPartParsing threads for the 9 h and 21 h hourly pages
 * while it reads that day's details page itself, then merges the three results into one
 * WeatherDay. Every page is read line by line, and the small calc helpers copy values found after
 * fixed HTML markers into a WeatherCard or WeatherDay. The threads share updStatus through the
 * synchronized updateProgress, and the day threads are kept in fields so stopLoadWeatherData can
 * interrupt them. The first day's page dates the whole forecast, and the days are then stored in
 * _weather before a status is reported.
 */
package com.torlatra.animatedweather.weather_providers;

import android.net.Uri;

import com.torlatra.animatedweather.Helper;
import com.torlatra.animatedweather.data.CityInfo;
import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.data.WeatherDay;
import com.torlatra.animatedweather.data.WeatherProviderInfo;
import com.torlatra.animatedweather.enums.CloudType;
import com.torlatra.animatedweather.enums.PrecipitationType;
import com.torlatra.animatedweather.enums.WeatherProviderType;
import com.torlatra.animatedweather.enums.WebStatus;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.StringValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpParams;

public class AccuweatherProvider extends WeatherProvider {
    
	/**
	 * Language codes the site accepts; filled lazily by getCurentLang and shared by every
	 * instance.
	 */
	static ArrayList<String> langList = null;
	/**
	 * Count of successful page loads in the current weather load; reset at its start and changed
	 * only through updateProgress.
	 */
	private float updStatus = 0;
	

	/**
	 * One thread per forecast day. They are held in fields only so stopLoadWeatherData can reach
	 * them, and are set back to null once their results are stored.
	 */
	ThreadDayParsing day0 = null;
	ThreadDayParsing day1 = null;
	ThreadDayParsing day2 = null;
	ThreadDayParsing day3 = null;
	ThreadDayParsing day4 = null;
	ThreadDayPartParsing dataMorning = null;
	ThreadDayPartParsing dataEvening = null;
	
	/**
	 * Chooses the header variants in addHeader for each request.
	 */
	Random rnd = new Random();

	/**
	 * Marks the info with the provider type, so code that sees only the base type can tell which
	 * provider made the data.
	 */
	public AccuweatherProvider(){
		_info = new WeatherProviderInfo();
		_info.setType(WeatherProviderType.Accuweather);
	}

	/**
	 * Progress is counted in successful page loads out of 12, which is 4 days times 3 pages
	 * (details, 9 h, 21 h). For example, 6 loads give (6/12)*100 = 50%. The day threads add to
	 * the count at once, so each step adds under the lock.
	 */
	private synchronized void updateProgress(float val){
		updStatus += val;
		// Negative steps are allowed. With a fifth day there are 15 pages, and the -3 applied in
		// providerLoadWeather makes 15 - 3 = 12, which still ends at 100%.
		updateProgressStatus((updStatus/12)*100);
	}


    @Override
    protected void providerLoadCityList() throws Exception{
    	String url_link = "http://www.accuweather.com/m/MultipleLocations.aspx?loc=";

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try{
	        // Relative and circular redirects are accepted, up to 20 hops; both weather loaders
	        // set up their clients the same way.
	        HttpParams params = httpClient.getParams();
	        params.setParameter("http.protocol.reject-relative-redirect", false);
	        params.setParameter("http.protocol.max-redirects", 20);
	        params.setParameter("http.protocol.allow-circular-redirects", true);

	        // The same short-lived preferences cookie goes on every request this class makes,
	        // because each request uses a new client.
	        addCookie(httpClient);

	        HttpPost postRequest = new HttpPost(url_link + _cityName);
	        addHeader(postRequest);
        
	        HttpResponse response = httpClient.execute(postRequest);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

	        String line = "";

	        // A new list replaces the previous result before reading, so a search that throws part
	        // way leaves a partial or empty list.
	        _cityList = new ArrayList<CityInfo>();

	        do{
				line = reader.readLine();
				if(line == null)
					break;

	        	// Each line holding "cityid=" is one hit. For a line such as cityid=123">Paris,
	        	// FR</a>, the text between ">" and the next "<" is "Paris, FR". That gives
	        	// CityName "Paris" and AdvancedInfo " FR" with its leading space, while CityID is
	        	// the text from "=" to the quote, "123".
	        	int pos = line.indexOf("cityid=");
	        	if (pos != -1){
	        		String location = line.substring(line.indexOf(">", pos) + 1, line.indexOf("<", pos+1));
	        		CityInfo city = new CityInfo();
	        		city.CityName = location.substring(0, location.indexOf(","));
	        		city.AdvancedInfo = location.substring(location.indexOf(",") + 1);
	          		city.CityID =line.substring(line.indexOf("=", pos) + 1, line.indexOf("\"", pos+1));
	          		city.Link = getLinkToCity(city.CityID);
	         		_cityList.add(city);
	        	}
			}while(line.indexOf("</html>") == -1);



			reader.close();
		}finally{
			// Releases the connection also when the search throws
			httpClient.getConnectionManager().shutdown();
		}

		// Reached only when the search did not throw, so an error never reports the list as
		// updated.
		changeCurentStatus(WebStatus.UPDATED_CITY);
    }

    @Override
    protected void providerLoadWeather() throws Exception{
		// Starts the progress count from zero, so a repeated load does not carry over the earlier
		// count.
		updStatus = 0;
		
		// Days 0 to 3 load in parallel. Day 4 is only created later, if the first page turns out
		// to start tomorrow.
		day0 = new ThreadDayParsing(0);
    	day1 = new ThreadDayParsing(1);
    	day2 = new ThreadDayParsing(2);
		day3 = new ThreadDayParsing(3);
    	day4 = null;

		day0.start();
		day1.start();
		day2.start();
		day3.start();

		// Day 0 is joined first because its date decides whether a fifth day is needed and is the
		// base for every other day's date.
		day0.join();
		// If day 0 failed, today is used as the base date.
		Date startDate = new Date();
		if (day0.getData() != null)
		{
			startDate = day0.getData().date;
			// The first page already shows tomorrow, so a fifth day is loaded
			if(new Date().getDate() != startDate.getDate()){
				// The fifth day's three pages would otherwise push progress past 100%. See
				// updateProgress.
				updateProgress(-3);
				day4 = new ThreadDayParsing(4);
				day4.start();
				// Joined at once, so the fifth day's loads overlap only with days 1 to 3, which
				// may still be running.
				day4.join();
				
				if(day4.getData() != null)
					day4.getData().date = new Date(startDate.getTime() + 4*24*60*60*1000);
			}
		}

		day1.join();
		day2.join();
		day3.join();
		// Later days are dated from startDate in whole 24 h steps, not from their own pages. For a
		// start on the 10th, days 1 to 3 become the 11th, 12th and 13th at the same time of day.
		if(day1.getData() != null)
			day1.getData().date = new Date(startDate.getTime() + 24*60*60*1000);
		if(day2.getData() != null)
			day2.getData().date = new Date(startDate.getTime() + 2*24*60*60*1000);
		if(day3.getData() != null)
			day3.getData().date = new Date(startDate.getTime() + 3*24*60*60*1000);

		// Days that failed are stored as null.
		_weather.setDay(0, day0.getData());
		_weather.setDay(1, day1.getData());
		_weather.setDay(2, day2.getData());
		_weather.setDay(3, day3.getData());
		if(day4 != null)
			_weather.setDay(4, day4.getData());

		// Clearing the fields makes a later stopLoadWeatherData call do nothing for these threads,
		// since stopThread skips null.
		day0 = null;
		day1 = null;
    	day2 = null;
		day3 = null;
    	day4 = null;


		// Success depends only on day 0 having a morning or day card. Missing later days still
		// count as an update.
		if(_weather != null && _weather.getDay(0) != null
				&& (_weather.getDay(0).morning != null || _weather.getDay(0).day != null)){

			_weather.setProviderId(0);
			// Stamps the data with the same city setting the threads read when they started.
			_weather.cityId = SettingsMng.instance().getString(StringValue.CityId);
			changeCurentStatus(WebStatus.UPDATED_WEATHER);
		}else{
			changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
		}
    }

    @Override
    public void stopLoadCityList(){
    }

    /**
     * Interrupting makes a pending sleep or join throw InterruptedException. The loaders catch it
     * and stop retrying. A null thread is skipped.
     */
    private void stopThread(Thread t){
    	if(t != null)
			try {
				t.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
    }

    @Override
    public void stopLoadWeatherData(){
    	stopThread(day0);
    	stopThread(day1);
    	stopThread(day2);
    	stopThread(day3);
    	stopThread(day4);
		stopThread(dataEvening);
		stopThread(dataMorning);
    }

    private static synchronized String getCurentLang(){
    	// Built once per process and shared by all instances and their threads, hence the lock.
    	if(langList == null){

			langList = new ArrayList<String>();
			langList.add("zh-cn");
			langList.add("zh-tw");
			langList.add("zh-hk");
			langList.add("cs");
			langList.add("nl");
			langList.add("da");
			langList.add("fi");
			langList.add("fr");
			langList.add("fr-ca");
			langList.add("de");
			langList.add("hi");
			langList.add("hu");
			langList.add("it");
			langList.add("no");
			langList.add("pl");
			langList.add("pt-br");
			langList.add("pt");
			langList.add("ro");
			langList.add("ru");
			langList.add("sk");
			langList.add("es-ar");
			langList.add("es");
			langList.add("es-mx");
			langList.add("sv");
			langList.add("en");
			langList.add("en-gb");
			langList.add("en-us");
			langList.add("tr");
			langList.add("el");
			langList.add("ja");
			langList.add("ko");
			langList.add("ca");
			langList.add("he");
    	}

    	// getLanguage() reports Hebrew as the older code "iw", mapped here to the site's "he".
    	// Others are looked up with their country, as in "zh-cn"; unlisted codes are cut to two
    	// letters, then fall back to "en".
    	String lang = Locale.getDefault().getLanguage();
    	if(lang.compareToIgnoreCase("iw") == 0 ){
    		lang = "he";
    	}else{
    		// Example: a French Canada locale gives "fr-ca", which is listed. A German Austria
    		// locale gives "de-at", which is not listed, so it is cut to "de". A language that is
    		// not listed at all ends as "en".
    		lang = (lang + "-" + Locale.getDefault().getCountry()).toLowerCase().replace('_', '-');
    		if(!langList.contains(lang)){
    			lang = lang.substring(0, 2);
    			if(!langList.contains(lang)){
    				lang = "en";
    			}
    		}
    	}
		
		return lang;
    }


	/**
	 * Returns the day of month shown after the "_Date" marker, or -1 when the line has none. For
	 * text "Mon 14<", the space before the number is found by searching from three characters
	 * before "<", which gives "14"; "Mon 5<" gives "5". A value that is not a number throws, which
	 * fails that page attempt.
	 */
	private int calcDate(String line){
		int date = -1;
		int pos = line.indexOf("_Date\">");
		if(pos != -1){
			pos = line.indexOf("<", pos);
			String dat = line.substring(line.indexOf(" ", pos - 3) + 1, pos);
			date = Integer.valueOf(dat);	
		}
		return date;
	}

	// Raises cloud and precipitation state according to the icon number; never lowers it
	private Boolean calcIcon(String line, WeatherCard card){
		// The number is the file name between "icons/" and ".png", so "icons/12.png" gives 12.
		// Every matching line is applied to the same card, so a page with several icons keeps the
		// strongest cloud and precipitation it meets. True is returned whenever the marker is
		// found, even for a number that is not listed.
		int pos = line.indexOf("icons/");
		if(pos != -1){
			String icon = line.substring(line.indexOf("/", pos) + 1, line.indexOf(".png", pos +1));
			// The levels only rise along none, light, medium, strong for clouds, along rain_low,
			// rain_medium, rain_high for rain, and along snow_low, snow_and_rain, snow_high for
			// snow. Snow cases leave any rain value as it is, and rain cases leave any snow value.
			// A name that is not a number throws and fails the page attempt.
			switch(Integer.parseInt(icon)){
			case 44:
			case 43:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.snow_low
						|| card.precipitationType == PrecipitationType.snow_and_rain){
					card.precipitationType = PrecipitationType.snow_high;
				}
				break;
			case 29:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}
				// Only a card without precipitation gets snow_and_rain here; any rain or snow
				// already set is kept.
				if(card.precipitationType == PrecipitationType.none){
					card.precipitationType = PrecipitationType.snow_and_rain;
				}						
				break;
			case 42:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low){
					card.precipitationType = PrecipitationType.rain_medium;
				}
				// isLighting is only ever set to true here, never cleared, so one matching icon on
				// the page is enough.
				card.isLighting = true;
				break;
			case 41:
				if(card.cloudType == CloudType.none){
					card.cloudType = CloudType.light;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low){
					card.precipitationType = PrecipitationType.rain_medium;
				}	
				card.isLighting = true;
				break;
			case 40:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low
						|| card.precipitationType == PrecipitationType.rain_medium){
					card.precipitationType = PrecipitationType.rain_high;
				}					
				break;
			case 39:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low){
					card.precipitationType = PrecipitationType.rain_medium;
				}
				break;
			case 34:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}					
				break;
			case 38:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}					
				break;
			case 24:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}					
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.snow_low
						|| card.precipitationType == PrecipitationType.snow_and_rain){
					card.precipitationType = PrecipitationType.snow_high;
				}
				break;
			case 26:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}					
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.snow_low
						|| card.precipitationType == PrecipitationType.snow_and_rain){
					card.precipitationType = PrecipitationType.snow_high;
				}
				break;
			case 25:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.snow_low
						|| card.precipitationType == PrecipitationType.snow_and_rain){
					card.precipitationType = PrecipitationType.snow_high;
				}					

				break;
			case 22:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}					
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.snow_low
						|| card.precipitationType == PrecipitationType.snow_and_rain){
					card.precipitationType = PrecipitationType.snow_high;
				}
				break;
			case 23:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.snow_low
						|| card.precipitationType == PrecipitationType.snow_and_rain){
					card.precipitationType = PrecipitationType.snow_high;
				}
				break;
			case 20:
			case 21:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.snow_low
						|| card.precipitationType == PrecipitationType.snow_and_rain){
					card.precipitationType = PrecipitationType.snow_high;
				}
				break;
			case 19:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}					
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.snow_low
						|| card.precipitationType == PrecipitationType.snow_and_rain){
					card.precipitationType = PrecipitationType.snow_high;
				}
				break;
			case 18:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low
						|| card.precipitationType == PrecipitationType.rain_medium){
					card.precipitationType = PrecipitationType.rain_high;
				}					
				break;
			case 17:
				if(card.cloudType == CloudType.none){
					card.cloudType = CloudType.light;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low){
					card.precipitationType = PrecipitationType.rain_medium;
				}
				card.isLighting = true;
				break;
			case 16:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low){
					card.precipitationType = PrecipitationType.rain_medium;
				}
				card.isLighting = true;
				break;
			case 15:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low){
					card.precipitationType = PrecipitationType.rain_medium;
				}
				card.isLighting = true;
				break;
			case 14:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low){
					card.precipitationType = PrecipitationType.rain_medium;
				}					
				break;
			case 13:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low){
					card.precipitationType = PrecipitationType.rain_medium;
				}					
				break;
			case 12:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}
				if(card.precipitationType == PrecipitationType.none 
						|| card.precipitationType == PrecipitationType.rain_low){
					card.precipitationType = PrecipitationType.rain_medium;
				}					
				break;
			case 11:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}					
				break;
			case 8:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}					
				break;
			case 7:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}					
				break;
			case 6:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light
						|| card.cloudType == CloudType.medium){
					card.cloudType = CloudType.strong;
				}					
				break;
			case 5:
			case 4:
			case 3:
				if(card.cloudType == CloudType.none 
						|| card.cloudType == CloudType.light){
					card.cloudType = CloudType.medium;
				}					
				break;
			case 2:
			case 36:
			case 35:
			case 37:
				if(card.cloudType == CloudType.none ){
					card.cloudType = CloudType.light;
				}
				break;
			// A number with no case leaves the card unchanged.
			default:
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * The text from ">" up to the character before "<" holds the number, and that last character
	 * is the scale letter. Values are always stored in Fahrenheit. A Celsius 20 becomes 20*9/5+32
	 * = 68, and 12 becomes 53.6, which rounds to 54.
	 */
	private Boolean calcTempHour(String line, WeatherCard card){
		int pos = line.indexOf("_lT\">");
		if(pos != -1){
			String tempreche = line.substring(line.indexOf(">", pos), line.indexOf("<", pos + 1)-1);
			Integer dat = Helper.getNumber(tempreche);

			String scale = line.substring(line.indexOf("<", pos + 1)-1, line.indexOf("<", pos + 1));
			if(scale.compareToIgnoreCase("F") == 0){
				card.setTempercheF(dat);
			}else{
				card.setTempercheF(Math.round(dat * 9 / 5f + 32));
			}			
			return true;
		}
		return false;
	}

	/**
	 * High and low use the same parsing and the same setter, so each matching line overwrites the
	 * card's temperature. When a line has both markers, only the high is read.
	 */
	private Boolean calcTemp(String line, WeatherCard card){
		int pos = line.indexOf("_High\">");
		if(pos == -1){
			pos = line.indexOf("_Low\">");
		}	
		if(pos != -1){
			String tempreche = line.substring(line.indexOf(">", pos), line.indexOf("<", pos + 1)-1);
			Integer dat = Helper.getNumber(tempreche);

			String scale = line.substring(line.indexOf("<", pos + 1)-1, line.indexOf("<", pos + 1));
			if(scale.compareToIgnoreCase("F") == 0){
				card.setTempercheF(dat);
			}else{
				card.setTempercheF(Math.round(dat * 9 / 5f + 32));
			}	
			return true;
		}
		return false;
	}

	/**
	 * Reads from the first space after the marker up to "%". The text Humidity 65% gives 65, and
	 * text that is not a number throws.
	 */
	private Boolean calcHumidityHour(String line, WeatherCard card){
		int pos = line.indexOf("_H\">");
		if(pos != -1){
			String humidity = line.substring(line.indexOf(" ", pos) + 1, line.indexOf("%", pos + 1));
			card.humidity = Integer.parseInt(humidity);
			return true;
		}
		return false;
	}

	/**
	 * Wind lines set direction, strength and unit. A gust marker is looked for only when the line
	 * has no wind marker. For "NW 10 mph" the direction is "NW", the unit "mph" and the strength
	 * comes from the whole string. "N NW 10 mph" keeps "N NW" as the direction.
	 */
	private Boolean calcWinds(String line, WeatherCard card){
		int pos = line.indexOf("_Winds\">");
		if(pos == -1){
			pos = line.indexOf("_WindsN\">");	
		}
		if(pos != -1){
	  		String winds = line.substring(line.indexOf(" ", pos) + 1, line.indexOf("<", pos + 1));
	  		// The strength is parsed from the whole string and the unit is the last word, so a
	  		// single word such as "Calm" is the direction and the unit.
	  		String[] words = winds.split(" ");
	  		card.windDirection = words[0];

	  		// A second word that is not a number belongs to the direction
	  		if(words.length > 1 && Helper.getNumber(words[1]) == WeatherCard.VALUE_NONE){
	  			card.windDirection += " " + words[1];
	  		}
			card.windStrong = Helper.getNumber(winds);

	  		card.windUnit = words[words.length-1];

	  		return true;
		}else{
			if(pos == -1){pos = line.indexOf("_Gusts\">");}
			if(pos == -1){pos = line.indexOf("_GustsN\">");}
			if(pos != -1){
				String gusts = line.substring(line.indexOf(" ", pos) + 1, line.indexOf("<", pos + 1));						
				card.windGusts = Helper.getNumber(gusts);

				return true;
			}
		}		

		return false;
	}

	/**
	 * Same wind parsing as calcWinds, but for the hourly page's marker and without gusts.
	 */
	private Boolean calcWindsHour(String line, WeatherCard card){
		int pos = line.indexOf("_W\">");
		if(pos != -1){
	  		String winds = line.substring(line.indexOf(" ", pos) + 1, line.indexOf("<", pos + 1));
	  		String[] words = winds.split(" ");
	  		card.windDirection = words[0];

	  		if(words.length > 1 && Helper.getNumber(words[1]) == WeatherCard.VALUE_NONE){
	  			card.windDirection += " " + words[1];
	  		}
			card.windStrong = Helper.getNumber(winds);

	  		card.windUnit = words[words.length-1];

	  		return true;
		}
		
		return false;
	}

	/**
	 * The description is the text between the marker's ">" and the next "<", taken from current or
	 * night text markers.
	 */
	private Boolean calcDescription(String line, WeatherCard card){
		int pos = line.indexOf("_CurText\">");
		if(pos == -1){
			pos = line.indexOf("_TextN\">");	
		}
		if(pos != -1){
			String description = line.substring(line.indexOf(">", pos) + 1, line.indexOf("<", pos));
			card.description = description;
			return true;
		}
		return false;
	}

	/**
	 * The +2 skips the ">" and the one character after it before the time text.
	 */
	private Boolean calcSunrise(String line, WeatherDay _wRes){
		int pos = line.indexOf("_Sunrise\">");
		if(pos != -1){
			String sunrise = line.substring(line.indexOf(">", pos) + 2, line.indexOf("<", pos));
			_wRes.sunrise = sunrise;
			return true;
		}
		return false;
	}

	/**
	 * Only the night marker is read, so sunset comes from the night part of the details page.
	 */
	private Boolean calcSunset(String line, WeatherDay _wRes){
		int pos = line.indexOf("_SunsetN\">");
		if(pos != -1){
			String sunset = line.substring(line.indexOf(">", pos) + 2, line.indexOf("<", pos));
			_wRes.sunset = sunset;
			return true;
		}
		return false;
	}

	/**
	 * Exactly one character after "/5/" in the bar image path is read, so ".../Bars/5/7..." gives
	 * 7.
	 */
	private Boolean calcUV(String line, WeatherCard card){
		int pos = line.indexOf("/indexes/Bars/5/");
		if(pos != -1){
			String uv = line.substring(line.indexOf("/5/", pos) + 3, line.indexOf("/5/", pos) + 4);
			card.uvIndex = Integer.parseInt(uv);
			return true;
		}
		return false;
	}

	/**
	 * Reads the text from the first space after the marker to the next "<", and text that is not a
	 * number throws.
	 */
	private Boolean calcUVHour(String line, WeatherCard card){
		int pos = line.indexOf("_UV\">");
		if(pos != -1){
			String uv = line.substring(line.indexOf(" ", pos) + 1, line.indexOf("<", pos + 1));					
			card.uvIndex = Integer.parseInt(uv);
			return true;
		}
		return false;
	}
	
	
	private void addCookie(DefaultHttpClient httpClient){
        BasicClientCookie cookie = new BasicClientCookie("PreferencesZ", "V=1.0&Depth=1&Speed=2&Temp=1&TempAbbr=1&Pressure=1");
	    cookie.setDomain("www.accuweather.com");
	    cookie.setPath("/");
	    // The cookie expires five minutes after it is made. That is long enough for a single
	    // request, since a fresh one is made for every client.
	    cookie.setExpiryDate(new Date(new Date().getTime() + 5*60*1000));
	    httpClient.getCookieStore().addCookie(cookie);
	}

	/**
	 * Loads one hourly page and returns its card, or null. A page that reads but has no
	 * temperature returns null at once, without a retry. Up to three attempts are made, with a one
	 * second pause before the second and third. An interrupt ends the attempts at once.
	 */
	private WeatherCard loadWeatherData(String cityID, int day, int hour) {

		String linkParam = "";

		int i = 3;
		while(i > 0){
		    DefaultHttpClient httpClient = null;
			// A re-encoded path from a failed redirect is tried on the second attempt only. On the
			// third attempt (i = 1) it is dropped and the plain address is used again.
			if(linkParam != "" && i%2 == 1){
				linkParam = "";
			}
			try{
				if(i != 3){
					Thread.sleep(1000);
				}
				
				WeatherCard card = new WeatherCard();
				
				// Hours before 6 or after 18, such as 21, mark the card as night. Other hours,
				// such as 9, leave isDay as WeatherCard sets it.
				if(hour%24 < 6 || hour%24 > 18){
					card.isDay = false;
				}
				
				// The hour parameter counts from the first day, so day 2 at 21 h asks for hour
				// 2*24+21 = 69.
				String url_link = "http://www.accuweather.com/m/Hourly.aspx?cityid=" + cityID + "&hour=" + Integer.toString(day * 24 + hour) + "&lang="+getCurentLang();
				if(linkParam != ""){
					url_link = "http://www.accuweather.com" + linkParam;
				}
				
				httpClient = new DefaultHttpClient();
		        HttpParams params = httpClient.getParams();
		        params.setParameter("http.protocol.reject-relative-redirect", false);
		        params.setParameter("http.protocol.max-redirects", 20);
		        params.setParameter("http.protocol.allow-circular-redirects", true);

		        addCookie(httpClient);

		        HttpPost postRequest = new HttpPost(url_link);
		        addHeader(postRequest);
		        	        
		        HttpResponse response = httpClient.execute(postRequest);
		        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String line = "";
				int countLines = 0;
		        // Reading stops after the third "linebu" separator, or at the end of the stream.
		        do{
					line = reader.readLine();
					if(line == null){
						  break;
					}
					
					// Icons are read from all three blocks, so later hours on the page can still
					// raise clouds and precipitation on this card.
					calcIcon(line, card);
					// Only the first block of the page describes the requested hour
					if(countLines < 1){
						calcTempHour(line, card);
						calcHumidityHour(line, card);
						calcWindsHour(line, card);
						calcUVHour(line, card);
					}
					
					if (line.indexOf("linebu") != -1){
						  countLines++;
					}
				}while(countLines != 3);

				reader.close();
				
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
				// Progress counts only pages that gave a temperature.
				if(card.getTemperche() != WeatherCard.VALUE_NONE){
					updateProgress(1);
					return card;
				}else{
					return null;
				}
			}
			catch(Exception e){
				e.printStackTrace();
				// Stopped: no further attempt, and the interruption is kept for the caller
				if(e instanceof InterruptedException){
					Thread.currentThread().interrupt();
					break;
				}
				// A redirect to a badly encoded address: retry with the path re-encoded
				if(e.getClass() == ClientProtocolException.class
						&& e.getCause() != null && e.getCause().getCause() instanceof URISyntaxException){
					
					URISyntaxException badUri = (URISyntaxException) e.getCause().getCause();
					// The bad address is decoded and split on "/", and each segment is URL-encoded
					// again except the one starting with "hourly.aspx", which keeps its query. For
					// example, "/m/Some Place/Hourly.aspx?x=1" becomes
					// "/m/Some+Place/Hourly.aspx?x=1".
					String dat = Uri.decode(badUri.getInput());
					
					String[] split = dat.split("/");
					linkParam = "";
					for(String s : split){
						if(s.length() > 0){
							if(s.toLowerCase().startsWith("hourly.aspx")){
								linkParam += "/" + s;						
							}else{
								linkParam += "/" + URLEncoder.encode(s);
							}
						}		
					}
				}
			}
			finally{		
				// Shuts down a client the try block did not reach. The try sets its own variable
				// to null after shutting down, so nothing is shut twice.
				if(httpClient != null){
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}
				
				i--;
			}
		}
		return null;
	}

	/**
	 * Loads the details page for the given day (Details1 for day 0) into a day card and a night
	 * card. Lines up to the first "linebu" fill the day card, and lines up to "linebk" fill the
	 * night card.
	 */
	private WeatherDay loadWeatherData(String cityID, int day) {
		WeatherDay _wRes = new WeatherDay();
		_wRes.day = null;
		_wRes.night = null;
		Date historyBase = new Date();

		int i = 3;
		while(i > 0){
			DefaultHttpClient httpClient = null;
			try{
				if(i != 3){
					Thread.sleep(1000);
				}

				WeatherCard card = new WeatherCard();
				card.isDay = true;

				// The page number is day+1, so day 0 reads Details1.
				String url_link = "http://www.accuweather.com/m/Details" + String.valueOf(day+1) + ".aspx?cityid="+cityID+"&lang="+getCurentLang();
				httpClient = new DefaultHttpClient();
				HttpParams params = httpClient.getParams();
				params.setParameter("http.protocol.reject-relative-redirect", false);
				params.setParameter("http.protocol.max-redirects", 20);
				params.setParameter("http.protocol.allow-circular-redirects", true);

				addCookie(httpClient);
				
				HttpPost postRequest = new HttpPost(url_link);
				addHeader(postRequest);
				

				HttpResponse response = httpClient.execute(postRequest);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String line = "";
				while (true) {
					line = reader.readLine();
					if(line == null){
						  break;
					}

					int pageDay = calcDate(line);
					// Find the date near today whose day of month matches the page
					if(pageDay != -1 && day == 0){
						historyBase = new Date(historyBase.getTime() - 2*24*60*60*1000);
						while(historyBase.getDate() != pageDay){
							historyBase = new Date(historyBase.getTime() + 24*60*60*1000);
						}
					}

					calcIcon(line, card);
					calcTemp(line, card);
					calcWinds(line, card);
					calcUV(line, card);
					calcSunrise(line, _wRes);
					calcSunset(line, _wRes);
					calcDescription(line, card);
								  
					// The card read so far becomes the day card, and a new night card starts. A
					// second "linebu" would replace the day card.
					if (line.indexOf("linebu") != -1){
						  _wRes.day = card;
						  card = new WeatherCard();
						  card.isDay = false;
					}
					if (line.indexOf("linebk") != -1){
						  _wRes.night = card;
						  break;
					}
				}

				reader.close();

				httpClient.getConnectionManager().shutdown();
				httpClient = null;

				// After a normal read, card is the night card, so a page with a day temperature
				// but none for night still returns null.
				if(card.getTemperche() != WeatherCard.VALUE_NONE){
					updateProgress(1);
					// The date is stored only on success. For later days it is the current time,
					// which providerLoadWeather replaces anyway.
					_wRes.date = historyBase;
					return _wRes;
				}else{
					return null;
				}
			}catch(Exception e){
				e.printStackTrace();
				// Stopped: no further attempt, and the interruption is kept for the caller
				if(e instanceof InterruptedException){
					Thread.currentThread().interrupt();
					break;
				}
			}
			finally{
				if(httpClient != null){
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}

				i--;
			}
		}

		// Reached only when all three attempts threw or the load was stopped. The result is a
		// non-null WeatherDay with day and night both null, unlike the null returned when a page
		// parses but lacks a temperature.
		return _wRes;
	}
	
	
	/**
	 * Each request gets one of four User-Agent values and one of six Accept values, chosen at
	 * random, plus a keep-alive Connection header.
	 */
	private void addHeader(HttpPost postRequest) {
        Date d = new Date();
        // The fields are not zero-padded, so a time five minutes past the hour gives "5" and not
        // "05". This string is appended to three of the four agent values.
        String dat = String.valueOf(d.getYear()+1900) + "-" + String.valueOf(d.getMonth() + 1) + "-" + String.valueOf(d.getDate()) + " " + 
        		String.valueOf(d.getHours()) + ":" + String.valueOf(d.getMinutes()) + ":" + String.valueOf(d.getSeconds());
                switch(rnd.nextInt(4)){
                	case 0:
                		postRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:2.0) Gecko/20100101 Firefox/4.0" + dat);
                		break;
                	case 1:
                		 postRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.204 Safari/534.16");
                		 break;
                	case 2:
                		postRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; fr; rv:1.9.2.16) Gecko/20110319 Firefox/3.6.16" + dat);
                		break;
                	case 3:
                		postRequest.setHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)" + dat);
                		break;
                }
            
                switch(rnd.nextInt(6)){
                	case 0:
                		postRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.4,*/*;q=0.3");
                		break;
                	case 1:
                		postRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.5,*/*;q=0.4");
                		break;
                	case 2:
                		postRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.6,*/*;q=0.5");
                		break;
                	case 3:
                		postRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.7,*/*;q=0.6");
                		break;               	
                	case 4:
                		postRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.8,*/*;q=0.7");
                		break;               	
                	case 5:
                		postRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                		break;               	
                }
                postRequest.setHeader("Connection", "keep-alive");
                
	}
	
	/**
	 * Runs inside a day thread. The 9 h and 21 h loads run in their own threads while this thread
	 * reads the details page, then the three results are merged. If the details load returns null,
	 * the next line throws and the outer catch reports an error and returns null.
	 */
	private WeatherDay loadDayData(String cityID, int day) {
		WeatherDay dayData = null;
		try{			
			ThreadDayPartParsing dataMorning = new ThreadDayPartParsing(day, 9);
			ThreadDayPartParsing dataEvening = new ThreadDayPartParsing(day, 21);
			
			dataMorning.start();
			dataEvening.start();
			
			dayData = loadWeatherData(cityID, day);		
			// Cleared before the joins so that an interrupted join leaves both parts null.
			dayData.morning = null;	
			dayData.evening = null;
				
			try {
				dataMorning.join();
				dataEvening.join();
				
				dayData.morning = dataMorning.getData();
				dayData.evening = dataEvening.getData();
			} catch (Exception e) {
				e.printStackTrace();
				// This day's thread was stopped: its 9 h and 21 h threads are stopped with it
				dataMorning.interrupt();
				dataEvening.interrupt();
			}
			
			// The hourly morning card and the day card each fill the other's gaps. The morning
			// card takes the description and gusts, the day card takes the humidity, and both
			// point to this day as parent.
			if(dayData.day != null && dayData.morning != null){
				dayData.day.parent = dayData;
				dayData.morning.parent = dayData;
				
				dayData.morning.description = dayData.day.description;
				dayData.morning.windGusts = dayData.day.windGusts;
				dayData.day.humidity = dayData.morning.humidity;
				
			}
			
			// The same merge for the evening and night cards, where the night card also takes the
			// evening's UV index.
			if(dayData.night != null && dayData.evening != null){
				dayData.night.parent = dayData;
				dayData.evening.parent = dayData;
				dayData.evening.description = dayData.night.description;
				dayData.evening.windGusts = dayData.night.windGusts;
				dayData.night.humidity = dayData.evening.humidity;
				dayData.night.uvIndex = dayData.evening.uvIndex;
			}	
			
			// The day object is still returned. providerLoadWeather sets its own status after all
			// the threads finish.
			if(dayData.morning == null && dayData.day == null &&
				dayData.evening == null && dayData.night == null){
				changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
			}
		}catch (Exception e) {
			changeCurentStatus(WebStatus.UPDATED_WEATHER_ERROR);
			dayData = null;
		}
		
		return dayData;
	}


	@Override
	protected String getLinkToCity(String city_id){
		// A null or empty id gives an empty string. Otherwise the link has no scheme and points to
		// the first details page in the current language.
		if(city_id != null && !city_id.equals("")){
			return "www.accuweather.com/m/Details1.aspx?cityid=" + city_id +"&lang="+getCurentLang();
		}
		return "";
	}

	/**
	 * Holds one day's result. getData is meaningful only after join, since run writes the field
	 * from this thread.
	 */
	private class ThreadDayParsing extends Thread{
		private int dayForParsing = 0;

		private WeatherDay dayWeather = null;

		public ThreadDayParsing(int day){
			dayForParsing = day;
		}

		public WeatherDay getData(){
			return dayWeather;
		}

		@Override
		public void run(){
			// The city id is read from settings when the thread runs, not when it is created.
			dayWeather = loadDayData(SettingsMng.instance().getString(StringValue.CityId), dayForParsing);
		}
	}

	/**
	 * Holds one hourly card for a given day and hour. Read it with getData only after join.
	 */
	private class ThreadDayPartParsing extends Thread{
		private int dayForParsing = 0;
		private int hourForParsing = 0;

		private WeatherCard dataWeather = null;

		public ThreadDayPartParsing(int day, int hour){
			dayForParsing = day;
			hourForParsing = hour;
		}

		public WeatherCard getData(){
			return dataWeather;
		}

		@Override
		public void run(){
			dataWeather = loadWeatherData(SettingsMng.instance().getString(StringValue.CityId), dayForParsing, hourForParsing);
		}
	}
}
