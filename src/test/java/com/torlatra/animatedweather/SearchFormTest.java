/*
 * Robolectric tests of the city search screen. Before each test, the local WeatherServer is
 * started and a queue is registered to collect WebProvider status changes; search waits on that
 * queue before reading the list. Location tests enable the network provider, replace the geocoder
 * with DeviceGeocoder, and send a position only after the app has asked for updates. waitFor runs
 * the main looper while the app's worker threads report. Tests that choose a city wait until
 * LocalDataMng holds weather for that city's id.
 */
package com.torlatra.animatedweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.FloatValue;
import com.torlatra.animatedweather.settings.values.IntValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import com.torlatra.animatedweather.enums.WebStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import stubserver.WeatherServer;

/** The city search screen against the stand-in servers. */
public class SearchFormTest extends AppTestCase {
    private SearchForm form;
    private ListView list;
    /**
     * The queue handed to WebProviderTest's listen before each test and to its end after each
     * search.
     */
    private final BlockingQueue<WebStatus> statuses = new LinkedBlockingQueue<WebStatus>();

    @Before
    public void open() {
        WeatherServer.start();
        WebProviderTest.listen(statuses);
    }

    private void openForm() {
        form = Robolectric.buildActivity(SearchForm.class).setup().get();
        // Looked up once per form; later assertions read whatever adapter the form has set on it
        // by then.
        list = form.findViewById(R.id.TxtList);
    }

    private void search(String text) throws Exception {
        ((EditText) form.findViewById(R.id.TxtCity)).setText(text);
        // Waiting on the status queue and then idling the main looper lets the results reach the
        // list before the test reads it.
        form.findViewById(R.id.BtnSearch).performClick();
        WebProviderTest.end(statuses);
        ShadowLooper.idleMainLooper();
    }

    private String row(int position) {
        ListAdapter adapter = list.getAdapter();
        // Rows come in two layouts: a plain TextView, or a composite row whose title is
        // list_complex_title.
        View view = adapter.getView(position, null, list);
        return view instanceof TextView ? ((TextView) view).getText().toString()
                : ((TextView) view.findViewById(R.id.list_complex_title)).getText().toString();
    }

    private void waitForWeather(String cityId) throws Exception {
        // Both the weather and its cityId are checked, so weather stored for another city does not
        // end the wait.
        waitFor("weather", () -> LocalDataMng.getWeather() != null && cityId.equals(LocalDataMng.getWeather().cityId));
    }

    @Test
    public void searchByNameGroupsByProviderAndChoosingOneLoadsIt() throws Exception {
        openForm();
        search("madrid");
        // Six rows: provider names at 0, 2 and 4, each followed by its city.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Accuweather.com", row(0));
        assertEquals("Madrid", row(1));
        assertEquals("Yr.no", row(2));
        assertEquals("MyForecast", row(4));

        // Row 3 is the Yr.no city; choosing it stores the city with provider id 1, leaves demo
        // mode, closes the form and starts the weather load.
        list.performItemClick(null, 3, 3);
        assertTrue(form.isFinishing());
        assertEquals("Madrid", SettingsMng.instance().getString(StringValue.CityName));
        assertEquals(1, (int) SettingsMng.instance().getInt(IntValue.ProviderId));
        assertFalse(SettingsMng.instance().getBool(BoolValue.IsDemo));
        waitForWeather(SettingsMng.instance().getString(StringValue.CityId));
    }

    @Test
    public void noMatchAndEmptyFieldAreTold() throws Exception {
        openForm();
        search("Atlantis");
        assertEquals("Location not found", ShadowToast.getTextOfLatestToast());
        // With no match, no adapter is set at all.
        assertEquals(null, list.getAdapter());
        // An empty name is reported as a connection error, not as no match.
        search("");
        assertEquals("Error connecting to the server", ShadowToast.getTextOfLatestToast());
    }

    /** The device's geocoder: the address it knows for any position. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so a test sets the answer before the app asks; null means the geocoder knows no
         * address.
         */
        static Address address = null;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns an empty list, never null, when no address is set.
            return address == null ? new ArrayList<Address>() : Arrays.asList(address);
        }
    }

    private static LocationManager locationOn() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is turned on; it is also the provider of the fix
        // devicePosition sends.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locations;
    }

    /** Sets the device's position once the app asks for location updates. */
    private static void devicePosition(double latitude, double longitude) throws Exception {
        LocationManager locations = locationOn();
        // The fix is sent only once a listener is registered; sent earlier, it would reach no one.
        waitFor("location request", () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Location position = new Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        shadowOf(locations).simulateLocation(position);
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void deviceLocationFillsTheFieldAndSearchesIt() throws Exception {
        // an address without a locality is named by its feature
        DeviceGeocoder.address = new Address(Locale.ENGLISH);
        DeviceGeocoder.address.setFeatureName("Oslo");
        locationOn();
        openForm();
        // Kept so its message can be read after the fix arrives.
        ProgressDialog waitDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        devicePosition(59.9, 10.7);

        waitFor("city name", () -> "Oslo".equals(((EditText) form.findViewById(R.id.TxtCity)).getText().toString()));
        // The wait dialog's message shows the latitude of the fix.
        assertTrue(shadowOf(waitDialog).getMessage().toString().contains("59.9"));
        waitFor("search of it", () -> list.getAdapter() != null);
        assertEquals("Oslo", row(1));
        // The fix's latitude is also stored in settings, as a float.
        assertEquals(59.9f, SettingsMng.instance().getFloat(FloatValue.Latitude), 0.001f);
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void withoutAGeocoderAnswerMyForecastNamesThePosition() throws Exception {
        // With no geocoder address, the name for the position comes from the MyForecast search of
        // the coordinates.
        DeviceGeocoder.address = null;
        LocationManager locations = locationOn();
        LocationMng.instance().startSearch();
        waitFor("location request", () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // a new search replaces the last one's location request, and the fix ends it
        List<LocationListener> first = shadowOf(locations).getLocationUpdateListeners();
        LocationMng.instance().startSearch();
        waitFor("new request", () -> !shadowOf(locations).getLocationUpdateListeners().equals(first));
        // Only the new request remains registered.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        devicePosition(40.4, -3.7);
        waitFor("city name", () -> "Madrid".equals(LocationMng.instance().getCityName()));
        // The fix also removes the remaining request.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void cancellingTheLocationSearchTellsPositionNotFound() {
        openForm();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Position not found", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aClosedFormLeavesNoWebListener() throws Exception {
        List<?> listeners = (List<?>) get(WebProvider.class, "_listners");
        int before = listeners.size();
        // After setup and destroy, the listener count must be back where it was, so the form
        // unregisters itself by the time it is destroyed.
        Robolectric.buildActivity(SearchForm.class).setup().destroy();
        assertEquals(before, listeners.size());
    }

    @Test
    public void autolocationLoadsWeatherForTheCoordinates() throws Exception {
        // Coordinates stored beforehand are what the autolocation load uses.
        SettingsMng.instance().setFloat(FloatValue.Latitude, 60.39f);
        SettingsMng.instance().setFloat(FloatValue.Longitude, 5.32f);
        openForm();
        form.findViewById(R.id.buttonAutolocation).performClick();
        assertTrue(form.isFinishing());
        assertTrue(SettingsMng.instance().getBool(BoolValue.IsAutolocation));
        // Autolocated weather is stored under the city id Autolocation; the name Bergen and
        // provider id 3 come from the load.
        waitForWeather("Autolocation");
        assertEquals("Bergen", SettingsMng.instance().getString(StringValue.CityName));
        assertEquals(3, LocalDataMng.getWeather().getProviderId());
    }

    @Test
    public void infoPanelShowsTheChosenCityAndOpensTheProvidersPage() {
        // With a city stored, the info panel is visible and names it; provider id 1 shows as
        // Yr.no.
        SettingsMng.instance().setString(StringValue.CityId, "oslo");
        SettingsMng.instance().setString(StringValue.CityName, "Oslo");
        SettingsMng.instance().setInt(IntValue.ProviderId, 1);
        openForm();
        assertEquals(View.VISIBLE, form.findViewById(R.id.LinearLayoutInfo).getVisibility());
        assertEquals("Yr.no", ((TextView) form.findViewById(R.id.TextViewProvider)).getText().toString());
        assertEquals("Oslo", ((TextView) form.findViewById(R.id.TextViewCity)).getText().toString());
        form.findViewById(R.id.LinearLayoutInfo).performClick();
        // Clicking the panel opens the provider's web page.
        assertEquals("http://www.Yr.no", shadowOf(form).getNextStartedActivity().getDataString());
    }
}
