package com.torlatra.animatedweather.sprite;

import android.graphics.Canvas;
import android.graphics.Color;

import com.torlatra.animatedweather.data.WeatherCard;
import com.torlatra.animatedweather.enums.CloudType;

/**
 * Darkens the scene for night and heavy cloud, fading to a new darkness in a second; flashes it
 * white while LaitningSprite says a bolt is due.
 */
public class DarkSprite extends Renderable {
	private float alpha = 0;
	private float target = 0;
	private Boolean laitning = false;

	/** Night (or evening) 120, storm clouds 90, medium clouds 40, added up. */
	public void update(WeatherCard card) {
		target = 0;
		if (card == null)
			return;
		if (!card.isDay)
			target += 120;
		if (card.cloudType == CloudType.strong)
			target += 90;
		if (card.cloudType == CloudType.medium)
			target += 40;
	}

	public void setLaitning(Boolean on) {
		laitning = on;
	}

	@Override
	public void calculate(float timeDeltaSeconds) {
		float step = 255 * timeDeltaSeconds;
		alpha = Math.abs(target - alpha) <= step ? target : alpha + (target > alpha ? step : -step);
	}

	@Override
	public void draw(Canvas canvas) {
		if (laitning)
			canvas.drawColor(Color.argb(140, 255, 255, 255));
		else if (alpha > 0)
			canvas.drawColor(Color.argb((int) alpha, 0, 0, 20));
	}
}
