package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.enums.CloudType;
import com.torlatra.animatedweather.enums.PrecipitationType;
import com.torlatra.animatedweather.free.R;

public class DayCard {

	private static void drawLayer(Canvas canvas, int resourceId, float left, float top, float right, float bottom, int alpha) {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(alpha);
		float size = canvas.getWidth() / 64f;
		canvas.drawBitmap(ResourceManager.getBitmap(resourceId), null, new RectF(left * size, top * size, right * size, bottom * size), paint);
	}

	/**
	 * The weather icon of a card, composed of layers: the sun or the moon, the cloud (fainter for
	 * light cloud), rain and/or snow, and lightning. No card gives icon_na.
	 */
	public static Bitmap getIcon(WeatherCard card) {
		if (card == null)
			return ResourceManager.getBitmap(R.drawable.icon_na);
		Bitmap base = ResourceManager.getBitmap(R.drawable.icon_sun);
		Bitmap icon = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		if (card.cloudType != CloudType.strong)
			drawLayer(canvas, card.isDay ? R.drawable.icon_sun : R.drawable.icon_moon, 0, 0, 40, 40, 255);
		if (card.cloudType != CloudType.none)
			drawLayer(canvas, R.drawable.icon_cloud, 8, 14, 64, 50, card.cloudType == CloudType.light ? 160 : 255);
		PrecipitationType precipitation = card.precipitationType;
		boolean rain = precipitation == PrecipitationType.rain_low || precipitation == PrecipitationType.rain_medium
				|| precipitation == PrecipitationType.rain_high || precipitation == PrecipitationType.snow_and_rain;
		boolean snow = precipitation == PrecipitationType.snow_low || precipitation == PrecipitationType.snow_high
				|| precipitation == PrecipitationType.snow_and_rain;
		if (rain)
			drawLayer(canvas, R.drawable.icon_rain, 14, 44, 30, 64, 255);
		if (snow)
			drawLayer(canvas, R.drawable.icon_snow, rain ? 36 : 14, 46, rain ? 52 : 30, 62, 255);
		if (card.isLighting)
			drawLayer(canvas, R.drawable.icon_lightning, 30, 30, 54, 64, 255);
		return icon;
	}
}
