/*
 * A single instance, created lazily, copies every stored preference into an in-memory
 * ValuesContainer when it is built, dropping each key's two-character type prefix. Getters read
 * only that copy. Every setter and saveObject updates the copy and then rewrites the whole
 * preferences file. ISerializable objects are stored under their class's simple name, so
 * restoreObject and saveObject share keys for the same class.
 */
package com.torlatra.animatedweather.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlatra.animatedweather.WeatherApplication;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.FloatValue;
import com.torlatra.animatedweather.settings.values.IntValue;
import com.torlatra.animatedweather.settings.values.LongValue;
import com.torlatra.animatedweather.settings.values.StringValue;

import java.util.Map;

/**
 * Process-wide settings: a ValuesContainer kept in the device's shared preferences, written
 * through on every change so that another process (a widget update) reads the same values.
 */
public class SettingsMng {
    /**
     * The name of the shared preferences file that holds every setting.
     */
    private static final String PREFS_NAME = "settings";
    private static SettingsMng _instance = null;

    /**
     * The only types written to disk are the int, float and string maps of this container.
     */
    private final ValuesContainer _values = new ValuesContainer();
    private final SharedPreferences _prefs;

    private SettingsMng() {
        // The application context must already be available before the first instance() call.
        _prefs = WeatherApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : _prefs.getAll().entrySet()) {
            // Drops the type prefix, so "i_UpdatePeriod" becomes "UpdatePeriod".
            String key = entry.getKey().substring(2);
            // Any prefix other than 'i' or 'f' is read as a string, which matches the "s_" that
            // store writes.
            switch (entry.getKey().charAt(0)) {
            case 'i':
                _values.getIntValues().put(key, (Integer) entry.getValue());
                break;
            case 'f':
                _values.getFloatValues().put(key, (Float) entry.getValue());
                break;
            default:
                _values.getStringValues().put(key, (String) entry.getValue());
            }
        }
    }

    /**
     * Synchronized so that two threads cannot each build and load their own instance.
     */
    public static synchronized SettingsMng instance() {
        if (_instance == null) {
            _instance = new SettingsMng();
        }
        return _instance;
    }

    private void store() {
        // Clearing first removes any key that is no longer in _values before everything is written
        // again.
        SharedPreferences.Editor editor = _prefs.edit().clear();
        for (Map.Entry<String, Integer> entry : _values.getIntValues().entrySet())
            editor.putInt("i_" + entry.getKey(), entry.getValue());
        for (Map.Entry<String, Float> entry : _values.getFloatValues().entrySet())
            editor.putFloat("f_" + entry.getKey(), entry.getValue());
        for (Map.Entry<String, String> entry : _values.getStringValues().entrySet())
            editor.putString("s_" + entry.getKey(), entry.getValue());
        // commit writes synchronously, so the file is up to date when the setter returns.
        editor.commit();
    }

    /**
     * Every flag other than IsShowUpdateDialog defaults to false.
     */
    public synchronized Boolean getBool(BoolValue key) {
        // The update dialog is shown until the user ticks "don't show again".
        return _values.getBool(key.toString(), key == BoolValue.IsShowUpdateDialog);
    }

    public synchronized void setBool(BoolValue key, Boolean value) {
        _values.setBool(key.toString(), value);
        store();
    }

    public synchronized Integer getInt(IntValue key) {
        // An unset int reads as 0; for example, an unset UpdatePeriod means reload by hand only.
        return _values.getInt(key.toString(), 0);
    }

    public synchronized void setInt(IntValue key, Integer value) {
        _values.setInt(key.toString(), value);
        store();
    }

    /**
     * Callers compare the result with "" by reference, so an empty value is always the literal.
     */
    public synchronized String getString(StringValue key) {
        String value = _values.getString(key.toString(), "");
        return value.isEmpty() ? "" : value;
    }

    public synchronized void setString(StringValue key, String value) {
        _values.setString(key.toString(), value);
        store();
    }

    public synchronized Long getLong(LongValue key) {
        // An unset long reads as 0L.
        return _values.getLong(key.toString(), 0L);
    }

    public synchronized void setLong(LongValue key, Long value) {
        _values.setLong(key.toString(), value);
        store();
    }

    /**
     * Null while the value was never set.
     */
    public synchronized Float getFloat(FloatValue key) {
        return _values.getFloat(key.toString(), null);
    }

    public synchronized void setFloat(FloatValue key, Float value) {
        _values.setFloat(key.toString(), value);
        store();
    }

    public synchronized Boolean restoreObject(ISerializable obj) {
        // The root is the class's simple name, so a WeatherWeek reads "WeatherWeek_count" and
        // related keys. Renaming the class would leave its stored data unreachable.
        return obj.restoreObject(_values, obj.getClass().getSimpleName());
    }

    public synchronized void saveObject(ISerializable obj) {
        // Only saving persists; restoreObject reads the in-memory copy and writes nothing.
        obj.getData(_values, obj.getClass().getSimpleName());
        store();
    }
}
