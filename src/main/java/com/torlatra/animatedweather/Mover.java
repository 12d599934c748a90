/*
 * Runnable that advances every renderable by the seconds elapsed since its previous run. The owner
 * supplies the list with setRenderables and calls run repeatedly.
 */
package com.torlatra.animatedweather;

import com.torlatra.animatedweather.sprite.Renderable;

import java.util.ArrayList;

/**
 * Mover class to implement updating of Renderable objects.
 */
public class Mover implements Runnable {
	
	static final long JUMBLE_EVERYTHING_DELAY = 15000L;
	static final float COEFFICIENT_OF_RESTITUTION = 0.75f;
	static final float SPEED_OF_GRAVITY = 150f;
	static final float MAX_VELOCITY = 8000.0f;
		
	
	private ArrayList<Renderable> mRenderables;
	private long mLastTime;
	
	public void run() {
		
		if (mRenderables != null) {
		
			long now = System.currentTimeMillis();
			long dt = now - mLastTime;
			float fSecondSinceLastFrame = 0f;
			// The first run passes 0 because mLastTime is still 0. Example: runs 40 ms apart pass
			// 0.04.
			if (mLastTime > 0f) {
				fSecondSinceLastFrame = dt / 1000f;
			}
			mLastTime = now;
	
			for (int r = 0; r < mRenderables.size(); r++) {
				// The list is read again on each pass, so its size may change between runs.
				mRenderables.get(r).calculate(fSecondSinceLastFrame);
			}
		}
		
	}
	
	public void setRenderables(ArrayList<Renderable> mRenderables) {
		this.mRenderables = mRenderables;
	}
	
	public void setViewSize(int Width, int Height) {
	}

}
