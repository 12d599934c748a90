package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class DataCard { // SKELETON
	public DataCard(float x, float y, float w, float h, Bitmap icon, String name) { }
	public void setLinkLines(Boolean a, Boolean b, Boolean c) { }
	public static void calculate(float t) { }
	public void draw(Canvas c, float pos) { }
	public Boolean onDown(float x, float y, float pos) { return false; }
	public void onMove(float x, float y) { }
	public void onUp(float x, float y) { }
	public void update(String... lines) { }
	public void updateIcon(Bitmap b) { }
	public void updateName(String n) { }
	public void setListner(Runnable r) { }
	public void setVisible(Boolean v) { }
	public void setPosition(float x, float y, float w, float h) { }
}
