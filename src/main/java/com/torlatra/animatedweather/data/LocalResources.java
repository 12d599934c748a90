/*
 * Singleton that reads the screen size and density once, then loads strings, XML and bitmaps from
 * the app's resources and from a saved panorama file. Most bitmaps are decoded once and kept in a
 * map keyed by resource id until clearResource, clearAllResource or onDestroy recycles them;
 * widget_clock and digits are decoded fresh each time. Decoding is retried on out-of-memory, and
 * some drawables are resized to the screen height, to a quarter of ResourceManager's width, or by
 * the display density.
 */
package com.torlatra.animatedweather.data;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.WeatherApplication;
import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.IntValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class LocalResources {
	
	/**
	 * One options object reused by every decode; RGB_565 is set once in the constructor and
	 * inSampleSize is reset before each resource decode.
	 */
	private BitmapFactory.Options _sBitmapOptions;
	private HashMap<Integer, Bitmap> _bmpList;
	private static LocalResources _instance = null;
	
	private int _width,_height;
	private int _heightOfAnimationArea;
	private float _density = 1.f;
	
	private Context _context = null;
	
	private LocalResources()
	{
		_bmpList = new HashMap<Integer, Bitmap>();
		_sBitmapOptions = new BitmapFactory.Options();
		_context = WeatherApplication.getAppContext();
		_sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;	
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Width is always the shorter side: a 1920x1080 landscape display gives _width 1080 and
		// _height 1920.
		if(metrics.widthPixels < metrics.heightPixels)
		{
			_width  = metrics.widthPixels;
			_height = metrics.heightPixels;
		}
		else
		{
			_height  = metrics.widthPixels;
			_width = metrics.heightPixels;
		}
		
		_density = metrics.density;
		// Starts as the full height until setHeightOfAnimationArea changes it.
		_heightOfAnimationArea = _height;
	}
	
	public static LocalResources instance()
	{
		if(_instance == null)
		{
			_instance = new LocalResources();
		}
		return _instance;
	}
	
	public float getDensity() { return _density; }
	public int getHeight() {return _height; }
	public int getWidth() {return _width; }
	public int getHeightOfAnimationArea() { return _heightOfAnimationArea; }
	public void setHeightOfAnimationArea(int newValue) { _heightOfAnimationArea = newValue; }
	
	// Get width of drawing string
	public int getStringWidth(String str, Paint targetPaint)
	{
		Rect temp_rect = new Rect();
		// getTextBounds measures the tight bounds of the drawn glyphs, not the advance width.
		targetPaint.getTextBounds(str, 0, str.length(), temp_rect);
		
		return temp_rect.width();
	}
	
	// Crop string to fit maxWidth, ending it with "..."
	public String getCroupString(String str, Paint targetPaint, float maxWidth)
	{
		if(getStringWidth(str, targetPaint) <= maxWidth)
		{
			return str;
		}
		
		// Drops one more trailing character per step: for a too-wide "Berlin" it tries "Berli...",
		// "Berl..." and so on down to "B...", and returns "" if even that is too wide.
		for(int i = 1; i < str.length(); i++)
		{
			if(getStringWidth(str.substring(0, str.length()-i) + "...", targetPaint) <= maxWidth)
			{
				return str.substring(0, str.length()-i) + "...";
			}
		}

		return "";
	}
	
	public String convertFirstCharToUpper(String str)
	{
		if(str == null || str.isEmpty())
		{
			return "";
		}
		
		// toUpperCase uses the default locale.
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	public XmlResourceParser getXml(int id)
	{
		return _context.getResources().getXml(id);
	}

	// Load string
	public String getText(int resourceId)
	{
		if(_context == null)
		{
			return "";
		}
		return _context.getResources().getText(resourceId).toString();
	}
	
	// Load image
	public Bitmap getBitmap(int resourceId)
	{
		Bitmap bmp = null;
		
		// These two are decoded anew on each call and never cached, so clearing the cache never
		// recycles them.
		if(resourceId == R.drawable.widget_clock ||
		   resourceId == R.drawable.digits)
		{
			bmp = loadBitmap(resourceId);
		}
		else
		{
			if(_bmpList.containsKey(resourceId))
			{
				bmp = _bmpList.get(resourceId);
			}
			
			// A null entry counts as a miss, so a failed decode is tried again on the next call.
			if(bmp == null)
			{
				bmp = loadBitmap(resourceId);
				
				synchronized(_bmpList)
				{
					_bmpList.put(resourceId, bmp);
				}
			}
		}

		return bmp;
	}
	
	
	// Load image, retrying up to three times on OutOfMemoryError
	private Bitmap loadBitmap(int resourceId)
	{
		InputStream is = null;
		Bitmap bmp = null;
        
        // At most three attempts: each OutOfMemoryError raises iter, runs gc and sleeps one
        // second, and the third failure makes iter 4 and is rethrown.
        int iter = 1;
        while(iter < 4)
        {
	    	try	    	
	    	{
	    		// For this id the bitmap comes from the private file panorama.png instead of from
	    		// a resource.
	    		if(resourceId == R.id.item_select_image)
	    		{
        			File f = _context.getFileStreamPath("panorama.png");
        			if(!f.exists())
        			{
        				// Without the file, the SelectedBackground setting is reset to 0 and the
        				// bitmap that LocalDataMng then names is loaded instead.
        				SettingsMng.instance().setInt(IntValue.SelectedBackground, 0);
        				bmp = loadBitmap(LocalDataMng.getBackgroundID());
        			}
        			else
        			{
	        			FileInputStream fs;
						try 
						{
		    				fs = _context.openFileInput("panorama.png");
		    				// Closed also when decoding runs out of memory and the loop retries.
		    				try
		    				{
		    					bmp = BitmapFactory.decodeStream(fs, null, _sBitmapOptions);
		    				}
		    				finally
		    				{
		    					fs.close();
		    				}
						}
						catch (FileNotFoundException e) 
						{
							SettingsMng.instance().setInt(IntValue.SelectedBackground, 0);
	        				bmp = loadBitmap(LocalDataMng.getBackgroundID());
						}
						catch (IOException e) 
						{
							SettingsMng.instance().setInt(IntValue.SelectedBackground, 0);
	        				bmp = loadBitmap(LocalDataMng.getBackgroundID());
						}
						// A file that does not decode is unreadable too.
						if(bmp == null)
						{
							SettingsMng.instance().setInt(IntValue.SelectedBackground, 0);
	        				bmp = loadBitmap(LocalDataMng.getBackgroundID());
						}
        			}
    			} 
	    		else
	    		{ 	    		    
    				// Reset because the options object is shared across calls.
    				_sBitmapOptions.inSampleSize = 1;		
    		    	if(_context != null)
    		    	{
		    	    	is = _context.getResources().openRawResource(resourceId);
		    	    	
		    	    	try
		    	    	{
		    	       	   	bmp = BitmapFactory.decodeStream(is, null, _sBitmapOptions);
		    	       			    	    	
		    	    		// getResizedBitmap takes height before width: here the height is kept
		    	    		// and the width is raised to a quarter of ResourceManager's width,
		    	    		// while day_selection below becomes a square of that size.
		    	    		if(resourceId == R.drawable.day_part_selection && bmp.getWidth() < ResourceManager.getWidth()/4)
		    	    		{
		    	    			bmp = ResourceManager.getResizedBitmap(bmp, bmp.getHeight(), ResourceManager.getWidth()/4);
		    	    		}

		    	    		if(resourceId == R.drawable.day_selection && bmp.getWidth() < ResourceManager.getWidth()/4)
		    	    		{
		    	    			bmp = ResourceManager.getResizedBitmap(bmp, ResourceManager.getWidth()/4, ResourceManager.getWidth()/4);
		    	    		}
							 
		    	    		// Change size of panoramic background
		   	    	      	if((resourceId == R.drawable.canyon ||
		    	    	        resourceId == R.drawable.forest ||
		    	    	        resourceId == R.drawable.island ||
		    	    	        resourceId == R.drawable.ocean ||
		    	    	        resourceId == R.drawable.plain) && bmp.getHeight() != _height)  
		    	    	    {
		    	    			// Scales to the screen height keeping the aspect: an 800x400 image
		    	    			// with _height 1920 gives k 4.8 and 3840x1920.
		    	    			float k = (float)_height / (float)bmp.getHeight();
		    	    			bmp = ResourceManager.getResizedBitmap(bmp, _height, (int)(k*bmp.getWidth()));
		    	    	    }

		   	    	      	if(resourceId == R.drawable.strong_rain ||
    	    	        	   resourceId == R.drawable.slow_rain)  
		    	    	    {
		    	    			// Multiplying before dividing keeps integer precision: 300x600 at
		    	    			// _height 1920 becomes 960x1920.
		    	    			bmp = ResourceManager.getResizedBitmap(bmp, _height, _height*bmp.getWidth()/bmp.getHeight());
		    	    	    }

			    	      	// Densities within 0.02 of 1 leave these sprites alone; at density 2 a
			    	      	// 32x48 sprite becomes 64x96, truncated to whole pixels.
			    	      	if(Math.abs(_density - 1.f) > 0.02)
			    	      	{
			    	      		switch(resourceId)
			    	      		{
			    	      			case R.drawable.btn:
			    	      			case R.drawable.btn_push:
			    	      			case R.drawable.clouds:
					   	    	    case R.drawable.clouds_light:
					   	    	    case R.drawable.clouds_storm:
					   	    	    case R.drawable.drop:
					   	    	    case R.drawable.drop_lage:
					   	    	    case R.drawable.drop_mini:
			   	    	      	    case R.drawable.lightning0:
			   	    	      	    case R.drawable.lightning1:
			   	    	      	    case R.drawable.lightning2:
					   	    	    case R.drawable.snow:
					   	    	    case R.drawable.snow_lage:
					   	    	    case R.drawable.snow_mini:
			    	      			case R.drawable.star:
			    	      				bmp = ResourceManager.getResizedBitmap(bmp, (int)(bmp.getHeight()*_density), (int)(bmp.getWidth()*_density));
			    	      				break;
			    	      		}
			    	      	}
		    	    	}
		    	    	finally
		    	    	{
			    	    	try 
				    	    {	
				    	    	is.close();
				    	    }  
				    	    catch(IOException e) 
				    	    { 
				    	    	e.printStackTrace();
				    	    }
		    	    	}
    			    }
	    		}
	    		// Any value above 3 ends the loop; this marks success.
	    		iter = 1000;
	    	}
	    	catch (OutOfMemoryError e) 
	    	{
	            if (++iter > 3) {
	                throw e;
	            }
	            
	            System.gc();

	            try {
	                Thread.sleep(1000);
	            } catch (Exception ex) {
	            }
	        }
        }
        
		return bmp;
	}
	
	
	// Clear all resources
	public void clearAllResource()
	{
		synchronized(_bmpList)
		{
			// Recycled bitmaps can no longer be drawn, so callers must not keep using ones they
			// obtained earlier.
			for (Bitmap bmp : _bmpList.values()) {
				bmp.recycle();
			}
			_bmpList.clear();
	
			System.gc();
		}
	}

	
	public void clearResource(int resourceId)
	{
		synchronized(_bmpList)
		{
			// Only cached bitmaps are recycled; an id that was never cached, such as widget_clock
			// or digits, is left untouched.
			if(_bmpList.get(resourceId) != null)
			{
				_bmpList.get(resourceId).recycle();
				_bmpList.remove(resourceId);
			}
			
			System.gc();
		}
	}
	
	
	// Free all resources
	public void onDestroy() 
	{	
		// The singleton survives, so later getBitmap calls decode and cache again.
		clearAllResource();
	}
}
