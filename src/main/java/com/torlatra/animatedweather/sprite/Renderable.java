package com.torlatra.animatedweather.sprite;

import android.graphics.Canvas;

/**
 * One drawable part of the animated scene. Mover calls calculate every frame and the view draws
 * it; touches reach it from the top of the scene down until one onDown answers true.
 */
public abstract class Renderable {
	public float x = 0;
	public float y = 0;
	public float _width = 0;
	public float _height = 0;

	public abstract void calculate(float timeDeltaSeconds);

	public abstract void draw(Canvas canvas);

	public Boolean onDown(float x, float y) {
		return false;
	}

	public void onMove(float x, float y) {
	}

	public void onUp(float x, float y) {
	}
}
