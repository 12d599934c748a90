package com.torlatra.animatedweather.sprite;

import android.graphics.Canvas;

public class DarkSprite extends Renderable {
	public void setLaitning(Boolean on) { } // SKELETON
	public void calculate(float t) { }
	public void draw(Canvas c) { }
}
