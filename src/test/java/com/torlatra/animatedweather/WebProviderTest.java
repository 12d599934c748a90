/*
 * Exercises WebProvider's asynchronous city search, its weather load and its version check against
 * the local WeatherServer. Each search or load is started here, and end() then blocks on the queue
 * that listen() fills from WebProvider's listener until a status other than progress arrives. The
 * results are then read back from LocalDataMng and SettingsMng. listen and end are static and
 * package-visible, so WeatherApplicationTest reuses them. Further tests cover the not-found and
 * server-down paths, CityInfo.equals with null or a foreign object, and Helper.getNumber with a
 * decimal comma.
 */
package com.torlatra.animatedweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlatra.animatedweather.data.CityInfo;
import com.torlatra.animatedweather.data.ProviderCityList;
import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.data.WeatherDay;
import com.torlatra.animatedweather.data.WeatherWeek;
import com.torlatra.animatedweather.enums.WeatherProviderType;
import com.torlatra.animatedweather.enums.WebStatus;
import com.torlatra.animatedweather.interfaces.IOnWebStatusChange;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.IntValue;
import com.torlatra.animatedweather.settings.values.LongValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import org.junit.Before;
import org.junit.Test;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.WeatherServer;

/** The city search, the weather load and the version check against the sites in stubs/. */
public class WebProviderTest extends AppTestCase {
    /**
     * Worker threads add to this queue while the test thread waits on it, hence a blocking,
     * thread-safe queue.
     */
    private final BlockingQueue<WebStatus> statuses = new LinkedBlockingQueue<WebStatus>();

    @Before
    public void startServer() {
        WeatherServer.start();
        // Each test instance has a fresh queue, so statuses reported for one test never land in
        // another test's queue.
        listen(statuses);
    }

    /** Puts every status WebProvider reports (from its worker threads) into the queue. */
    static void listen(final BlockingQueue<WebStatus> queue) {
        WebProvider.addListner(new IOnWebStatusChange() {
            public void UpdateStatusIsChanged(WebStatus new_value, Boolean isAutomatic) {
                // add on a LinkedBlockingQueue does not block and is thread-safe, so the worker
                // thread that reports is never held up.
                queue.add(new_value);
            }
        });
    }

    /** Waits for the status that ends the running search or load. */
    static WebStatus end(BlockingQueue<WebStatus> queue) throws InterruptedException {
        while (true) {
            // poll returns null if nothing arrives within 30 seconds, and the assert turns that
            // into a failure instead of a hang.
            WebStatus status = queue.poll(30, TimeUnit.SECONDS);
            assertNotNull("no end in 30 s", status);
            // Progress statuses for either a city search or a weather load are skipped; any other
            // status, errors included, ends the wait.
            if (status != WebStatus.UPDATING_CITY_PROGRESS_CHANGE && status != WebStatus.UPDATING_WEATHER_PROGRESS_CHANGE)
                return status;
        }
    }

    private WebStatus search(String text) throws InterruptedException {
        // The search text goes through this static field, which is set before loadCityList starts.
        LocalDataMng.InputCityName = text;
        WebProvider.loadCityList();
        return end(statuses);
    }

    private static CityInfo found(WeatherProviderType type) {
        // Returns the first city in the section for the given provider type; fail throws when no
        // section matches, so the trailing null only satisfies the compiler.
        for (ProviderCityList list : LocalDataMng.getCityList().getCityList())
            if (list.getProviderInfo().getType() == type)
                return list.getCityInfoList().get(0);
        fail("no " + type + " section");
        return null;
    }

    /** Chooses the city as SearchForm does when it is tapped, and loads its weather. */
    private WebStatus load(CityInfo city, int providerId) throws InterruptedException {
        SettingsMng settings = SettingsMng.instance();
        settings.setString(StringValue.CityName, city.getCityName());
        settings.setString(StringValue.CityId, city.getCityID());
        settings.setString(StringValue.WeatherProviderLink, city.getLink());
        // Demo mode and autolocation are switched off so that the stored weather can be checked
        // against the city chosen above.
        settings.setBool(BoolValue.IsDemo, false);
        settings.setBool(BoolValue.IsAutolocation, false);
        settings.setInt(IntValue.ProviderId, providerId);
        WebProvider.loadWeatherData();
        return end(statuses);
    }

    /** Four days with temperatures are stored, today among the first two. */
    private static void assertWeatherStored(int providerId, String cityId) {
        WeatherWeek week = LocalDataMng.getWeather();
        assertEquals(providerId, week.getProviderId());
        assertEquals(cityId, week.cityId);
        Date now = new Date();
        // getDate is the day of the month. Today may sit at index 0 or index 1, so a match at
        // either position passes.
        assertTrue(week.getDay(0).date.getDate() == now.getDate() || week.getDay(1).date.getDate() == now.getDate());
        for (int i = 0; i < 4; i++) {
            WeatherDay day = week.getDay(i);
            // VALUE_NONE marks a missing temperature, so each of the first four days needs both a
            // day value and a night value.
            assertNotEquals(WeatherCard.VALUE_NONE, day.day.getTemperche());
            assertNotEquals(WeatherCard.VALUE_NONE, day.night.getTemperche());
        }
    }

    @Test
    public void eachProviderFindsTheCityAndLoadsItsWeather() throws Exception {
        assertEquals(WebStatus.UPDATED_CITY, search("berg"));
        WeatherProviderType[] types = { WeatherProviderType.Accuweather, WeatherProviderType.Yr, WeatherProviderType.MyForecast };
        // These two arrays run in parallel: Accuweather loads with provider id 0, Yr with 1 and
        // MyForecast with 3.
        int[] ids = { 0, 1, 3 };
        for (int i = 0; i < types.length; i++) {
            CityInfo city = found(types[i]);
            assertEquals("Bergen", city.getCityName());
            assertTrue(city.getDescription(), city.getDescription().contains("Norway"));

            assertEquals(types[i].toString(), WebStatus.UPDATED_WEATHER, load(city, ids[i]));
            assertWeatherStored(ids[i], city.getCityID());
            // The check is repeated after a simulated new process, which shows the weather was
            // persisted and not just kept in memory.
            restartProcess();
            assertWeatherStored(ids[i], city.getCityID());
        }
    }

    @Test
    public void accuweatherFirstPageShowingTomorrowWithoutAFifthDayStillLoads() throws Exception {
        // Auckland's date runs a day ahead: its first page is tomorrow, and the site has no fifth day
        assertEquals(WebStatus.UPDATED_CITY, search("Auckland"));
        // load returns the first final status, which is discarded here; a second final status must
        // follow.
        load(found(WeatherProviderType.Accuweather), 0); // the fifth day's failure
        assertEquals(WebStatus.UPDATED_WEATHER, end(statuses));
        // Even without a fifth day, the day at index 3 still has its day card.
        assertNotNull(LocalDataMng.getWeather().getDay(3).day);
    }

    @Test
    public void zipCodeIsResolvedThroughAccuweather() throws Exception {
        assertEquals(WebStatus.UPDATED_CITY, search("62701"));
        assertEquals("Springfield", found(WeatherProviderType.Accuweather).getCityName());
        assertTrue(found(WeatherProviderType.Accuweather).getDescription().contains("Illinois"));
        // Yr takes no zip codes: it searched the name Accuweather gave
        assertEquals("Springfield", found(WeatherProviderType.Yr).getCityName());
    }

    @Test
    public void unknownNameIsNotFoundAndServerDownIsAnError() throws Exception {
        assertEquals(WebStatus.UPDATED_CITY_NOT_FOUND, search("Atlantis"));
        // A name that is not found leaves an empty city list, not the results of an earlier
        // search.
        assertTrue(LocalDataMng.getCityList().getCityList().isEmpty());

        // With the server stopped, the search and the load both fail. The load's city and provider
        // are set directly, because the failed search offers none.
        WeatherServer.stop();
        assertEquals(WebStatus.UPDATED_CITY_ERROR, search("Oslo"));
        SettingsMng.instance().setString(StringValue.CityId, "Oslo, Norway");
        SettingsMng.instance().setInt(IntValue.ProviderId, 3);
        WebProvider.loadWeatherData();
        assertEquals(WebStatus.UPDATED_WEATHER_ERROR, end(statuses));
        // After the failed load there is still no stored weather.
        assertNull(LocalDataMng.getWeather());
    }

    @Test
    public void versionCheckStoresTheOfferedVersion() {
        // No end() wait is needed here: the stored values are checked as soon as loadVersion
        // returns.
        WebProvider.loadVersion();
        assertEquals(31, SettingsMng.instance().getInt(IntValue.ServerVer).intValue());
        assertEquals("3.1", SettingsMng.instance().getString(StringValue.ServerVerName));
        // The time of the check must have been stamped within the last minute.
        assertTrue(System.currentTimeMillis() - SettingsMng.instance().getLong(LongValue.TimeOfLastVerUpdate) < 60000);
    }

    @Test
    public void aCityIsEqualOnlyToACityOfItsId() {
        CityInfo oslo = new CityInfo();
        oslo.CityID = "oslo";
        // equals must answer false, and not throw, for null or for an object that is not a
        // CityInfo.
        assertFalse(oslo.equals(null));
        assertFalse(oslo.equals(new Object()));
    }

    @Test
    public void aDecimalCommaIsReadAsAPoint() {
        // "21,6" is read as 21.6, and the expected 22 means getNumber itself rounds to the nearest
        // whole number; casting 21.6 alone would give 21.
        assertEquals(22, (int) Helper.getNumber("21,6 km/h"));
    }
}
