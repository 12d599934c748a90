/*
 * Each card keeps a name, a composed weather icon and a temperature string, set by update. It
 * draws them over either its selection bitmap or a dark rectangle. onDown, onMove and onUp
 * together turn a press into a tap: the press must start inside the card and must not drift. The
 * static getIcon builds an icon by stacking layers on a 64-unit grid, and WidgetSkinManager also
 * uses it for the widget.
 */
package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.enums.CloudType;
import com.torlatra.animatedweather.enums.PrecipitationType;
import com.torlatra.animatedweather.free.R;

/**
 * A card of a day or a part of the day: its name, weather icon and temperature, on its selection
 * image when chosen; a tap runs its listener.
 */
public class DayCard extends Renderable {
	/**
	 * The drawable resource drawn behind the card while it is selected.
	 */
	private int selectionId;
	private String name = "";
	private String temperature = "";
	private Bitmap icon = null;
	private Boolean selected = false;
	private Boolean pushed = false;
	private float downX, downY;
	private Runnable listner = null;
	private Paint paint = new Paint();

	public DayCard(float x, float y, float w, float h, int selectionId) {
		// Position and size go into the fields inherited from Renderable, which the hit test and
		// drawing use.
		this.x = x;
		this.y = y;
		_width = w;
		_height = h;
		this.selectionId = selectionId;
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
	}

	/** No card shows the N/A icon and no temperature. */
	public void update(String newName, WeatherCard card) {
		name = newName;
		icon = getIcon(card);
		// No card, or a value equal to VALUE_NONE, leaves the temperature blank; otherwise the
		// number is followed by the card's unit text.
		temperature = (card == null || card.getTemperche() == WeatherCard.VALUE_NONE) ? "" : card.getTemperche() + card.getTempercheEd();
	}

	public void setSelected(Boolean newSelected) {
		selected = newSelected;
	}

	public void setListner(Runnable newListner) {
		listner = newListner;
	}

	/**
	 * The card is static, so it has nothing to animate per frame.
	 */
	@Override
	public void calculate(float timeDeltaSeconds) {
	}

	@Override
	public void draw(Canvas canvas) {
		RectF rect = new RectF(x, y, x + _width, y + _height);
		if (selected)
			canvas.drawBitmap(ResourceManager.getBitmap(selectionId), null, rect, null);
		else {
			// An unselected card darkens from alpha 90 to 140 while it is being pressed.
			paint.setColor(Color.argb(pushed ? 140 : 90, 0, 0, 0));
			canvas.drawRect(rect, paint);
		}
		float k = ResourceManager.getDensity();
		// The icon fits both the height and 40% of the width, right-aligned and vertically
		// centred. For example, w 100, h 50 and k 1 give min(46, 40) = 40.
		float size = Math.min(_height - 4 * k, _width * 0.4f);
		canvas.drawBitmap(icon, null, new RectF(x + _width - size - 2 * k, y + (_height - size) / 2, x + _width - 2 * k, y + (_height + size) / 2), null);
		paint.setColor(Color.WHITE);
		paint.setTextSize(12 * k);
		canvas.drawText(name, x + 4 * k, y + 14 * k, paint);
		// For example, h 50 and k 1 give min(18, 20) = 18.
		paint.setTextSize(Math.min(18 * k, _height / 2.5f));
		canvas.drawText(temperature, x + 4 * k, y + _height - 5 * k, paint);
	}

	@Override
	public Boolean onDown(float touchX, float touchY) {
		// The edges count as inside; a press outside clears pushed, so a later onUp runs nothing.
		pushed = touchX >= x && touchX <= x + _width && touchY >= y && touchY <= y + _height;
		downX = touchX;
		downY = touchY;
		return pushed;
	}

	@Override
	public void onMove(float touchX, float touchY) {
		// Moving more than 20 density-scaled pixels turns the press into a drag and cancels the
		// tap.
		if (Math.hypot(touchX - downX, touchY - downY) > 20 * ResourceManager.getDensity())
			pushed = false;
	}

	@Override
	public void onUp(float touchX, float touchY) {
		// The listener runs only for a press that started inside the card and never drifted away.
		if (pushed && listner != null)
			listner.run();
		pushed = false;
	}

	/**
	 * Layer coordinates use a 64-unit grid scaled by the canvas width on both axes. For example, a
	 * 128-pixel canvas gives a unit of 2, so the sun's 0 to 40 becomes 0 to 80.
	 */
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
		// icon_sun is loaded only for its size; each call returns a new transparent ARGB bitmap of
		// that size.
		Bitmap base = ResourceManager.getBitmap(R.drawable.icon_sun);
		Bitmap icon = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		// Strong cloud hides the sun or moon completely.
		if (card.cloudType != CloudType.strong)
			drawLayer(canvas, card.isDay ? R.drawable.icon_sun : R.drawable.icon_moon, 0, 0, 40, 40, 255);
		// Light cloud is drawn at alpha 160 so that the sun or moon shows through it.
		if (card.cloudType != CloudType.none)
			drawLayer(canvas, R.drawable.icon_cloud, 8, 14, 64, 50, card.cloudType == CloudType.light ? 160 : 255);
		PrecipitationType precipitation = card.precipitationType;
		// snow_and_rain counts as both rain and snow, so both layers are drawn.
		boolean rain = precipitation == PrecipitationType.rain_low || precipitation == PrecipitationType.rain_medium
				|| precipitation == PrecipitationType.rain_high || precipitation == PrecipitationType.snow_and_rain;
		boolean snow = precipitation == PrecipitationType.snow_low || precipitation == PrecipitationType.snow_high
				|| precipitation == PrecipitationType.snow_and_rain;
		if (rain)
			drawLayer(canvas, R.drawable.icon_rain, 14, 44, 30, 64, 255);
		// When rain is drawn too, snow moves right from 14–30 to 36–52 so the two do not overlap.
		if (snow)
			drawLayer(canvas, R.drawable.icon_snow, rain ? 36 : 14, 46, rain ? 52 : 30, 62, 255);
		// Lightning comes last, so it sits above every other layer.
		if (card.isLighting)
			drawLayer(canvas, R.drawable.icon_lightning, 30, 30, 54, 64, 255);
		return icon;
	}
}
