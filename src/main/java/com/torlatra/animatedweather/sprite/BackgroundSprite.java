/*
 * Draws a wide background bitmap shifted left by a fraction of its overhang past the view width,
 * and turns one touch sequence into swipe listener calls. onDown must come first, because it
 * stores the press point that onMove and onUp measure against.
 */
package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.settings.LocalDataMng;

public class BackgroundSprite extends Renderable{
	
	private float day_time = 0.0f;
	private int width = 0;
	
	
	public interface OnSwipListner {
		void OnClick();
		void OnStopSwip();
		void OnUpSwip();
		void OnDownSwip();
		void OnDxSwip(float dx);
	}
	
	Boolean down = false;
	Boolean click = false;
	float x_click;
	float y_click;
	public OnSwipListner listner;
	
	private Bitmap getBakground(){
		return ResourceManager.getBitmap(LocalDataMng.getBackgroundID());
	}
	
	private Paint paint_text = new Paint();
	
	public float getDislocation(){
    	// With a 1500 px bitmap, a width of 1000 and day_time 0.5, the shift is -(500)*0.5 = -250.
    	return (-(getBakground().getWidth() - width)*day_time);
    }
	
	public BackgroundSprite(){
		paint_text.setColor                 (Color.RED);
		paint_text.setTextSize              (15);
		width = ResourceManager.getWidth();
	}
	
	public void updateSize(int w,int h){
		width = w;
	}
	
	public void update(float part){
		day_time = part;
		// Clamps to 0..1 so the bitmap's right edge never moves inside the view.
		if(day_time > 1)day_time = 1;
		if(day_time < 0)day_time = 0; 
	}
	
	@Override
	public void calculate(float timeDeltaSeconds) {
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(getBakground(), -(getBakground().getWidth() - width)*day_time, 0, null);
	}
	
	@Override
	public Boolean onDown(float x, float y) {
		down = true;
		click = true;
		x_click = x;
		y_click = y;
		return true;
	}
	
	@Override
	public void onMove(float x, float y) {
		double dist = Math.sqrt(Math.pow(x-x_click, 2) + Math.pow(y-y_click, 2));
		// Moving more than 20 px from the press point means the gesture is no longer a click.
		if(dist>20)click = false;
		if(listner!=null)
			listner.OnDxSwip((x_click - x) / (getBakground().getWidth() - width));
	}
	
	@Override
	public void onUp(float x, float y) {	
		if(listner!=null){
			// It counts as a vertical swipe only if the finger drifted less than 60 px sideways
			// and moved more than 100 px up or down.
			if(Math.abs(x - x_click) < 60){
				if(y - y_click>100)listner.OnDownSwip();
				if(y - y_click<-100)listner.OnUpSwip();
			}
			if(click)
				listner.OnClick();
			// OnStopSwip fires on every release, after any swipe or click callback.
			listner.OnStopSwip();
		}
		click = false;	
		down = false;
	}
	
}
