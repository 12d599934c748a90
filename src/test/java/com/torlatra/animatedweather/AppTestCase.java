package com.torlatra.animatedweather;

import com.torlatra.animatedweather.data.LocalResources;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;

import org.junit.Before;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.List;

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
    }

    /** Drops the in-memory stores, so that they are read again from the device's storage. */
    public static void restartProcess() throws Exception {
        set(SettingsMng.class, "_instance", null);
        set(LocalDataMng.class, "_weather", null);
        set(LocalDataMng.class, "_weatherLoaded", false);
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
