/*
 * Static helpers shared by the app: launcher activity lists, localized day and date text, number
 * extraction from text, and package checks. The launcher labels and class names are read once into
 * two parallel lists and kept for the process lifetime. The pro check caches only a positive
 * result. The skin list is rebuilt on every call.
 */
package com.torlatra.animatedweather;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.free.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Helper {
	
	static List<String> _skinList = null;
	static List<String> _programList = null;
	static List<String> _programActivityList = null;
	
	public static List<String> getProgramList (Context ctx) {
		// Filled once, so apps installed later are not seen. Both lists grow together and only for
		// enabled activities, so index i in one matches index i in the other.
		if (_programList == null) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			 List<ResolveInfo> programListInfo =  ctx.getPackageManager().queryIntentActivities(mainIntent, 0);
			 _programList = new ArrayList<String>();
			 _programActivityList = new ArrayList<String>();
			 for (ResolveInfo ri : programListInfo) {
				ComponentInfo act = ri.activityInfo;
				if (ri.activityInfo.enabled) {
						 String label = ri.activityInfo.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
						 _programList.add(label);
						 _programActivityList.add(act.name);
				 }
			 }
		}
		return _programList;
		
	}
	
	public static List<String> getProgramActivityList (Context ctx) {
		// Fills _programActivityList as a side effect of building the label list.
		if (_programList == null) getProgramList(ctx);
		return _programActivityList;
	}
	
	 static public void Notify(Context ctx, String text){
		 Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
		}
	 
	 public static String getDayShortName (Date day) {
		 String res = "";
		 if (day != null) {
			 // Date.getDay gives 0 for Sunday up to 6 for Saturday. A null date yields "".
			 int dayNum = day.getDay();
			 switch (dayNum) {
				case 0:
					res = ResourceManager.getText(R.string.sunday);
					break;
				case 1:
					res = ResourceManager.getText(R.string.monday);
					break;
				case 2:
					res = ResourceManager.getText(R.string.tuesday);
					break;
				case 3:
					res = ResourceManager.getText(R.string.wednesday);
					break;
				case 4:
					res = ResourceManager.getText(R.string.thursday);
					break;
				case 5:
					res = ResourceManager.getText(R.string.friday);
					break;
				case 6:
					res = ResourceManager.getText(R.string.saturday);
					break;
				}
		 }
		 return res;
	 }
	 
	 public static String getDateString (Context ctx, Date dat) {
		 return getDayShortName(dat) + ", " + DateFormat.getDateFormat(ctx).format(dat);
	 }
	 
	 private static ArrayList<String> numbers = null;
	 
	 // Parses the first number found in the string and rounds it; VALUE_NONE if there is none.
	 public static Integer getNumber (String value) {
		 if (numbers == null) {
			 numbers  = new ArrayList<String>();
			 numbers.add("-");
			 numbers.add("0");
			 numbers.add("1");
			 numbers.add("2");
			 numbers.add("3");
			 numbers.add("4");
			 numbers.add("5");
			 numbers.add("6");
			 numbers.add("7");
			 numbers.add("8");
			 numbers.add("9");
		}
		 String res = "";
		 Boolean dot = false;
		 // Collects digits and '-' wherever they appear, plus only the first '.' or ','. It stops
		 // at the first other character once something has been collected. Example: "Temp: 12,6C"
		 // collects "12,6". "1.2.3" stops at the second dot with "1.2".
		 for (int i = 0; i < value.length(); i++) {
			 if (numbers.contains(String.valueOf(value.charAt(i))) || ((value.charAt(i) == '.' || value.charAt(i) == ',' ) && !dot)){
				 if (value.charAt(i) == '.' || value.charAt(i) == ',') dot = true;
				 res += String.valueOf(value.charAt(i));
			 }
			 else if (res != "") break;
		}
		 // The comma is turned into a dot for Float.parseFloat. Example: "12,6" becomes 12.6,
		 // which rounds to 13.
		 if (res != "") return Math.round(Float.parseFloat(res.replace(',', '.')));
		 return WeatherCard.VALUE_NONE;
	 }
	 
	private static Boolean _proIsSetup = false; 
	public static Boolean proIsSetup () {
		// Only a found package is cached, so a missing one is looked up again on every call.
		if (!_proIsSetup) {
			try {
				PackageManager pm = WeatherApplication.getAppContext().getPackageManager();
				// getPackageInfo throws NameNotFoundException when the package is absent, which
				// leaves the flag false.
				PackageInfo packageInfo = pm.getPackageInfo("com.torlatra.animatedweather", 0); 
				if (packageInfo != null) _proIsSetup = true;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				_proIsSetup = false;
			}
		}
		return _proIsSetup;
	}
	
	 public static List<String> getSkinList (Context ctx) {
		 // Keeps every installed package whose name starts with the skin prefix, in the order the
		 // package manager returns them.
		 _skinList = new ArrayList<String>();
		List<ApplicationInfo> list = ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for(ApplicationInfo app: list)
		{
			String prefix = "com.torlatra.animatedweather.widget_skins";
			if (app.packageName.startsWith(prefix)){
				_skinList.add(app.packageName);
			}
		}
		return _skinList;
		 
	 }
}
