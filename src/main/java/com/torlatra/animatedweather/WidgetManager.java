/*
 * Renders home-screen widget bitmaps from the stored weather week and asks for widget refreshes by
 * sending broadcasts. getWidgetView picks a renderer by widget type and, for the small type, by
 * screen density. The 4x2 path only gathers day data and a caption and leaves drawing to
 * WidgetSkinManager. The two small renderers draw the background, a centred condition icon, a day
 * label, the city name and temperatures onto a bitmap the size of the widget_bg drawable. Those
 * two share one lazily created static Paint whose size, colour and alignment they change as they
 * go, so each calls initPaint first and sets its own text size. A day value of -1 means current
 * conditions; any other value is an offset from the first forecast day that is not before today.
 */
package com.torlatra.animatedweather;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.data.WeatherDay;
import com.torlatra.animatedweather.data.WeatherWeek;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.StringValue;
import com.torlatra.animatedweather.sprite.DayCard;
import com.torlatra.animatedweather.widget.WidgetInfo;
import com.torlatra.animatedweather.widget.WidgetSkinManager;

import java.util.Date;

public class WidgetManager {
	
	/**
	 * Widget type codes checked by getWidgetView; any other value makes it return null.
	 */
	public static final int WIDGET_2_1 = 0;
	public static final int WIDGET_4_2 = 1;
	
	/**
	 * Wraps an implicit broadcast with action "UPDATE_ACTION" in a PendingIntent with request code
	 * 0 and sends it at once; a cancelled PendingIntent is only logged.
	 */
	public static void updateWidget(){
		try {
	        PendingIntent pending = PendingIntent.getBroadcast(WeatherApplication.getAppContext(), 0, 
	                        new Intent("UPDATE_ACTION"), 0);
	        pending.send();
	    } catch (PendingIntent.CanceledException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Same as updateWidget but with the "UPDATE_ACTION_TIME" action, and it logs any Exception,
	 * not only cancellation.
	 */
	public static void updateByTime(){
		try {
	        PendingIntent pending = PendingIntent.getBroadcast(WeatherApplication.getAppContext(), 0, 
	                        new Intent("UPDATE_ACTION_TIME"), 0);
	        pending.send();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * widgetInfo must be non-null because every branch reads it. A density below 0.9 (for example
	 * 0.75) selects the Qvga layout, which uses larger scaled text; a density of 1.0 or more
	 * selects the standard layout.
	 */
	public static Bitmap getWidgetView(Context context ,int type, WidgetInfo widgetInfo){
		if (type == WIDGET_2_1)
		{
			if (ResourceManager.getDensity() < 0.9){
				return WidgetManager.getWidgetViewQvga(context, widgetInfo.DayOfWidget);
			}
			else{
				return WidgetManager.getWidgetViewStandart(context, widgetInfo.DayOfWidget);
			}
		}
		else if (type == WIDGET_4_2)
			return WidgetManager.getWidgetViewWithClock(context, widgetInfo);
		
		return null;
	}
	
	/**
	 * Shared by both small renderers and created once by initPaint; colour and alignment set
	 * during one render carry over into the next one unless that render resets them.
	 */
	static Paint paintMain = null;
	
	/**
	 * In current mode this builds a WeatherDay whose day slot is the current condition and whose
	 * night slot borrows a forecast day's daytime card. Otherwise it picks a forecast day by
	 * offset, then builds the caption text and passes everything to the skin manager.
	 */
	private static Bitmap getWidgetViewWithClock(Context context, WidgetInfo widgetInfo){
		WeatherDay dayData = null;
		WeatherCard currentData = null;
		WeatherWeek week_data = LocalDataMng.getWeather();
		
		Boolean isCurentWeather = ((widgetInfo.DayOfWidget == -1) && (week_data != null) && (week_data.getCurrentCondition() != null));
		if (isCurentWeather){
			currentData = week_data.getCurrentCondition();
			// Marks the card as daytime when the data's creation hour is strictly between 8 and
			// 22, so 09:00–21:59 counts as day and 08:30 as night. dateOfCreate is read here
			// without a null check.
			currentData.isDay = (week_data.dateOfCreate.getHours() > 8) && (week_data.dateOfCreate.getHours() < 22);
			dayData = new WeatherDay();
			dayData.date = week_data.dateOfCreate;
			dayData.day = currentData;
			dayData.night = null;
			
			try{
				// find the first forecast day that is not before today
				Date cur_date = new Date();
				// Packs a date into one ordered int. Months run 0–11 and days 1–31, so
				// month*40+day is at most 471, below 500, and keys sort like calendar dates. For
				// example, 5 March 2024 has getYear 124 and month 2, giving 62000+80+5=62085.
				int cur_date_key = cur_date.getYear() * 500 + cur_date.getMonth() * 40 + cur_date.getDate();
				int i = 0;
				// Stops at the first of indices 0–3 dated today or later; if none is, the loop
				// ends with i = 4.
				for (i = 0; i < 4; i++){
					int date_day = week_data.getDay(i).date.getYear() * 500 + week_data.getDay(i).date.getMonth() * 40 + week_data.getDay(i).date.getDate();
					if (cur_date_key <= date_day)
						break;
				}
			
			
				// Takes the daytime card of the day after the matched one; with i = 1 this reads
				// getDay(2).day. If getDay throws, the catch leaves night null.
				dayData.night = week_data.getDay(i + 1).day;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();	
			}
		}
		else{
			if (week_data != null){
				// find the first forecast day that is not before today
				Date cur_date = new Date();
				int cur_date_key = cur_date.getYear() * 500 + cur_date.getMonth() * 40 + cur_date.getDate();
				int i = 0;
				
				for (i = 0; i < 4; i++){
					int date_day = week_data.getDay(i).date.getYear() * 500 + week_data.getDay(i).date.getMonth() * 40 + week_data.getDay(i).date.getDate();
					if (cur_date_key <= date_day)
						break;
				}
				
				// The offset is added to the matched index. If the oldest stored day is yesterday,
				// i = 1, and an offset of 2 reads getDay(3). A day value of -1 without a current
				// condition gives index i-1. Nothing here catches exceptions from getDay, and a
				// null week leaves dayData null.
				dayData = week_data.getDay(i + widgetInfo.DayOfWidget);
			}
		}
		
		String updateText = "";
		
		// The provider's short name is the default caption, used when the CityId string is not the
		// "" literal; the != compares references. ShowUpdateTime may replace it below.
		if (SettingsMng.instance().getString(StringValue.CityId) != ""){
			updateText = LocalDataMng.getWeatherProviderInfo().getShortName();
		}
		
		// The age text replaces the caption only when both the week and its creation time exist;
		// otherwise the provider name or the empty string stays.
		if (widgetInfo.ShowUpdateTime){
			if ((week_data != null) && (week_data.dateOfCreate != null)){
				// Seconds at first, then minutes, then hours. Integer division truncates at each
				// step, so 5,400,000 ms becomes 5400 s, then 90 min, then "1" hour. A creation
				// time in the future gives a negative value and shows "<1".
				long interval = (new Date().getTime() - week_data.dateOfCreate.getTime()) / 1000;
				
				if (interval < 60)
					updateText = "<1 " + ResourceManager.getText(R.string.min);
				else{
					interval = interval / 60;
					if (interval < 60)
						updateText = interval + " " + ResourceManager.getText(R.string.min);
					else{
						interval = interval / 60;
						updateText = interval + " " + ResourceManager.getText(R.string.hour);
					}
				}
			}
		}
		
		
		
		// dayData may still be null here. The skin id, sub-id, city name, caption, day value and a
		// false flag all go to the skin manager, which returns the finished bitmap.
		return WidgetSkinManager.getWidget(
				context,
				widgetInfo.Skin,
				widgetInfo.SkinSubId,
				dayData,
				SettingsMng.instance().getString(StringValue.CityName),
				updateText,
				widgetInfo.DayOfWidget,
				false
			);
	}
	
	
	/**
	 * Text in this layout is based on 16*density, so a density of 0.75 gives 12 px.
	 */
	private static Bitmap getWidgetViewQvga(Context context, int DayOfWidget){
		initPaint();
		
		paintMain.setTextSize(16 * ResourceManager.getDensity());
		
		WeatherDay dayData = null;
		WeatherCard currentData = null;
		WeatherWeek week_data = LocalDataMng.getWeather();
		
		// Unlike the clock path, current mode leaves dayData null here and uses only currentData.
		Boolean isCurentWeather = ((DayOfWidget == -1) && (week_data != null) && (week_data.getCurrentCondition() != null));
		if (isCurentWeather){
			currentData = week_data.getCurrentCondition();
			currentData.isDay = (week_data.dateOfCreate.getHours() > 8) && (week_data.dateOfCreate.getHours() < 22);
		}
		else{
			if (week_data != null){
				// find the first forecast day that is not before today
				Date cur_date = new Date();
				int cur_date_key = cur_date.getYear() * 500 + cur_date.getMonth() * 40 + cur_date.getDate();
				int i = 0;
				for (i = 0; i < 4; i++){
					int date_day = week_data.getDay(i).date.getYear() * 500 + week_data.getDay(i).date.getMonth() * 40 + week_data.getDay(i).date.getDate();
					if (cur_date_key <= date_day)
						break;
				}
				
				dayData = week_data.getDay(i + DayOfWidget);
			}
		}
		
		
		// The output bitmap has exactly the background drawable's pixel size, and every later
		// coordinate is relative to it.
		Bitmap widgetView = Bitmap.createBitmap(ResourceManager.getBitmap(R.drawable.widget_bg).getWidth(),
				ResourceManager.getBitmap(R.drawable.widget_bg).getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas widgetCanvas = new Canvas(widgetView);
		
		widgetCanvas.drawBitmap(ResourceManager.getBitmap(R.drawable.widget_bg), 0, 0, null);
		
		String cityName = SettingsMng.instance().getString(StringValue.CityName);
		
		Bitmap cardBmp;
		// Without a city name, both modes use the icon returned for null. A forecast day with no
		// daytime card falls back to its night card.
		if (isCurentWeather){
			if ((currentData != null) && (cityName != "")){
				cardBmp = DayCard.getIcon(currentData);
			}
			else{
				cardBmp = DayCard.getIcon(null);
			}
		}
		else{
			if ((dayData != null) && (cityName != ""))
			{
				if (dayData.day != null){
					cardBmp = DayCard.getIcon(dayData.day);
				}
				else{
					cardBmp = DayCard.getIcon(dayData.night);
				}
			}
			else{
				cardBmp = DayCard.getIcon(null);
			}
		}
		
		// Centred with integer division: a 200-px-wide background and a 96-px icon give x = 52.
		widgetCanvas.drawBitmap(cardBmp, (widgetView.getWidth() - cardBmp.getWidth()) / 2, (widgetView.getHeight() - cardBmp.getHeight()) / 2, null);
		
		
		// Here day_size is a fixed 24*density. The city name is cut to the bitmap width minus that
		// amount; the day label's width is not subtracted.
		if (cityName != ""){
			float day_size = ResourceManager.getDensity() * 24;
			paintMain.setColor(Color.WHITE);
			paintMain.setTextAlign(Align.LEFT);
			
			if ((week_data != null) && (cityName != "")){
				String day_string = "";
				
				// Only the values -1 to 3 have labels; any other offset draws an empty string.
				switch (DayOfWidget){
				case -1:
					day_string = ResourceManager.getText(R.string.now);
					break;
				case 0:
					day_string = ResourceManager.getText(R.string.day_0);
					break;
				case 1:
					day_string = ResourceManager.getText(R.string.day_1);
					break;
				case 2:
					day_string = ResourceManager.getText(R.string.day_2);
					break;
				case 3:
					day_string = ResourceManager.getText(R.string.day_3);
					break;
				}
				
				// The label sits top-left with its baseline at 1.9 times the text size; at 12 px
				// that is 22.8.
				widgetCanvas.drawText(day_string, 12 * ResourceManager.getDensity(), (paintMain.getTextSize()) * 1.9f, paintMain);
			}
			
			paintMain.setColor(Color.WHITE);
			paintMain.setTextAlign(Align.LEFT);
			// The city name goes bottom-left, with its baseline 1.1 text heights above the bottom
			// edge.
			widgetCanvas.drawText(ResourceManager.getCroupString(cityName, paintMain, widgetView.getWidth() - day_size), 12 * ResourceManager.getDensity(),  widgetView.getHeight() - (paintMain.getTextSize()) * 1.1f, paintMain);
		}
		
		// Positive temperatures get a leading "+". Zero stays bare, and negative values carry the
		// minus from String.valueOf. The text grows to 20*density for the number and then goes
		// back to 16*density so later text keeps the base size.
		if (isCurentWeather){
			if ((currentData != null) && (cityName != "")){
				if (currentData.getTemperche() != WeatherCard.VALUE_NONE){
					String str_temp = String.valueOf(currentData.getTemperche());
					if (currentData.getTemperche() > 0)
						str_temp = "+" + str_temp;
					
					str_temp += "°";
					
					paintMain.setTextSize(20 * ResourceManager.getDensity());
					widgetCanvas.drawText(str_temp, 12 * ResourceManager.getDensity(), widgetView.getHeight() - (16 * ResourceManager.getDensity()) * 2.3f, paintMain);
					paintMain.setTextSize(16 * ResourceManager.getDensity());
				}
			}
		}
		else{
			if ((dayData != null) && (cityName != "")){
				if ((dayData.day != null) && (dayData.day.getTemperche() != WeatherCard.VALUE_NONE)){
					String str_temp = String.valueOf(dayData.day.getTemperche());
					if (dayData.day.getTemperche() > 0)
						str_temp = "+" + str_temp;
					
					str_temp += "°";
					
					paintMain.setTextSize(20 * ResourceManager.getDensity());
					widgetCanvas.drawText(str_temp, 12 * ResourceManager.getDensity(), widgetView.getHeight() - (16 * ResourceManager.getDensity()) * 2.3f, paintMain);
					paintMain.setTextSize(16 * ResourceManager.getDensity());
				}
				
				
				// The night temperature is drawn black and right-aligned on the same baseline as
				// the day value, because the size is back to 16*density. The paint stays black and
				// right-aligned after this call.
				if ((dayData.night != null) && (dayData.night.getTemperche() != WeatherCard.VALUE_NONE)){
					String str_temp = String.valueOf(dayData.night.getTemperche());
					if (dayData.night.getTemperche() > 0)
						str_temp = "+" + str_temp;
					
					str_temp += "°";
					
					paintMain.setTextAlign(Align.RIGHT);
					paintMain.setColor(Color.BLACK);
					widgetCanvas.drawText(str_temp, widgetView.getWidth() - 12 * ResourceManager.getDensity(), widgetView.getHeight() - paintMain.getTextSize() * 2.3f, paintMain);
				}
			}
		}
		
		return widgetView;
	}
	
	
	/**
	 * Standard layout with 11*density base text. The day label is at top right and the city name
	 * at top left, cut short so it does not reach the label. The description and temperatures are
	 * near the bottom, with the update age and night values on the right.
	 */
	private static Bitmap getWidgetViewStandart(Context context, int DayOfWidget){
		initPaint();
		paintMain.setTextSize(11 * ResourceManager.getDensity());
		
		WeatherDay dayData = null;
		WeatherCard currentData = null;
		WeatherWeek week_data = LocalDataMng.getWeather();
		
		Boolean isCurentWeather = ((DayOfWidget == -1) && (week_data != null) && (week_data.getCurrentCondition() != null));
		if (isCurentWeather){
			currentData = week_data.getCurrentCondition();
			currentData.isDay = (week_data.dateOfCreate.getHours() > 8) && (week_data.dateOfCreate.getHours() < 22);
		}
		else{
			if (week_data != null){
				// find the first forecast day that is not before today
				Date cur_date = new Date();
				int cur_date_key = cur_date.getYear() * 500 + cur_date.getMonth() * 40 + cur_date.getDate();
				int i = 0;
				for (i = 0; i < 4; i++){
					int date_day = week_data.getDay(i).date.getYear() * 500 + week_data.getDay(i).date.getMonth() * 40 + week_data.getDay(i).date.getDate();
					if (cur_date_key <= date_day)
						break;
				}
				
				dayData = week_data.getDay(i + DayOfWidget);
			}
		}
		
		
		Bitmap widgetView = Bitmap.createBitmap(ResourceManager.getBitmap(R.drawable.widget_bg).getWidth(),
				ResourceManager.getBitmap(R.drawable.widget_bg).getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas widgetCanvas = new Canvas(widgetView);
		
		widgetCanvas.drawBitmap(ResourceManager.getBitmap(R.drawable.widget_bg), 0, 0, null);
		
		String cityName = SettingsMng.instance().getString(StringValue.CityName);
		
		Bitmap cardBmp;
		if (isCurentWeather){
			if ((currentData != null) && (cityName != "")){
				cardBmp = DayCard.getIcon(currentData);
			}
			else{
				cardBmp = DayCard.getIcon(null);
			}
		}
		else{
			if ((dayData != null) && (cityName != ""))
			{
				if (dayData.day != null){
					cardBmp = DayCard.getIcon(dayData.day);
				}
				else{
					cardBmp = DayCard.getIcon(dayData.night);
				}
			}
			else{
				cardBmp = DayCard.getIcon(null);
			}
		}
		
		widgetCanvas.drawBitmap(cardBmp, (widgetView.getWidth() - cardBmp.getWidth()) / 2, (widgetView.getHeight() - cardBmp.getHeight()) / 2, null);
		
		
		if (cityName != ""){
			// The reserved width starts at 30*density and grows by the drawn label's width. At
			// density 1.0, a 40-px label on a 200-px bitmap leaves 130 px for the city name.
			float day_size = ResourceManager.getDensity() * 30;
			paintMain.setTextAlign(Align.RIGHT);
			
			if ((week_data != null) && (cityName != "")){
				String day_string = "";
				
				switch (DayOfWidget){
				case -1:
					day_string = ResourceManager.getText(R.string.now);
					break;
				case 0:
					day_string = ResourceManager.getText(R.string.day_0);
					break;
				case 1:
					day_string = ResourceManager.getText(R.string.day_1);
					break;
				case 2:
					day_string = ResourceManager.getText(R.string.day_2);
					break;
				case 3:
					day_string = ResourceManager.getText(R.string.day_3);
					break;
				}
				
				// The label's right edge is 12*density from the border and its baseline is at 2.2
				// × 11*density.
				widgetCanvas.drawText(day_string, widgetView.getWidth() - 12 * ResourceManager.getDensity(), (paintMain.getTextSize()) * 2.2f, paintMain);
				day_size += ResourceManager.getStringWidth(day_string, paintMain);
			}
			
			paintMain.setColor(Color.WHITE);
			paintMain.setTextAlign(Align.LEFT);
			widgetCanvas.drawText(ResourceManager.getCroupString(cityName, paintMain, widgetView.getWidth() - day_size), 12 * ResourceManager.getDensity(), (paintMain.getTextSize()) * 2.2f, paintMain);
		}
		
		// Here isCurentWeather guarantees currentData is non-null. The description's first
		// character is made upper case, and the text is cut to the width minus 12*density margins
		// on both sides.
		if (isCurentWeather && (cityName != "")){
			paintMain.setTextAlign(Align.LEFT);
			widgetCanvas.drawText(ResourceManager.getCroupString(ResourceManager.convertFirstCharToUpper(currentData.description), paintMain, widgetView.getWidth() - 24 * ResourceManager.getDensity()), 12 * ResourceManager.getDensity(), widgetView.getHeight() - (paintMain.getTextSize()) * 1.4f, paintMain);
		
			if (currentData.getTemperche() != WeatherCard.VALUE_NONE){
				String str_temp = String.valueOf(currentData.getTemperche());
				if (currentData.getTemperche() > 0)
					str_temp = "+" + str_temp;
				
				str_temp += "°";
				
				// The temperature is drawn at 20*density with its baseline 32*density above the
				// bottom, and the size then goes back to 11*density for the text that follows.
				paintMain.setTextSize(20 * ResourceManager.getDensity());
				widgetCanvas.drawText(str_temp, 12 * ResourceManager.getDensity(), widgetView.getHeight() - 32 * ResourceManager.getDensity(), paintMain);
				paintMain.setTextSize(11 * ResourceManager.getDensity());
				
				// The age is drawn only when the temperature is known, because it sits inside that
				// block. It uses the same seconds, minutes and hours steps as the clock path and
				// stays empty without a creation time.
				String lastUpdate = "";
				
				if ((week_data != null) && (week_data.dateOfCreate != null)){
					long interval = (new Date().getTime() - week_data.dateOfCreate.getTime()) / 1000;
					
					if (interval < 60)
						lastUpdate = "<1 " + ResourceManager.getText(R.string.min);
					else{
						interval = interval / 60;
						if (interval < 60)
							lastUpdate = interval + " " + ResourceManager.getText(R.string.min);
						else{
							interval = interval / 60;
							lastUpdate = interval + " " + ResourceManager.getText(R.string.hour);
						}
					}
				}
				// The age is drawn light grey and right-aligned three text heights above the
				// bottom, and the colour goes back to white.
				paintMain.setTextAlign(Align.RIGHT);
				paintMain.setColor(Color.LTGRAY);
				widgetCanvas.drawText(lastUpdate, widgetView.getWidth() - 12 * ResourceManager.getDensity(), widgetView.getHeight() - paintMain.getTextSize() * 3.0f, paintMain);
				paintMain.setColor(Color.WHITE);
			}
		}
		else{
			// The description needs a daytime card. A night card adds a grey localized night label
			// and, under it, a white temperature, both right-aligned. At density 1 they sit at
			// height-47.3 and height-33.
			if ((dayData != null) && (cityName != "")){
				if (dayData.day != null){
					paintMain.setTextAlign(Align.LEFT);
					widgetCanvas.drawText(ResourceManager.getCroupString(ResourceManager.convertFirstCharToUpper(dayData.day.description), paintMain, widgetView.getWidth() - 24 * ResourceManager.getDensity()), 12 * ResourceManager.getDensity(), widgetView.getHeight() - (paintMain.getTextSize()) * 1.4f, paintMain);
				}
				
				if ((dayData.day != null) && (dayData.day.getTemperche() != WeatherCard.VALUE_NONE)){
					String str_temp = String.valueOf(dayData.day.getTemperche());
					if (dayData.day.getTemperche() > 0)
						str_temp = "+" + str_temp;
					
					str_temp += "°";
					
					paintMain.setTextSize(20 * ResourceManager.getDensity());
					widgetCanvas.drawText(str_temp, 12 * ResourceManager.getDensity(), widgetView.getHeight() - 32 * ResourceManager.getDensity(), paintMain);
					paintMain.setTextSize(11 * ResourceManager.getDensity());
				}
				
				
				if ((dayData.night != null) && (dayData.night.getTemperche() != WeatherCard.VALUE_NONE)){
					String str_temp = String.valueOf(dayData.night.getTemperche());
					if (dayData.night.getTemperche() > 0)
						str_temp = "+" + str_temp;
					
					str_temp += "°";
					
					paintMain.setTextAlign(Align.RIGHT);
					paintMain.setColor(Color.LTGRAY);
					widgetCanvas.drawText(ResourceManager.convertFirstCharToUpper(ResourceManager.getText(R.string.night)), widgetView.getWidth() - 12 * ResourceManager.getDensity(), widgetView.getHeight() - paintMain.getTextSize() * 4.3f, paintMain);
					paintMain.setColor(Color.WHITE);
					widgetCanvas.drawText(str_temp, widgetView.getWidth() - 12 * ResourceManager.getDensity(), widgetView.getHeight() - paintMain.getTextSize() * 3.0f, paintMain);
				}
			}
		}
		
		return widgetView;
	}
	
	/**
	 * The paint is built only on the first call, so density is read once for its starting size and
	 * shadow. Later calls get the paint as the last render left it, which is why each renderer
	 * sets its own text size. The shadow is black with radius 1 and is offset 1*density px down
	 * and to the right.
	 */
	private static void initPaint(){
		if (paintMain == null){
			paintMain = new Paint();
			paintMain.setColor(Color.WHITE);
			paintMain.setTextSize(11 * ResourceManager.getDensity());
			paintMain.setAntiAlias(true);
			paintMain.setTypeface(Typeface.DEFAULT);
			paintMain.setShadowLayer(1, 1 * ResourceManager.getDensity(), 1 * ResourceManager.getDensity(), Color.BLACK);
		}
	}

}
