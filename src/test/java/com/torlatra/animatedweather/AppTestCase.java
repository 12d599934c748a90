package com.torlatra.animatedweather;

import com.torlatra.animatedweather.data.LocalResources;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.weather_providers.WeatherProvider;

import org.junit.Before;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Base of the tests: each test starts from a fresh device, so the app's process-wide singletons
 * are built anew from it, as in a new process.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void newProcess() throws Exception {
        set(SettingsMng.class, "_instance", null);
        set(LocalDataMng.class, "_weather", null);
        set(LocalDataMng.class, "_weatherLoaded", false);
        set(LocalDataMng.class, "_cityList", null);
        LocalDataMng.InputCityName = "";
        set(LocalResources.class, "_instance", null);
        set(LocationMng.class, "_locationMng", null);
        set(Helper.class, "_proIsSetup", false);
        set(Helper.class, "_programList", null);
        set(Helper.class, "_programActivityList", null);
        ((List<?>) get(WebProvider.class, "_listners")).clear();
        set(WebProvider.class, "_lastCityStatus", null);
        set(WebProvider.class, "_isLoadingWeather", false);
        ((Map<?, ?>) get(WeatherProvider.class, "_requestCash")).clear();
    }

    /** Drops the in-memory stores, so that they are read again from the device's storage. */
    public static void restartProcess() throws Exception {
        set(SettingsMng.class, "_instance", null);
        set(LocalDataMng.class, "_weather", null);
        set(LocalDataMng.class, "_weatherLoaded", false);
    }

    /** Runs the main looper until the condition holds, as the app's worker threads report. */
    public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            org.junit.Assert.assertTrue("no " + what + " in 30 s", System.currentTimeMillis() < end);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object get(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
