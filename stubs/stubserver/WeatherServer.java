package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Stands in for the sites the app reads, on 127.0.0.1:80 (stubs/hosts points their names here):
// www.accuweather.com's mobile pages, www.yr.no, xml.customweather.com and the app's own version
// address www.weather-app.example/version. The places come from stubs/cities.csv, the releases from
// stubs/versions.csv; a forecast runs from today, computed from the place's climate and the date.
// It writes only what the app's parsers read.
public class WeatherServer implements HttpHandler {
	/** Days a forecast reaches, today first. */
	static final int DAYS = 7;
	/** Days Accuweather's day pages reach, today first. */
	static final int ACCUWEATHER_DAYS = 5;
	// Icon numbers of each site for City.CLEAR .. City.SNOW
	static final int[] ACCUWEATHER_DAY = { 1, 3, 6, 7, 18, 22 };
	static final int[] ACCUWEATHER_NIGHT = { 33, 35, 38, 7, 18, 22 };
	static final int[] YR = { 1, 2, 3, 4, 9, 13 };
	static final int[] CUSTOMWEATHER = { 1, 2, 3, 25, 19, 30 };
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private static HttpServer _server = null;
	private static List<City> _cities = null;
	private static String _version = null;

	/** Starts the server on 127.0.0.1:80 once per JVM; later calls do nothing. */
	public static synchronized void start() {
		if (_server != null)
			return;
		try {
			_cities = City.load(new File("stubs/cities.csv"));
			int newest = -1;
			for (String line : Files.readAllLines(new File("stubs/versions.csv").toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split(",");
				if (!line.startsWith("#") && f.length == 2 && Integer.parseInt(f[0].trim()) > newest) {
					newest = Integer.parseInt(f[0].trim());
					_version = "version_code=" + newest + "\nversion_name=" + f[1].trim() + "\n";
				}
			}
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", new WeatherServer());
			server.start();
			_server = server;
		} catch (BindException e) {
			// Port 80 is held by the server an earlier start in another class loader made: it runs.
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Stops it (the server-down case); start() brings it back. */
	public static synchronized void stop() {
		if (_server != null) {
			_server.stop(0);
			_server = null;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			// The version check posts the device's description; nothing else sends a body.
			exchange.getRequestBody().readAllBytes();
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			if (raw != null)
				for (String pair : raw.split("&"))
					if (pair.indexOf('=') > 0)
						query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
			String body = null;
			try {
				if (host.equals("www.accuweather.com"))
					body = accuweather(path, query);
				else if (host.equals("www.yr.no"))
					body = yr(path, query);
				else if (host.equals("xml.customweather.com") && path.equals("/xml"))
					body = customweather(query);
				else if (host.equals("www.weather-app.example") && path.equals("/version"))
					body = _version;
			} catch (NumberFormatException e) {
				body = null;
			}
			byte[] bytes = (body == null ? "Not found\n" : body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
		} finally {
			exchange.close();
		}
	}

	private static City find(String query) {
		for (City city : _cities)
			if (city.matches(query, true))
				return city;
		return null;
	}

	// www.accuweather.com/m: the city search, a page per day and a page of hours from a given one

	private static String accuweather(String path, Map<String, String> query) {
		if (path.equals("/m/MultipleLocations.aspx")) {
			StringBuilder page = new StringBuilder("<html>\n<body>\n");
			for (City city : _cities)
				if (city.matches(query.getOrDefault("loc", ""), true))
					page.append("<a href=\"/m/Details1.aspx?cityid=").append(city.id).append("\">").append(city.name)
							.append(", ").append(city.region).append(", ").append(city.country).append("</a><br/>\n");
			return page.append("</body>\n</html>\n").toString();
		}
		City city = null;
		for (City c : _cities)
			if (c.id.equals(query.get("cityid")))
				city = c;
		if (city == null)
			return null;
		Matcher details = Pattern.compile("/m/Details(\\d+)\\.aspx").matcher(path);
		if (details.matches()) {
			int n = Integer.parseInt(details.group(1));
			// A place whose date runs ahead starts later, but no page passes the site's last day.
			return n >= 1 && n - 1 + city.ahead < ACCUWEATHER_DAYS ? accuweatherDay(city, LocalDate.now().plusDays(n - 1 + city.ahead)) : null;
		}
		if (path.equals("/m/Hourly.aspx")) {
			// counted from 0 h today
			int hour = Integer.parseInt(query.get("hour"));
			return hour >= 0 && hour < DAYS * 24 ? accuweatherHours(city, hour) : null;
		}
		return null;
	}

	/** The day's card down to the "linebu" line, then the night's down to "linebk". */
	private static String accuweatherDay(City city, LocalDate date) {
		int sky = city.sky(date);
		int wind = city.windSpeed(date);
		return "<html>\n<body>\n"
				+ "<span id=\"ctl00_Date\">" + date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US) + " " + date.getDayOfMonth() + "</span>\n"
				+ "<span id=\"ctl00_CurText\">" + City.DESCRIPTION[sky] + "</span>\n"
				+ "<img src=\"/m/images/icons/" + two(ACCUWEATHER_DAY[sky]) + ".png\" />\n"
				+ "<span id=\"ctl00_High\">" + city.high(date) + "&#176;C</span>\n"
				+ "<span id=\"ctl00_Winds\">Winds: " + city.windDirection(date) + " " + wind + " km/h</span>\n"
				+ "<span id=\"ctl00_Gusts\">Gusts: " + wind * 3 / 2 + " km/h</span>\n"
				+ "<img src=\"/m/images/indexes/Bars/5/" + city.uvIndex(date) + ".gif\" />\n"
				+ "<span id=\"ctl00_Sunrise\"> " + clock(city.sunrise(date)) + "</span>\n"
				+ "<div class=\"linebu\"></div>\n"
				+ "<span id=\"ctl00_TextN\">" + City.DESCRIPTION[sky] + "</span>\n"
				+ "<img src=\"/m/images/icons/" + two(ACCUWEATHER_NIGHT[sky]) + ".png\" />\n"
				+ "<span id=\"ctl00_Low\">" + city.low(date) + "&#176;C</span>\n"
				+ "<span id=\"ctl00_WindsN\">Winds: " + city.windDirection(date) + " " + wind * 2 / 3 + " km/h</span>\n"
				+ "<span id=\"ctl00_GustsN\">Gusts: " + wind + " km/h</span>\n"
				+ "<span id=\"ctl00_SunsetN\"> " + clock(city.sunset(date)) + "</span>\n"
				+ "<div class=\"linebk\"></div>\n"
				+ "</body>\n</html>\n";
	}

	/** The asked hour and the two after it, each block closed by a "linebu" line. */
	private static String accuweatherHours(City city, int from) {
		StringBuilder page = new StringBuilder("<html>\n<body>\n");
		for (int hour = from; hour < from + 3; hour++) {
			LocalDate date = LocalDate.now().plusDays(hour / 24);
			boolean night = hour % 24 < 6 || hour % 24 > 18;
			int sky = city.sky(date);
			page.append("<img src=\"/m/images/icons/").append(two((night ? ACCUWEATHER_NIGHT : ACCUWEATHER_DAY)[sky])).append(".png\" />\n")
					.append("<span id=\"ctl00_lT\">").append(city.temperature(date, hour % 24)).append("&#176;C</span>\n")
					.append("<span id=\"ctl00_H\">Humidity: ").append(city.humidity(date)).append("%</span>\n")
					.append("<span id=\"ctl00_W\">Winds: ").append(city.windDirection(date)).append(" ").append(city.windSpeed(date)).append(" km/h</span>\n")
					.append("<span id=\"ctl00_UV\">UV: ").append(night ? 0 : city.uvIndex(date)).append("</span>\n")
					.append("<div class=\"linebu\"></div>\n");
		}
		return page.append("</body>\n</html>\n").toString();
	}

	// www.yr.no: the search table and a place's forecast.xml

	private static String yr(String path, Map<String, String> query) {
		if (path.equals("/soek/soek.aspx")) {
			// Names only, no zips. A result row: its number, a cell, the link, the coordinates, the type, the region and
			// the country's flag.
			StringBuilder page = new StringBuilder("<html>\n<body>\n<table>\n");
			int number = 0;
			for (City city : _cities)
				if (city.matches(query.getOrDefault("sted", ""), false))
					page.append("<tr>\n<td>").append(++number).append("</td>\n<td>\n")
							.append("<a href=\"").append(city.yrPath()).append("\" title=\"").append(city.name).append("\">").append(city.name).append("</a>\n</td>\n")
							.append("<td>").append(city.latitude).append(", ").append(city.longitude).append("</td>\n")
							.append("<td>City</td>\n")
							.append("<td><a href=\"").append(("/place/" + city.country + "/" + city.region + "/").replace(' ', '_'))
							.append("\" title=\"").append(city.region).append("\">").append(city.region).append("</a></td>\n")
							.append("<td><img src=\"http://fil.nrk.no/contentfile/web/icons/flags/").append(city.country.replace(' ', '_'))
							.append(".png\" alt=\"").append(city.country).append("\" /> ").append(city.country).append("</td>\n</tr>\n");
			return page.append("</table>\n<div class=\"yr-footer\"></div>\n</body>\n</html>\n").toString();
		}
		for (City city : _cities)
			if (path.equals(city.yrPath() + "forecast.xml"))
				return yrForecast(city);
		return null;
	}

	/** Today's sun, then six-hour periods from 6 h today: 1 morning, 2 day, 3 evening, 0 night. */
	private static String yrForecast(City city) {
		LocalDate today = LocalDate.now();
		StringBuilder xml = new StringBuilder(XML).append("<weatherdata>\n")
				.append("<sun rise=\"").append(today).append("T").append(time(city.sunrise(today)))
				.append("\" set=\"").append(today).append("T").append(time(city.sunset(today))).append("\"/>\n")
				.append("<forecast>\n<tabular>\n");
		for (int i = 0; i < DAYS * 4; i++) {
			int period = (i + 1) % 4;
			LocalDate date = today.plusDays((i + 1) / 4);
			String to = period == 3 ? date.plusDays(1) + "T00:00:00" : date + "T" + two(period * 6 + 6) + ":00:00";
			int sky = city.sky(date);
			xml.append("<time from=\"").append(date).append("T").append(two(period * 6)).append(":00:00\" to=\"").append(to)
					.append("\" period=\"").append(period).append("\">\n")
					.append("<symbol number=\"").append(YR[sky]).append("\" name=\"").append(City.DESCRIPTION[sky]).append("\"/>\n")
					.append("<windDirection code=\"").append(city.windDirection(date)).append("\"/>\n")
					.append("<windSpeed mps=\"").append(String.format(Locale.US, "%.1f", city.windSpeed(date) / 3.6)).append("\"/>\n")
					.append("<temperature unit=\"celsius\" value=\"").append(city.temperature(date, period * 6 + 3)).append("\"/>\n")
					.append("<pressure unit=\"hPa\" value=\"").append(city.pressure(date)).append("\"/>\n")
					.append("</time>\n");
		}
		return xml.append("</tabular>\n</forecast>\n</weatherdata>\n").toString();
	}

	// xml.customweather.com/xml: a product for the place by name, or the nearest to a point

	private static String customweather(Map<String, String> query) {
		String product = query.get("product");
		if (!"current_conditions".equals(product) && !"expanded_forecast".equals(product) && !"detailed_forecast".equals(product))
			return null;
		City city = null;
		if (query.containsKey("name"))
			city = find(query.get("name"));
		else if (query.containsKey("latitude") && query.containsKey("longitude")) {
			double lat = Double.parseDouble(query.get("latitude"));
			double lon = Double.parseDouble(query.get("longitude"));
			for (City c : _cities)
				if (city == null || c.distance(lat, lon) < city.distance(lat, lon))
					city = c;
		}
		if (city == null)
			return XML + "<cw_error>No location matches the request</cw_error>\n";
		// The city search reads the names from the second line.
		StringBuilder xml = new StringBuilder(XML).append("<report city_name=\"").append(city.name)
				.append("\" country_name=\"").append(city.country).append("\">\n");
		LocalDate today = LocalDate.now();
		if (product.equals("current_conditions"))
			xml.append("<observation").append(sky(city, today)).append(" temperature=\"").append(city.temperature(today, LocalTime.now().getHour()))
					.append("\" humidity=\"").append(city.humidity(today)).append("\" baro_pressure=\"").append(city.pressure(today))
					.append("\"").append(wind(city, today)).append("/>\n");
		for (int i = 0; i < DAYS && product.equals("expanded_forecast"); i++) {
			LocalDate date = today.plusDays(i);
			xml.append("<forecast iso8601=\"").append(date).append("T00:00:00\"").append(sky(city, date))
					.append(" low_temp=\"").append(city.low(date)).append("\" high_temp=\"").append(city.high(date))
					.append("\" uv_index=\"").append(city.uvIndex(date)).append("\" baro_pressure=\"").append(city.pressure(date))
					.append("\" humidity=\"").append(city.humidity(date)).append("\"").append(wind(city, date)).append("/>\n");
		}
		// Morning, afternoon, evening, and the night after it, dated the next day
		String[] segments = { "M", "A", "E", "N" };
		int[] hours = { 9, 15, 20, 27 };
		for (int i = 0; i < DAYS * 4 && product.equals("detailed_forecast"); i++) {
			LocalDate date = today.plusDays(i / 4 + hours[i % 4] / 24);
			xml.append("<forecast segment=\"").append(segments[i % 4]).append("\" iso8601=\"").append(date).append("T")
					.append(two(hours[i % 4] % 24)).append(":00:00\"").append(sky(city, date))
					.append(" temperature=\"").append(city.temperature(date, hours[i % 4] % 24))
					.append("\" humidity=\"").append(city.humidity(date)).append("\"").append(wind(city, date)).append("/>\n");
		}
		return xml.append("</report>\n").toString();
	}

	private static String sky(City city, LocalDate date) {
		int sky = city.sky(date);
		return " description=\"" + City.DESCRIPTION[sky] + "\" icon=\"" + CUSTOMWEATHER[sky] + "\"";
	}

	private static String wind(City city, LocalDate date) {
		return " wind_speed=\"" + city.windSpeed(date) + "\" wind_short=\"" + city.windDirection(date) + "\"";
	}

	private static String two(int number) {
		return String.format("%02d", number);
	}

	/** "HH:MM:00" */
	private static String time(int minutes) {
		return two(minutes / 60) + ":" + two(minutes % 60) + ":00";
	}

	/** "6:12 AM" */
	private static String clock(int minutes) {
		int hour = minutes / 60 % 12 == 0 ? 12 : minutes / 60 % 12;
		return hour + ":" + two(minutes % 60) + (minutes < 12 * 60 ? " AM" : " PM");
	}
}
