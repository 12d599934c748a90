package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;

import com.torlatra.animatedweather.ResourceManager;

/**
 * One card of InfoSprite's panel: an icon, a title and up to three lines; lines marked as links are
 * drawn underlined in blue, and a tap on the card runs its listener. y is relative to the panel's
 * pos.
 */
public class DataCard {
	/** The card last tapped and its fading highlight; only one card is touched at a time. */
	private static DataCard lastPushed = null;
	private static float pushAlpha = 0;

	private float x, y, w, h;
	private Bitmap icon;
	private String name;
	private String[] lines = { "", "", "" };
	private Boolean[] links = { false, false, false };
	private Boolean visible = true;
	private Boolean pushed = false;
	private float downX, downY;
	private Runnable listner = null;
	private Paint paint = new Paint();

	public DataCard(float x, float y, float w, float h, Bitmap icon, String name) {
		setPosition(x, y, w, h);
		this.icon = icon;
		this.name = name;
		paint.setAntiAlias(true);
		paint.setTextAlign(Align.CENTER);
	}

	public void setLinkLines(Boolean first, Boolean second, Boolean third) {
		links = new Boolean[] { first, second, third };
	}

	/** The tap highlight fades out in a third of a second. */
	public static void calculate(float timeDeltaSeconds) {
		pushAlpha = Math.max(0, pushAlpha - timeDeltaSeconds * 3);
	}

	public void draw(Canvas canvas, float pos) {
		if (!visible)
			return;
		float k = ResourceManager.getDensity();
		float top = y + pos;
		if (pushed || (this == lastPushed && pushAlpha > 0)) {
			paint.setColor(Color.WHITE);
			paint.setAlpha(pushed ? 60 : (int) (60 * pushAlpha));
			canvas.drawRect(x, top, x + w, top + h, paint);
		}
		float size = Math.min(w, h) / 3;
		canvas.drawBitmap(icon, null, new RectF(x + (w - size) / 2, top + 4 * k, x + (w + size) / 2, top + 4 * k + size), null);
		paint.setColor(Color.WHITE);
		paint.setUnderlineText(false);
		paint.setTextSize(10 * k);
		float line = top + 4 * k + size + 12 * k;
		canvas.drawText(ResourceManager.getCroupString(name, paint, w), x + w / 2, line, paint);
		paint.setTextSize(12 * k);
		for (int i = 0; i < 3; i++) {
			line += 14 * k;
			paint.setColor(links[i] ? Color.rgb(120, 170, 255) : Color.WHITE);
			paint.setUnderlineText(links[i]);
			canvas.drawText(ResourceManager.getCroupString(lines[i], paint, w), x + w / 2, line, paint);
		}
	}

	/** Only a visible card with a listener takes the touch. */
	public Boolean onDown(float touchX, float touchY, float pos) {
		pushed = visible && listner != null && touchX >= x && touchX <= x + w && touchY >= y + pos && touchY <= y + pos + h;
		downX = touchX;
		downY = touchY;
		return pushed;
	}

	public void onMove(float touchX, float touchY) {
		if (Math.hypot(touchX - downX, touchY - downY) > 20 * ResourceManager.getDensity())
			pushed = false;
	}

	public void onUp(float touchX, float touchY) {
		if (pushed) {
			lastPushed = this;
			pushAlpha = 1;
			listner.run();
		}
		pushed = false;
	}

	public void update(String... newLines) {
		for (int i = 0; i < 3; i++)
			lines[i] = i < newLines.length ? newLines[i] : "";
	}

	public void updateIcon(Bitmap newIcon) {
		icon = newIcon;
	}

	public void updateName(String newName) {
		name = newName;
	}

	public void setListner(Runnable newListner) {
		listner = newListner;
	}

	public void setVisible(Boolean newVisible) {
		visible = newVisible;
	}

	public void setPosition(float x, float y, float w, float h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
