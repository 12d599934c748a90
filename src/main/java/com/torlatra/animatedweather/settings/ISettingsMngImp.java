/*
 * Gets, sets and deletes int, float and string values by key, with each getter falling back to a
 * given default. It can also erase everything, dispose of itself, and swap the whole content as a
 * ValuesContainer.
 */
package com.torlatra.animatedweather.settings;

/**
 * Typed key-value store behind the settings.
 */
public interface ISettingsMngImp {
    void setInt(String newKey, Integer newValue);
    Integer getInt(String Key, Integer Default);
    void setFloat(String newKey, Float newValue);
    Float getFloat(String Key, Float Default);
    void setString(String newKey, String newValue);
    String getString(String Key, String Default);
    void delInt(String Key);
    void delFloat(String Key);
    void delString(String Key);
    void eraseAllData();
    void dispose();
    void setData(ValuesContainer data);
    ValuesContainer getData();
}
