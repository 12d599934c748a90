package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Stands in for a weather site's knowledge of one place: a row of stubs/cities.csv and the weather
// computed from its climate for a date, the same for the same date every time.
class City {
	// The sky of a day, an index into each site's table of icons
	static final int CLEAR = 0, PARTLY = 1, CLOUDY = 2, OVERCAST = 3, RAIN = 4, SNOW = 5;
	static final String[] DESCRIPTION = { "Clear", "Partly cloudy", "Mostly cloudy", "Cloudy", "Rain", "Snow" };
	static final String[] WIND = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	String id, name, region, country, zip;
	double latitude, longitude;
	int mean, season, swing, cloudiness, wet, ahead;

	static List<City> load(File file) throws IOException {
		List<City> cities = new ArrayList<City>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			String[] f = line.split(",", -1);
			City city = new City();
			city.id = f[0];
			city.name = f[1];
			city.region = f[2];
			city.country = f[3];
			city.zip = f[4];
			city.latitude = Double.parseDouble(f[5]);
			city.longitude = Double.parseDouble(f[6]);
			city.mean = Integer.parseInt(f[7]);
			city.season = Integer.parseInt(f[8]);
			city.swing = Integer.parseInt(f[9]);
			city.cloudiness = Integer.parseInt(f[10]);
			city.wet = Integer.parseInt(f[11]);
			city.ahead = f.length > 12 ? Integer.parseInt(f[12]) : 0;
			cities.add(city);
		}
		return cities;
	}

	/**
	 * "Name" (a prefix of the name, any case) or, where the site takes them, a 5-digit zip;
	 * optionally followed by ", " parts that the region and country must hold, as in
	 * "Springfield, Illinois, United States".
	 */
	boolean matches(String query, boolean zips) {
		String[] parts = query.toLowerCase(Locale.ROOT).split(",");
		String first = parts.length > 0 ? parts[0].trim() : "";
		if (first.length() == 0)
			return false;
		if (zips && first.matches("\\d{5}") ? !first.equals(zip) : !name.toLowerCase(Locale.ROOT).startsWith(first))
			return false;
		String place = (region + ", " + country).toLowerCase(Locale.ROOT);
		for (int i = 1; i < parts.length; i++)
			if (!place.contains(parts[i].trim()))
				return false;
		return true;
	}

	double distance(double lat, double lon) {
		double dx = (lon - longitude) * Math.cos(Math.toRadians(latitude));
		return (lat - latitude) * (lat - latitude) + dx * dx;
	}

	/** Yr's address of the place, e.g. "/place/United_States/Illinois/Springfield/". */
	String yrPath() {
		return ("/place/" + country + "/" + region + "/" + name + "/").replace(' ', '_');
	}

	private long day(LocalDate date) {
		return date.toEpochDay() + Math.abs(id.hashCode() % 100);
	}

	/** The day's middle temperature: the season, plus a wave of a few days that each city rides apart. */
	private double middle(LocalDate date) {
		double north = latitude >= 0 ? 1 : -1;
		return mean + north * season * Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.0)
				+ 3 * Math.sin(day(date) * 0.9);
	}

	int high(LocalDate date) {
		return (int) Math.round(middle(date) + swing / 2.0);
	}

	int low(LocalDate date) {
		return (int) Math.round(middle(date) - swing / 2.0);
	}

	/** Lowest at 3 h, highest at 15 h. */
	int temperature(LocalDate date, int hour) {
		return (int) Math.round(middle(date) - swing / 2.0 * Math.cos((hour - 3) * Math.PI / 12));
	}

	int sky(LocalDate date) {
		if (day(date) * 3 % 8 < wet)
			return high(date) <= 2 ? SNOW : RAIN;
		return Math.max(CLEAR, Math.min(OVERCAST, cloudiness + (int) (day(date) % 3) - 1));
	}

	int humidity(LocalDate date) {
		return Math.min(98, 50 + sky(date) * 8 + cloudiness * 3);
	}

	int pressure(LocalDate date) {
		return 1013 + (int) Math.round(8 * Math.cos(day(date) * 0.9)) - (sky(date) >= RAIN ? 10 : 0);
	}

	/** km/h */
	int windSpeed(LocalDate date) {
		return 5 + (int) (day(date) * 7 % 25);
	}

	String windDirection(LocalDate date) {
		return WIND[(int) (day(date) % WIND.length)];
	}

	int uvIndex(LocalDate date) {
		return Math.max(0, Math.min(9, (high(date) - 5) / 3 - sky(date)));
	}

	/** Minutes after midnight; the day is longer in summer, the more so the farther from the equator. */
	int sunrise(LocalDate date) {
		return 12 * 60 + 30 - dayLength(date) / 2;
	}

	int sunset(LocalDate date) {
		return 12 * 60 + 30 + dayLength(date) / 2;
	}

	private int dayLength(LocalDate date) {
		double hours = 12 + 4 * (latitude / 60) * Math.sin(2 * Math.PI * (date.getDayOfYear() - 80) / 365.0);
		return (int) Math.round(Math.max(4, Math.min(20, hours)) * 60);
	}
}
