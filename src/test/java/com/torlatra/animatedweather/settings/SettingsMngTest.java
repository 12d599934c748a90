/*
 * Checks what SettingsMng and LocalDataMng keep across restartProcess: plain settings, WidgetInfo
 * objects saved per widget id, and a WeatherWeek that has gaps. It also pins some details: an
 * empty string comes back as the same "" literal, an unset float reads as null, and
 * WeatherWeek.setDay fills the list with nulls up to the index it sets.
 */
package com.torlatra.animatedweather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlatra.animatedweather.AppTestCase;
import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.data.WeatherDay;
import com.torlatra.animatedweather.data.WeatherWeek;
import com.torlatra.animatedweather.enums.CloudType;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.FloatValue;
import com.torlatra.animatedweather.settings.values.StringValue;
import com.torlatra.animatedweather.widget.WidgetInfo;

import org.junit.Test;

public class SettingsMngTest extends AppTestCase {

    @Test
    public void settingWidgetAndWeatherSurviveANewProcess() throws Exception {
        SettingsMng.instance().setString(StringValue.CityName, "Bergen");
        SettingsMng.instance().setBool(BoolValue.IsF, true);
        WidgetInfo widget = new WidgetInfo(7);
        widget.IsEnabled = true;
        widget.DayOfWidget = 2;
        SettingsMng.instance().saveObject(widget);
        WeatherWeek week = new WeatherWeek();
        WeatherDay day = new WeatherDay();
        // With IsF on, a day temperature set as 71 °F reads back as 71.
        day.day.setTempercheF(71);
        day.day.cloudType = CloudType.strong;
        // Only index 1 is set, so after reloading the list has size 2 with null at index 0.
        week.setDay(1, day);
        week.cityId = "bergen-id";
        week.setProviderId(1);
        LocalDataMng.setWeather(week);

        restartProcess();

        assertEquals("Bergen", SettingsMng.instance().getString(StringValue.CityName));
        assertTrue(SettingsMng.instance().getBool(BoolValue.IsF));
        WidgetInfo restored = new WidgetInfo(7);
        SettingsMng.instance().restoreObject(restored);
        assertTrue(restored.IsEnabled);
        assertEquals(2, restored.DayOfWidget);
        WeatherWeek loaded = LocalDataMng.getWeather();
        assertEquals(2, loaded.list.size());
        assertNull(loaded.getDay(0));
        assertEquals(71, loaded.getDay(1).day.getTemperche());
        assertEquals(CloudType.strong, loaded.getDay(1).day.cloudType);
        assertEquals("bergen-id", loaded.cityId);
        assertEquals(1, loaded.getProviderId());
    }

    @Test
    public void emptyStringIsTheLiteralEvenFromStorage() throws Exception {
        // assertSame checks identity, so the getter must return the "" literal itself even when
        // nothing is stored.
        assertSame("", SettingsMng.instance().getString(StringValue.CityId));
        // This empty string is built at run time rather than written as a literal, so the second
        // assertSame shows storage hands back the literal.
        SettingsMng.instance().setString(StringValue.CityId, new String("x").substring(1));
        restartProcess();
        assertSame("", SettingsMng.instance().getString(StringValue.CityId));
    }

    @Test
    public void unsetFloatIsNullAndWidgetsKeepApart() throws Exception {
        // A float with no stored value reads as null, not as 0.
        assertNull(SettingsMng.instance().getFloat(FloatValue.Latitude));
        WidgetInfo first = new WidgetInfo(1);
        first.IsEnabled = true;
        SettingsMng.instance().saveObject(first);
        WidgetInfo second = new WidgetInfo(2);
        SettingsMng.instance().restoreObject(second);
        // Saving widget 1 must not affect widget 2, which restores with its defaults.
        assertEquals(false, second.IsEnabled);
        assertNull(LocalDataMng.getWeather());
    }

    @Test
    public void setDayGrowsTheWeek() {
        WeatherWeek week = new WeatherWeek();
        WeatherDay day = new WeatherDay();
        day.sunrise = "06:12";
        // setDay(5) on an empty week grows the list to six entries, with indexes 0 to 4 left null.
        week.setDay(5, day);
        assertEquals(6, week.list.size());
        assertSame(day, week.getDay(5));
        // The day card reports the sunrise that was set on its WeatherDay.
        assertEquals("06:12", week.getDay(5).day.getSunrise());
        assertNull(week.getDay(3));
        // Reading past the end returns null instead of throwing.
        assertNull(week.getDay(6));
    }
}
