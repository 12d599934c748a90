/*
 * Runs the app once off-device and reports what it shows. It starts the local weather server and,
 * if a city is given in a system property, searches for it and chooses it. It then launches the
 * main screen, advances about four seconds of frames, saves a picture of the window, and prints
 * the city, day, part and weather shown. chooseCity and await share the volatile status field: a
 * WebProvider listener writes it, and the polling loop reads it. The city is chosen before launch
 * so that the screen starts with it stored.
 */
package com.torlatra.animatedweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torlatra.animatedweather.data.CityInfo;
import com.torlatra.animatedweather.data.ProviderCityList;
import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.enums.WebStatus;
import com.torlatra.animatedweather.interfaces.IOnWebStatusChange;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.IntValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start (README): starts the stand-in server, optionally chooses the city -Dcity= as
 * SearchForm does, launches the launcher activity, lets it animate, saves target/screen.png and
 * prints what the screen shows. Run with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(AppTestRunner.class)
public class Start {
    /**
     * The last end status reported; null while waiting, and reset before each new wait.
     */
    private volatile WebStatus status = null;

    @Test
    public void start() throws Exception {
        stubserver.WeatherServer.start();
        String city = System.getProperty("city", "");
        if (!city.isEmpty())
            chooseCity(city);

        AnimatedWeather screen = Robolectric.buildActivity(com.torlatra.animatedweather.free.AnimatedWeather.class).setup().get();
        // four seconds of frames; Mover reads the wall clock, which Robolectric leaves running
        for (int i = 0; i < 4000 / AnimatedWeather.FRAME; i++) {
            Thread.sleep(AnimatedWeather.FRAME);
            ShadowLooper.idleMainLooper(AnimatedWeather.FRAME, TimeUnit.MILLISECONDS);
        }

        // Drawing the decor view captures the title bar and the animation together.
        View decor = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        WeatherCard card = screen.chosenCard();
        SettingsMng settings = SettingsMng.instance();
        System.out.println("Screen:      " + png.getAbsolutePath());
        System.out.println("City:        " + (AnimatedWeather.isDemo() ? "none, the presentation runs" : settings.getString(StringValue.CityName)));
        System.out.println("Provider:    " + LocalDataMng.getWeatherProviderInfo().getName());
        System.out.println("Day:         " + (screen.chosenDay() == null ? "-" : Helper.getDateString(screen, screen.chosenDay().date)));
        System.out.println("Part of day: " + ResourceManager.getText(AnimatedWeather.PART_NAMES[screen.part]));
        // VALUE_NONE marks a missing temperature, which is printed as a dash.
        System.out.println("Temperature: " + (card == null || card.getTemperche() == WeatherCard.VALUE_NONE ? "-" : card.getTemperche() + card.getTempercheEd()));
        if (card != null)
            System.out.println("Weather:     " + card.cloudType + " clouds, " + card.precipitationType + (card.isLighting ? ", lightning" : "") + ", \"" + card.description + "\"");
    }

    /** As SearchForm: search the name, take the first city found, load its weather. */
    private void chooseCity(String name) throws Exception {
        WebProvider.addListner(new IOnWebStatusChange() {
            public void UpdateStatusIsChanged(WebStatus new_value, Boolean isAutomatic) {
                // Progress steps are skipped, so status only ever holds an end state of the search
                // or the load.
                if (new_value != WebStatus.UPDATING_CITY_PROGRESS_CHANGE && new_value != WebStatus.UPDATING_WEATHER_PROGRESS_CHANGE)
                    status = new_value;
            }
        });
        LocalDataMng.InputCityName = name;
        WebProvider.loadCityList();
        // 1200 tries of at least 50 ms each, about a minute at most.
        if (await(1200) != WebStatus.UPDATED_CITY)
            throw new AssertionError("city search for \"" + name + "\" ended with " + status);
        // The first provider's first city, since the results are grouped by provider.
        ProviderCityList list = LocalDataMng.getCityList().getCityList().get(0);
        CityInfo info = list.getCityInfoList().get(0);
        SettingsMng settings = SettingsMng.instance();
        settings.setString(StringValue.CityName, info.getCityName());
        settings.setString(StringValue.CityId, info.getCityID());
        settings.setString(StringValue.WeatherProviderLink, info.getLink());
        settings.setInt(IntValue.ProviderId, list.getProviderInfo().getId());
        settings.setBool(BoolValue.IsDemo, false);
        settings.setBool(BoolValue.IsAutolocation, false);
        // Cleared so the search's end status is not mistaken for the weather load's.
        status = null;
        WebProvider.loadWeatherData();
        WebStatus end = await(1200);
        // A day whose pages fail is told at once, while the load goes on with the other days.
        if (end == WebStatus.UPDATED_WEATHER_ERROR) {
            status = null;
            // A second wait of up to 200 tries, about ten seconds, accepts a later
            // UPDATED_WEATHER.
            if (await(200) == WebStatus.UPDATED_WEATHER)
                end = status;
        }
        if (end != WebStatus.UPDATED_WEATHER)
            throw new AssertionError("weather load for " + info.getCityName() + " ended with " + end);
    }

    private WebStatus await(int tries) throws InterruptedException {
        // Stops once status is set or the tries run out; on timeout it returns null.
        for (int i = 0; i < tries && status == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return status;
    }
}
