/*
 * Draws an image button at a spot given as a percentage of the screen, showing the pushed image
 * while held. onDown hit-tests against the normal image and records the press point, onMove
 * cancels the push if the finger drifts too far, and onUp calls the click listener only if the
 * push survived.
 */
package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.free.R;

public class BtnSprite extends Renderable {
	Boolean isPushed = false;
	Boolean isVisible = false;
	float top = 0;
	float left = 0;
	
	int btnIdImg = R.drawable.btn;
    int btnIdImgPush = R.drawable.btn_push;
    
	View.OnClickListener listner = null;
	
	private Bitmap getButton(){
        return ResourceManager.getBitmap(btnIdImg);
    }
	
	private Bitmap getButtonDown(){
		return ResourceManager.getBitmap(btnIdImgPush);		
	}
	
	@Override
	public void calculate(float timeDeltaSeconds) {
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(isVisible){
			canvas.drawBitmap(isPushed ? getButtonDown() : getButton(), left, top, null);
		}
	}

	public void setListner(View.OnClickListener newListner){
		listner = newListner;
	}
	
	public void setVisible(Boolean newVisible){
		isVisible = newVisible;
	}
	
	public void setBtnImage(int img, int img_push) {
		btnIdImg = img;
		btnIdImgPush = img_push;
	}
	
	public void setPosition(float leftProc, float topProc) {
		// Positions are percentages of the screen: leftProc 50 on a 1080 px wide screen puts the
		// left edge at 540.
		top = (ResourceManager.getHeight() * topProc) / 100;
		left = (ResourceManager.getWidth() * leftProc) / 100;
	}
	
	@Override
	public Boolean onDown(float touch_x, float touch_y) {
		if(!isVisible)return false;
		
		// The hit box uses the size of the normal image, even while the pushed image is shown.
		if(touch_y >= top && touch_y <= top + getButton().getHeight() &&
			touch_x >= left && touch_x <= left + getButton().getWidth()){//pushed
			// Records the press point so onMove can measure drift from it.
			x = touch_x;
			y = touch_y;
			isPushed =  true;
			return true;
		}	
		return false;
	}
	
	@Override
	public void onMove(float x, float y) {
		double dist = Math.sqrt(Math.pow(x-this.x, 2) + Math.pow(y-this.y, 2));
		// Dragging more than 50 px from the press point cancels the push, so the release does not
		// click.
		if(isPushed && dist > 50){
			isPushed = false;
		}
	}
	
	@Override
	public void onUp(float x, float y) {
		// The listener receives null as its View.
		if(isPushed && listner != null)listner.onClick(null);
		isPushed = false;
	}

}
