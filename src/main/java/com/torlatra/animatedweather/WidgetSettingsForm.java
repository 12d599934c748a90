package com.torlatra.animatedweather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.widget.WidgetInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened by the launcher when a widget is placed: the day it shows, whether the update time
 * shows, the skin, and the app the 4x2 widget's clock area opens. OK enables the widget; Cancel
 * or Back leaves it disabled, and the launcher drops it.
 */
public class WidgetSettingsForm extends Activity {
	private int widgetId;
	private WidgetInfo widgetInfo;
	
	private Spinner spinnerDay;
	private CheckBox checkUpdateTime;
	private Spinner spinnerSkin;
	private Spinner spinnerProgram;
	
	private List<String> skins;
	private List<String> activities;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_settings);
		
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		setResult(RESULT_CANCELED, getResultIntent());
		
		widgetInfo = new WidgetInfo(widgetId);
		SettingsMng.instance().restoreObject(widgetInfo);
		
		// Position 0 is -1 (the current conditions), so a position is DayOfWidget + 1.
		List<String> days = new ArrayList<String>();
		days.add(ResourceManager.getText(R.string.now));
		days.add(ResourceManager.getText(R.string.day_0));
		days.add(ResourceManager.getText(R.string.day_1));
		days.add(ResourceManager.getText(R.string.day_2));
		days.add(ResourceManager.getText(R.string.day_3));
		spinnerDay = (Spinner) findViewById(R.id.widget_day);
		spinnerDay.setAdapter(getAdapter(days));
		spinnerDay.setSelection(widgetInfo.DayOfWidget + 1);
		
		checkUpdateTime = (CheckBox) findViewById(R.id.widget_show_update_time);
		checkUpdateTime.setChecked(widgetInfo.ShowUpdateTime);
		
		// In both lists position 0 is the built-in choice and position i the (i-1)th package or
		// activity, so an unknown stored value (indexOf -1) selects position 0.
		skins = Helper.getSkinList(this);
		List<String> skinNames = new ArrayList<String>();
		skinNames.add(ResourceManager.getText(R.string.widget_skin_builtin));
		skinNames.addAll(skins);
		spinnerSkin = (Spinner) findViewById(R.id.widget_skin);
		spinnerSkin.setAdapter(getAdapter(skinNames));
		spinnerSkin.setSelection(skins.indexOf(widgetInfo.Skin) + 1);
		
		activities = Helper.getProgramActivityList(this);
		List<String> programs = new ArrayList<String>();
		programs.add(ResourceManager.getText(R.string.widget_program_main));
		programs.addAll(Helper.getProgramList(this));
		spinnerProgram = (Spinner) findViewById(R.id.widget_program);
		spinnerProgram.setAdapter(getAdapter(programs));
		spinnerProgram.setSelection(activities.indexOf(widgetInfo.Activity) + 1);
		
		findViewById(R.id.widget_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				widgetInfo.IsEnabled = true;
				widgetInfo.DayOfWidget = spinnerDay.getSelectedItemPosition() - 1;
				widgetInfo.ShowUpdateTime = checkUpdateTime.isChecked();
				widgetInfo.Skin = (spinnerSkin.getSelectedItemPosition() == 0) ? "" : skins.get(spinnerSkin.getSelectedItemPosition() - 1);
				widgetInfo.Activity = (spinnerProgram.getSelectedItemPosition() == 0) ? "" : activities.get(spinnerProgram.getSelectedItemPosition() - 1);
				SettingsMng.instance().saveObject(widgetInfo);
				WidgetManager.updateWidget();
				
				setResult(RESULT_OK, getResultIntent());
				finish();
			}
		});
		
		findViewById(R.id.widget_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private Intent getResultIntent()
	{
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return result;
	}
	
	private ArrayAdapter<String> getAdapter(List<String> items)
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
}
