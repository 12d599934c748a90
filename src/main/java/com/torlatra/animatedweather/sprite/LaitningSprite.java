/*
 * Draws lightning flashes at random times and places, and drives DarkSprite's lightning flag. When
 * light_time drops below zero, calculate sets the flag true; the next draw then picks one of three
 * bitmaps, draws it once, resets the timer and clears the flag, so each flash lasts a single
 * frame.
 */
package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.free.R;

import java.util.Random;

public class LaitningSprite extends Renderable
{
	/**
	 * Flashes left in the current series; starting at 3 gives four flashes in the first series.
	 */
	private int count_of_light = 3;
	private Bitmap mBitmapLait;
	private Bitmap mBitmapLait1;
	private Bitmap mBitmapLait2;
	private Bitmap mBitmapLait3;
	/**
	 * Seconds until the next flash, so the first flash comes 5 s after lightning is enabled.
	 */
	private float light_time = 5;
	private Boolean litning = false;
	private Random rnd = new Random();
	private DarkSprite darkSprie = null;
	
	public LaitningSprite(DarkSprite darkSprie)
	{
		this.darkSprie = darkSprie;
		mBitmapLait1 = ResourceManager.getBitmap(R.drawable.lightning0);
		mBitmapLait2 = ResourceManager.getBitmap(R.drawable.lightning1);
		mBitmapLait3 = ResourceManager.getBitmap(R.drawable.lightning2);
	}

	@Override
	public void calculate(float timeDeltaSeconds) 
	{
		if(litning)
		{
			light_time -= timeDeltaSeconds;
			darkSprie.setLaitning(light_time < 0);
		}
	}
	
	public void setLaitning(Boolean isLitning)
	{
		litning = isLitning;
		// Switching lightning either on or off clears DarkSprite's flag.
		darkSprie.setLaitning(false);
	}

	@Override
	public void draw(Canvas canvas) 
	{
		if(litning)
		{
			if(light_time < 0)
			{
				count_of_light--;
				
				float x = 0;
				float y = 0;
				// After a short series of flashes wait longer before the next series
				if(count_of_light < 0)
				{
					// A pause of 1 to 4 s. A new count of 1 gives two flashes in the next series
					// and 2 gives three, with gaps under a third of a second.
					light_time = rnd.nextFloat() * 3 + 1;
					count_of_light = rnd.nextInt(2) + 1;
				}
				else
					light_time = rnd.nextFloat() / 3;

				switch (rnd.nextInt(3)) 
				{
					case 0:
						mBitmapLait = mBitmapLait1;
						break;

					case 1:
						mBitmapLait = mBitmapLait2;
						break;

					case 2:
						mBitmapLait = mBitmapLait3;
						break;
				}
				
				x = (ResourceManager.getWidth() / 2) - mBitmapLait.getWidth() / 2;
				// Offset randomly within ±150*density of the horizontal centre; y ends up 50 to
				// 150 density below a point a third of the way down the animation area.
				x += rnd.nextFloat() * 300 * ResourceManager.getDensity() - 150 * ResourceManager.getDensity();
				y = (ResourceManager.getHeightOfAnimationArea() / 3) - mBitmapLait.getHeight() / 2;
				y += rnd.nextFloat() * 100 * ResourceManager.getDensity() + 50 * ResourceManager.getDensity();
				
				canvas.drawBitmap(mBitmapLait, x, y , null);
				darkSprie.setLaitning(false);
			}
		}
		
	}
}
