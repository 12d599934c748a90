package com.torlatra.animatedweather.widget;

import com.torlatra.animatedweather.settings.ISerializable;
import com.torlatra.animatedweather.settings.ValuesContainer;

/**
 * The settings of one placed widget, stored under keys of its own id.
 */
public class WidgetInfo implements ISerializable {
	private final int id;

	public Boolean IsEnabled = false;
	/** -1 the current conditions, 0 today, 1..3 days ahead. */
	public int DayOfWidget = 0;
	public Boolean ShowUpdateTime = false;
	/** The skin package; "" for the built-in look. */
	public String Skin = "";
	public int SkinSubId = 0;
	/** The activity the 4x2 widget's upper area opens; "" for the main screen. */
	public String Activity = "";

	public WidgetInfo(int id) {
		this.id = id;
	}

	public int GetId() {
		return id;
	}

	public Boolean restoreObject(ValuesContainer keeper, String root) {
		root += "_" + id;
		IsEnabled = keeper.getBool(root + "_IsEnabled", false);
		DayOfWidget = keeper.getInt(root + "_DayOfWidget", 0);
		ShowUpdateTime = keeper.getBool(root + "_ShowUpdateTime", false);
		Skin = keeper.getString(root + "_Skin", "");
		SkinSubId = keeper.getInt(root + "_SkinSubId", 0);
		Activity = keeper.getString(root + "_Activity", "");
		return true;
	}

	public ValuesContainer getData(ValuesContainer values, String root) {
		if (values == null) {
			values = new ValuesContainer();
		}
		root += "_" + id;
		values.setBool(root + "_IsEnabled", IsEnabled);
		values.setInt(root + "_DayOfWidget", DayOfWidget);
		values.setBool(root + "_ShowUpdateTime", ShowUpdateTime);
		values.setString(root + "_Skin", Skin);
		values.setInt(root + "_SkinSubId", SkinSubId);
		values.setString(root + "_Activity", Activity);
		return values;
	}
}
