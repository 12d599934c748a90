/*
 * Keeps settings in three in-memory hash maps, one each for int, string and float values, and
 * serves typed get and set calls from them. Longs are stored as decimal strings in the string map
 * and booleans as 1 or 0 in the int map, so those types share keys with strings and ints. Each
 * getter returns the caller's default when the key is absent. setData merges another container
 * into this one, and getData hands out this same object, not a copy.
 */
package com.torlatra.animatedweather.settings;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ValuesContainer implements ISettingsMngImp {
    /**
     * Holds plain ints and also booleans, which are stored as 1 or 0.
     */
    HashMap<String, Integer>  _int    = null;
    HashMap<String, String>   _string = null;
    HashMap<String, Float>    _float  = null;

    public ValuesContainer() {
        _int    = new HashMap<String, Integer>();
        _string = new HashMap<String, String>();
        _float  = new HashMap<String, Float>();
    }

    /**
     * The long goes into the string map, so setString and setLong with the same key overwrite each
     * other.
     */
    public void setLong(String newKey, Long newValue) {
        Log.v("newKey   = ", newKey);
        Log.v("newValue = ", newValue.toString());
        _string.put(newKey, newValue.toString());
    }

    public Long getLong(String Key, Long Default) {
        Long value = Default;
        // Long.parseLong throws NumberFormatException when the string stored under this key is not
        // a decimal number, for example one written by setString.
        if (_string.containsKey(Key))
             value = Long.parseLong(_string.get(Key));
        return value;
    }


    public void setBool(String newKey, Boolean newValue) {
        Log.v("newKey   = ", newKey);
        Log.v("newValue = ", newValue.toString());
        _int.put(newKey, (newValue ? 1 : 0));
    }

    public Boolean getBool(String Key, Boolean Default) {
        Boolean value = Default;
        if (_int.containsKey(Key)) {
            // Only a stored 1 reads as true; any other int under the key, such as 2, reads as
            // false.
            value  = _int.get(Key) == 1;
        }
        return value;
    }


    @Override
    public void setInt(String newKey, Integer newValue) {
        Log.v("newKey   = ", newKey);
        Log.v("newValue = ", newValue.toString());
        _int.put(newKey, newValue);
    }

    @Override
    public Integer getInt(String Key, Integer Default) {
        Integer value = Default;
        if (_int.containsKey(Key))
             value = _int.get(Key);
        return value;
    }

    @Override
    public void setFloat(String newKey, Float newValue) {
        Log.v("newKey   = ", newKey);
        Log.v("newValue = ", newValue.toString());
        _float.put(newKey, newValue);
    }

    @Override
    public Float getFloat(String Key, Float Default) {
        Float value = Default;
        if (_float.containsKey(Key))
             value = _float.get(Key);
        return value;
    }

    @Override
    public void setString(String newKey, String newValue) {
        Log.v("newKey   = ", newKey);
        Log.v("newValue = ", newValue.toString());
        _string.put(newKey, newValue);
    }

    @Override
    public String getString(String Key, String Default) {
        String value = Default;
        if (_string.containsKey(Key))
             value = _string.get(Key);
        return value;
    }

    /**
     * There is no separate delete for longs or booleans: delString removes a long and delInt
     * removes a boolean.
     */
    @Override
    public void delInt(String Key) {
        _int.remove(Key);
    }

    @Override
    public void delFloat(String Key) {
        _float.remove(Key);
    }

    @Override
    public void delString(String Key) {
        _string.remove(Key);
    }

    @Override
    public void eraseAllData() {
        _int.clear();
        _float.clear();
        _string.clear();
    }

    @Override
    public void dispose() {
        eraseAllData();
    }

    /**
     * Returns the live map, so changes made through it change this container.
     */
    public Map <String, Integer> getIntValues() {
        return _int;
    }

    public Map <String, String> getStringValues() {
        return _string;
    }

    public Map <String, Float> getFloatValues() {
        return _float;
    }

    @Override
    public void setData(ValuesContainer data) {
        _int   .putAll(data.getIntValues());
        _string.putAll(data.getStringValues());
        _float .putAll(data.getFloatValues());
    }

    @Override
    public ValuesContainer getData() {
        return this;
    }
}
