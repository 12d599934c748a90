/*
 * Builds the settings screen from the preference XML, fills its lists and two code-built
 * checkboxes, and wires a change listener to each so that every user choice is written straight
 * into SettingsMng or LocalDataMng. The lists use the same localized strings as both entries and
 * values, so each listener works out the choice by comparing text. init() runs last in onCreate
 * and copies the stored settings back into the widgets. Update periods shorter than six hours are
 * only accepted when LicenseManager.getCurentState() returns 1; otherwise the six-hour period is
 * stored and a dialog offers the paid version.
 */
package com.torlatra.animatedweather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.IntValue;

public class PreferenceForm extends PreferenceActivity 
{
	private ListPreference listUnit;	
    private ListPreference timeFormat;    
    private ListPreference listUpdTime;
    private Preference updateVer;
    
    private CheckBoxPreference checkboxWifi;
    private CheckBoxPreference checkboxFps;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        // The XML has to be inflated before any findPreference call, and it must contain the keys
        // looked up below, or those casts get null.
        addPreferencesFromResource(R.xml.preference); 

        // Entries and entry values are the same localized strings, so the listener gets the
        // display text as newValue; index 0 is F and index 1 is C, which init() relies on.
        CharSequence[] cs = new CharSequence[2];
        cs[0] = ResourceManager.getText(R.string.F);
        cs[1] = ResourceManager.getText(R.string.C);
        
    	listUnit = (ListPreference) findPreference("tempUnit");
    	listUnit.setEntries(cs);    	
    	listUnit.setEntryValues(cs);
       
        listUnit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference pref, Object newValue) 
			{				
				// The comparison ignores case, and any value that does not match the F text is
				// treated as Celsius.
				if (((String)newValue).compareToIgnoreCase(ResourceManager.getText( R.string.F)) == 0)
				{
					SettingsMng.instance().setBool(BoolValue.IsF, true);
					((ListPreference)PreferenceForm.this.findPreference("tempUnit")).setSummary(R.string.F);
					// The widget is refreshed at once so that it shows the new unit.
					WidgetManager.updateWidget();
				}
				else
				{
					SettingsMng.instance().setBool(BoolValue.IsF, false);
					((ListPreference)PreferenceForm.this.findPreference("tempUnit")).setSummary(R.string.C);
					WidgetManager.updateWidget();
				}
				
				// Returning true lets the ListPreference accept and keep the selected value.
				return true;
			}
		});
        
        // The literal "24" here must match the listener's comparison and the summaries set in
        // init().
        cs = new CharSequence[2];
        cs[0] = "24";
        cs[1] = "AM/PM";
        
        timeFormat = (ListPreference) findPreference("timeFormat");
        timeFormat.setEntries(cs);
        timeFormat.setEntryValues(cs);
        
        timeFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference pref, Object newValue) 
			{				
				if (((String)newValue).compareToIgnoreCase("24") == 0)
				{
					SettingsMng.instance().setBool(BoolValue.Is24HourFormat, true);
					((ListPreference)PreferenceForm.this.findPreference("timeFormat")).setSummary("24");
					WidgetManager.updateWidget();
				}
				else
				{
					SettingsMng.instance().setBool(BoolValue.Is24HourFormat, false);
					((ListPreference)PreferenceForm.this.findPreference("timeFormat")).setSummary("AM/PM");
					WidgetManager.updateWidget();
				}
				
				return true;
			}
		});
        
        // The order of this array fixes the value indexes 0 to 5 that the listener and init() pass
        // to setValueIndex.
        cs = new CharSequence[6];
        cs[0] = ResourceManager.getText(R.string.updManual);
        cs[1] = ResourceManager.getText(R.string.upd1);
        cs[2] = ResourceManager.getText(R.string.upd3);
        cs[3] = ResourceManager.getText(R.string.upd6);
        cs[4] = ResourceManager.getText(R.string.upd12);
        cs[5] = ResourceManager.getText(R.string.upd24);
           
        listUpdTime = (ListPreference) findPreference("listUpdTime");
        listUpdTime.setEntries(cs);
        listUpdTime.setEntryValues(cs);
        
        listUpdTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference pref, Object newValue) 
			{				
				// These are separate ifs rather than else-ifs, but each value matches at most one
				// of them.
				if (((String)newValue).compareToIgnoreCase(ResourceManager.getText(R.string.updManual)) == 0)
				{					
					// Stored periods by entry are 0 for manual, then 60, 180, 360, 720 and 1440;
					// init() switches on exactly these numbers.
					LocalDataMng.setUpdatePeriod(0);
					((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setSummary(R.string.updManual);
				}
				
				// Short update periods are only available with a full license
				if (((String)newValue).compareToIgnoreCase(ResourceManager.getText(R.string.upd1)) == 0)
				{
					// For example, choosing upd1 when the state is not 1 stores 360, shows the
					// upd6 summary, selects index 3 and opens the buy dialog.
					if(LicenseManager.getCurentState() == 1)
						{
							LocalDataMng.setUpdatePeriod(60);
							((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setSummary(R.string.upd1);
						}
						else {
							LocalDataMng.setUpdatePeriod(360);
							((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setSummary(R.string.upd6);
							((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setValueIndex(3);
							showBuyDialog();
						}
				}
				
				if (((String)newValue).compareToIgnoreCase(ResourceManager.getText(R.string.upd3)) == 0)
				{
					if(LicenseManager.getCurentState() == 1)
						{
							LocalDataMng.setUpdatePeriod(180);
							((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setSummary(R.string.upd3);
						}
						else {
							LocalDataMng.setUpdatePeriod(360);
							((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setSummary(R.string.upd6);
							((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setValueIndex(3);
							showBuyDialog();
						}
				}
				
				if (((String)newValue).compareToIgnoreCase(ResourceManager.getText(R.string.upd6)) == 0)
				{
					LocalDataMng.setUpdatePeriod(360);
					((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setSummary(R.string.upd6);
				}
				
				if (((String)newValue).compareToIgnoreCase(ResourceManager.getText(R.string.upd12)) == 0)
				{
					LocalDataMng.setUpdatePeriod(720);
					((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setSummary(R.string.upd12);
				}
				
				if (((String)newValue).compareToIgnoreCase(ResourceManager.getText(R.string.upd24)) == 0)
				{
					LocalDataMng.setUpdatePeriod(1440);
					((ListPreference)PreferenceForm.this.findPreference("listUpdTime")).setSummary(R.string.upd24);
				}
				
				return true;
			}
		});
           
        // The checkboxes are created in code and added to categories from the XML; their checked
        // state is set only by init() from SettingsMng.
        checkboxWifi = new CheckBoxPreference(this);
        checkboxWifi.setTitle(R.string.wifiOnly);
        PreferenceCategory updSett = (PreferenceCategory)findPreference("updateSettings");
        updSett.addPreference(checkboxWifi);
        
        checkboxWifi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference pref, Object newValue) 
			{				
				// A CheckBoxPreference passes its new state as a Boolean, so the cast holds.
				SettingsMng.instance().setBool(BoolValue.IsWifiUpdateOnly, (Boolean)newValue);
				
				return true;
			}
		});
        
        checkboxFps = new CheckBoxPreference(this);
        checkboxFps.setTitle(R.string.show_fps);
        PreferenceCategory advSett = (PreferenceCategory)findPreference("advancedSettings");
        advSett.addPreference(checkboxFps);
        
        checkboxFps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference pref, Object newValue) 
			{				
				SettingsMng.instance().setBool(BoolValue.IsShowFps, (Boolean)newValue);
				
				return true;
			}
		});
        
        updateVer = findPreference("updateVer");
        // A click only starts the version check; returning true marks the click as handled.
        updateVer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
			public boolean onPreferenceClick(Preference preference) 
			{
				TryUpdateVer();				
				return true;
			}        	
        });
        
        // init() has to run after every field above is assigned, because it sets summaries and
        // values on all of them.
        init();
    }
    
    /**
     * Shows a dialog that cannot be dismissed with the back key; one button opens the store page
     * and the other closes the dialog.
     */
    private void showBuyDialog(){
    	
    	try {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setMessage(ResourceManager.getText(R.string.frq_question))
    	    .setCancelable(false)
    	    .setNegativeButton(ResourceManager.getText(R.string.buyPro),
    	            new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int id) {
				          // LicenseManager decides which of the two store URIs is used;
				          // ACTION_VIEW passes it to whichever app handles that URI.
				          Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( LicenseManager.isAmazon()
				        		  ? "http://www.amazon.com/gp/mas/dl/android?p=com.torlatra.animatedweather"
				        		  : "market://details?id=com.torlatra.animatedweather") );
                		  startActivity(myIntent);
    	                }
    	            })
    	    .setPositiveButton(ResourceManager.getText(R.string.cancel),
    	            new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int id) {
    	                    dialog.cancel();
    	                }
    	            });
    	    AlertDialog alert = builder.create();
    	    alert.show();
		} catch (Exception e) {			
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Copies stored settings into the widgets: summaries and selected indexes for the lists, and
     * checked state for the checkboxes.
     */
    private void init()
    {
    	if (SettingsMng.instance().getBool(BoolValue.IsF))
    	{
    		listUnit.setSummary(R.string.F);
    		listUnit.setValueIndex(0);
    	}
    	else
    	{
    		listUnit.setSummary(R.string.C);
    		listUnit.setValueIndex(1);
    	}
    	
    	if (SettingsMng.instance().getBool(BoolValue.Is24HourFormat))
    	{
    		timeFormat.setSummary("24");
    		timeFormat.setValueIndex(0);
    	}
    	else
    	{
    		timeFormat.setSummary("AM/PM");
    		timeFormat.setValueIndex(1);
    	}
    	
    	// A stored period not among these cases hits default, which leaves the list's summary and
    	// selection as they are.
    	switch (LocalDataMng.getUpdatePeriod())
        {    	
    	case 0:
    		listUpdTime.setSummary(R.string.updManual);
    		listUpdTime.setValueIndex(0);
    		break;
    	
    	case 60:
    		if(LicenseManager.getCurentState() == 1){
    			listUpdTime.setSummary(R.string.upd1);
    			listUpdTime.setValueIndex(1);
    		}
    		else { 
    			// The downgrade to 360 is saved as well, so the stored period matches what the
    			// screen shows.
    			LocalDataMng.setUpdatePeriod(360);
    			listUpdTime.setSummary(R.string.upd6);
    			listUpdTime.setValueIndex(3);
    		}
    		break;
    		
    	case 180:
    		if(LicenseManager.getCurentState() == 1){
    			listUpdTime.setSummary(R.string.upd3);
    			listUpdTime.setValueIndex(2);
    		}
    		else {
    			LocalDataMng.setUpdatePeriod(360);
    			listUpdTime.setSummary(R.string.upd6);
    			listUpdTime.setValueIndex(3);
    		}
    		break;
    		
    	case 360:
    		listUpdTime.setSummary(R.string.upd6);
    		listUpdTime.setValueIndex(3);
    		break;
    		
    	case 720:
    		listUpdTime.setSummary(R.string.upd12);
    		listUpdTime.setValueIndex(4);
    		break;
    		
    	case 1440:
    		listUpdTime.setSummary(R.string.upd24);
    		listUpdTime.setValueIndex(5);
    		break;

    	default:
    		break;
        }
    	
    	checkboxWifi.setChecked(SettingsMng.instance().getBool(BoolValue.IsWifiUpdateOnly));
    	checkboxFps.setChecked(SettingsMng.instance().getBool(BoolValue.IsShowFps));
    }
    
    /**
     * Calls WebProvider.loadVersion(), then reads ServerVer from settings and compares it with the
     * local version number.
     */
    private void TryUpdateVer() {

		WebProvider.loadVersion();
		Integer serVer = SettingsMng.instance().getInt(
				IntValue.ServerVer);

		// For example, a ServerVer of 5 against an IntVer of 4 opens UpdateDialog; an equal or
		// lower number shows a toast instead.
		if (serVer > LocalDataMng.IntVer) {
			Intent intent = new Intent();
			intent.setClass(this, UpdateDialog.class);
			startActivity(intent);

		} else {
			Toast.makeText(
					this,
					ResourceManager.getText(R.string.last_ver_in_device),
					Toast.LENGTH_LONG).show();

		}
	}
}
