/*
 * Draws rows of tiled cloud bitmaps drifting right, and cross-fades from the old cloud type to the
 * new one when UpdateData changes the type. Each row has a start fraction, a speed in bitmap
 * widths per second and a vertical offset, and its place is start + speed * time. calculate
 * advances that shared time and the fade counter, and draw uses both. Five rows are set up, but
 * only the first count of them are drawn.
 */
package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.enums.CloudType;
import com.torlatra.animatedweather.free.R;

import java.util.Random;

public class CloudSprite extends Renderable {
	
	private Random rnd       = new Random();
	private int    count     = 3;
	/**
	 * Fade level from 0 to 255: the new type is drawn at this alpha and the previous one at 255
	 * minus it.
	 */
	private float  upd       = 0.0f;            // timer for type changing
	private float  curentDisloacation = 0.0f;
	
	private PointF[] positions;
	private double[] speeds;                    // cloudss speeds   
	private double[] dislocations;
	
	double time = 0.0;
	
	private Paint paint_opacity   = new Paint();
		
	private CloudType prev_type;
	private CloudType curent_type;
	
	public void UpdateData(CloudType new_type){
		if(curent_type != new_type){
			// Restarts the cross-fade only when the type actually changes; passing the same type
			// again does nothing.
			upd = 0;
			// Each row keeps the place it has reached, and the new speeds go on from there.
			for(int i = 0; i < 5; i++)
				positions[i].x = (float) ((positions[i].x + speeds[i]*time) % 1);
			time = 0;
			// Speeds are width fractions per second: light 0.01 up to about 0.039, medium 0.01 up
			// to 0.05, strong 0.02 up to about 0.087. For none, the old speeds are kept.
			switch (new_type) {
				case light:
					for(int i = 0; i < 5; i++)
						speeds[i] = rnd.nextFloat()/35.0f + 0.01;
					break;
				case medium:
					for(int i = 0; i < 5; i++)
						speeds[i] = rnd.nextFloat()/25.0f + 0.01;
					break;
				case strong:
					for(int i = 0; i < 5; i++)
						speeds[i] = 0.02 + rnd.nextFloat()/15.0f;
					break;
				default: break;
			}
			prev_type = curent_type;
			curent_type = new_type;
		}	
		
	}
		
	
	public CloudSprite()
	{
		paint_opacity.setAlpha(200);
		curent_type = CloudType.none;
		
		// Puts the bottom of the medium cloud bitmap at three quarters of the animation area
		// height.
		y = (ResourceManager.getHeightOfAnimationArea()) * 3 / 4 - ResourceManager.getBitmap(R.drawable.clouds).getHeight();
				
		ResourceManager.getBitmap(R.drawable.clouds_light);
		ResourceManager.getBitmap(R.drawable.clouds_storm);
		
		positions   = new PointF[5];
		speeds      = new double[5];
		dislocations = new double[5];
		
		for(int i = 0; i < 5; i++){
			// x starts at a random width fraction in 0..1, and y is a random offset from -150
			// density units up to 0, which lifts the row.
			positions[i]    = new PointF(rnd.nextFloat(), rnd.nextInt((int)(ResourceManager.getDensity() * 150)) - ResourceManager.getDensity() * 150);
			speeds[i]       = 0.01 + rnd.nextFloat()/20.0f;
			dislocations[i] = rnd.nextFloat() * Math.PI;
		}
	}
	
	@Override
	public void calculate(float timeDeltaSeconds) {
		time += timeDeltaSeconds;
		// Fills at 255/2 per second, so a full cross-fade takes 2 seconds.
		if(upd < 255)upd += timeDeltaSeconds*255/2;
		if(upd > 255)upd = 255;	
	}
	
	public void setCurentDislocation(float dif){
		curentDisloacation = dif;	
	}
	
	public void drawCloud(Canvas canvas, CloudType type, int opacity){
		// A null or none type draws nothing, which covers the first fade after construction, when
		// the previous type is null.
		if(type == null)return;
		if(type == CloudType.none)return;
		
		Bitmap mCloud = null;
		paint_opacity.setAlpha(opacity);
		switch (type) {
			case light:
				mCloud = ResourceManager.getBitmap(R.drawable.clouds_light);
				break;
			case medium:
				mCloud = ResourceManager.getBitmap(R.drawable.clouds);
				break;
			case strong:
				mCloud = ResourceManager.getBitmap(R.drawable.clouds_storm);
				break;
			default: break;
		}
		int width  = mCloud.getWidth();
		
		int n;
		for(int i = 0; i < count; i++){
			n = 0;
			float pos = (float) (positions[i].x + speeds[i]*time);
			// Maps the place into -1..0: 1.3 becomes -0.7, and a whole number such as 2.0 becomes
			// 0.
			pos = (float) (pos - Math.ceil(pos));
			// Tiles the bitmap from the left. With width 800, pos -0.25, no dislocation and a 1080
			// px screen, the tile at -1000 is skipped because its right edge is at -200, tiles are
			// drawn at -200 and 600, and the loop stops when the next left edge reaches 1400.
			do{
				if(width * pos + curentDisloacation + width * n > 0)
					canvas.drawBitmap(mCloud, -width + width * pos + curentDisloacation + width * n, y + positions[i].y, paint_opacity);
				n++;	
			}while(-width + width * pos + curentDisloacation + width * n < ResourceManager.getWidth());
		}
	}
	
	@Override
	public void draw(Canvas canvas)
	{		
		if(positions == null)return;
		
		// Draws the previous type fading out until upd reaches 255, then only the current type.
		if(upd < 255)drawCloud(canvas, prev_type, (int)(255 - upd));
		drawCloud(canvas, curent_type, (int)upd);
	}
	
}
