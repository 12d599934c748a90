package com.torlatra.animatedweather.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torlatra.animatedweather.Helper;
import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.data.WeatherDay;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.sprite.DayCard;

import java.util.Date;

/**
 * Draws the 4x2 widget on widget_clock: the clock and the date in the upper half, the weather of
 * the chosen day in the lower half. A skin package may give its own widget_clock and digits.
 */
public class WidgetSkinManager {

	/**
	 * preview tells a preview from a placed widget; only placed widgets are drawn (WidgetManager
	 * passes false), so it changes nothing. skinSubId is kept for skins with several looks; the
	 * skins read here have one.
	 */
	public static Bitmap getWidget(Context context, String skin, int skinSubId, WeatherDay dayData, String cityName, String updateText, int dayOfWidget, boolean preview) {
		Bitmap widgetView = getSkinBitmap(context, skin, "widget_clock", R.drawable.widget_clock).copy(Bitmap.Config.ARGB_8888, true);
		Bitmap digits = getSkinBitmap(context, skin, "digits", R.drawable.digits);
		Canvas canvas = new Canvas(widgetView);
		
		// Positions are given for the built-in 294x146 background and scaled to the skin's.
		float k = widgetView.getWidth() / 294f;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(1, k, k, Color.BLACK);
		
		// The clock, HH:MM from the strip of ten digit cells, with AM/PM after it in 12-hour format.
		Date now = new Date();
		int hours = now.getHours();
		Boolean is24 = SettingsMng.instance().getBool(BoolValue.Is24HourFormat);
		if (!is24){
			hours = (hours % 12 == 0) ? 12 : hours % 12;
		}
		int cell = digits.getWidth() / 10;
		float x = 14 * k;
		float y = 10 * k;
		drawDigit(canvas, digits, hours / 10, x, y);
		drawDigit(canvas, digits, hours % 10, x + cell, y);
		drawDigit(canvas, digits, now.getMinutes() / 10, x + cell * 2.5f, y);
		drawDigit(canvas, digits, now.getMinutes() % 10, x + cell * 3.5f, y);
		paint.setTextSize(digits.getHeight());
		paint.setTextAlign(Align.CENTER);
		canvas.drawText(":", x + cell * 2.25f, y + digits.getHeight() * 0.8f, paint);
		
		paint.setTextSize(14 * k);
		paint.setTextAlign(Align.LEFT);
		if (!is24){
			canvas.drawText(now.getHours() < 12 ? "AM" : "PM", x + cell * 4.5f + 4 * k, y + digits.getHeight(), paint);
		}
		canvas.drawText(Helper.getDateString(context, now), x, y + digits.getHeight() + 20 * k, paint);
		
		// The day's label: now, today, +1..+3 days.
		int[] labels = { R.string.now, R.string.day_0, R.string.day_1, R.string.day_2, R.string.day_3 };
		String day_string = (dayOfWidget >= -1 && dayOfWidget <= 3) ? ResourceManager.getText(labels[dayOfWidget + 1]) : "";
		paint.setTextAlign(Align.RIGHT);
		canvas.drawText(day_string, widgetView.getWidth() - 14 * k, 26 * k, paint);
		
		// The weather: the icon, the day and night temperatures, the city and the update text.
		Bitmap icon;
		if (dayData == null)
			icon = DayCard.getIcon(null);
		else if (dayData.day != null)
			icon = DayCard.getIcon(dayData.day);
		else
			icon = DayCard.getIcon(dayData.night);
		canvas.drawBitmap(icon, null, new RectF(14 * k, 80 * k, 74 * k, 140 * k), new Paint(Paint.FILTER_BITMAP_FLAG));
		
		paint.setTextAlign(Align.LEFT);
		if (dayData != null){
			paint.setTextSize(28 * k);
			canvas.drawText(getTemperche(dayData.day), 84 * k, 112 * k, paint);
			paint.setTextSize(16 * k);
			paint.setColor(Color.LTGRAY);
			canvas.drawText(getTemperche(dayData.night), 84 * k, 134 * k, paint);
		}
		
		paint.setTextAlign(Align.RIGHT);
		paint.setTextSize(14 * k);
		paint.setColor(Color.WHITE);
		canvas.drawText(ResourceManager.getCroupString(cityName, paint, widgetView.getWidth() - 160 * k), widgetView.getWidth() - 14 * k, 112 * k, paint);
		paint.setTextSize(12 * k);
		paint.setColor(Color.LTGRAY);
		canvas.drawText(updateText, widgetView.getWidth() - 14 * k, 134 * k, paint);
		
		return widgetView;
	}
	
	private static void drawDigit(Canvas canvas, Bitmap digits, int digit, float x, float y){
		int cell = digits.getWidth() / 10;
		canvas.drawBitmap(digits, new Rect(digit * cell, 0, (digit + 1) * cell, digits.getHeight()), new RectF(x, y, x + cell, y + digits.getHeight()), null);
	}
	
	/**
	 * Like the 2x1 widget: "+" before a positive value and "°" after; "" for no card or no value.
	 */
	private static String getTemperche(WeatherCard card){
		if ((card == null) || (card.getTemperche() == WeatherCard.VALUE_NONE))
			return "";
		String str_temp = String.valueOf(card.getTemperche());
		if (card.getTemperche() > 0)
			str_temp = "+" + str_temp;
		return str_temp + "°";
	}
	
	/**
	 * The named drawable of the skin package, or the built-in one when there is no skin or the
	 * skin lacks it.
	 */
	private static Bitmap getSkinBitmap(Context context, String skin, String name, int builtInId){
		if (!"".equals(skin)){
			try {
				Resources res = context.createPackageContext(skin, 0).getResources();
				int id = res.getIdentifier(name, "drawable", skin);
				if (id != 0)
					return BitmapFactory.decodeResource(res, id);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ResourceManager.getBitmap(builtInId);
	}
}
