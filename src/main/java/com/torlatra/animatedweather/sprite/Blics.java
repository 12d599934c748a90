/*
 * Draws a set of blurred circles placed along the segment from dot A to dot B. Each circle keeps
 * its own color and size, and all of them share one alpha. Callers set the two dots and add
 * circles, and clear resets the set.
 */
package com.torlatra.animatedweather.sprite;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torlatra.animatedweather.ResourceManager;

import java.util.ArrayList;

public class Blics
{
	float _x1 = 0;
	float _y1 = 0;
	float _x2 = 0;
	float _y2 = 0;
	int _alpha = 0;
	Paint _paint = new Paint();
	ArrayList<Blic> _blics = new ArrayList<Blic>();
	class Blic
	{	
		public float _pos = 0;
		public float _size = 0;
		public int _color = Color.WHITE;
		public Blic(float pos, float size, int color)
		{
			_pos = pos;
			_size = size;
			_color = color;
		}
	}
	public Blics()
	{
		float k = ResourceManager.getDensity();
		// Sets the blur radius to 3 density units, so it looks the same size on any screen.
		_paint.setMaskFilter(new BlurMaskFilter(3*k, BlurMaskFilter.Blur.NORMAL));
	}
	public void setDotA(float x, float y)
	{
		_x1 = x;
		_y1 = y;
	}
	public void setDotB(float x, float y)
	{
		_x2 = x;
		_y2 = y;
	}
	public void setAlpha(int alpha)
	{
		_alpha = alpha;
	}
	public void clear()
	{		
		_blics.clear();
	}
	public void addBlic(float pos, float size, int color)
	{
		_blics.add(new Blic(pos, size, color));
	}
	public void draw(Canvas canvas)
	{
		// An alpha of 0 or less skips drawing entirely.
		if(_alpha>0)
		{
			for(Blic curentBlic: _blics)
			{
				_paint.setColor(curentBlic._color);
				_paint.setAlpha(_alpha);
				// pos interpolates along A to B: with A (0,0), B (100,40) and pos 0.5, the center
				// is (50,20). A pos outside 0..1 lands beyond the segment.
				float cx = _x1+(_x2-_x1)*curentBlic._pos;
				float cy = _y1+(_y2-_y1)*curentBlic._pos;
				canvas.drawCircle(cx, cy, curentBlic._size, _paint);
			}
		}
	}
}
