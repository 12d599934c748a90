/*
 * Static facade over the LocalResources singleton, with each lookup, size and cache method passing
 * straight through, plus a few helpers for scaling bitmaps and measuring, shortening and
 * capitalizing text. onDestroy clears every cached resource through clearAllResource.
 */
package com.torlatra.animatedweather;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torlatra.animatedweather.data.LocalResources;

public class ResourceManager {
	
	public static LocalResources getResources() {
		return LocalResources.instance();
	}
	
	public static void init()
	{
		LocalResources.instance();
	}
	
	public static float getDensity() {
		return LocalResources.instance().getDensity();
	}
	
	public static int getHeight() {
		return LocalResources.instance().getHeight();
	}

	public static int getWidth() {
		return LocalResources.instance().getWidth();
	}
	
	public static int getHeightOfAnimationArea() {
		return LocalResources.instance().getHeightOfAnimationArea();
	}
	
	public static void setHeightOfAnimationArea(int newValue) {
		LocalResources.instance().setHeightOfAnimationArea(newValue);
	}
	
	/**
	 * The parameters come height first. Scaling is set separately per axis, so the aspect ratio is
	 * not kept; for example, a 100x50 bitmap with newWidth 200 and newHeight 100 gets factors 2.0
	 * and 2.0.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int newHeight, int newWidth) 
	{		
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);
	    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
	    
	    return resizedBitmap;
	}
	
	public static int getStringWidth(String text, Paint targetPaint)
	{
		Rect temp_rect = new Rect();
		// getTextBounds measures the tight ink bounds of the text, which can differ from its
		// advance width.
		targetPaint.getTextBounds(text, 0, text.length(), temp_rect);
		
		return temp_rect.width();	
	}
	
	// Shortens the text with a trailing "..." until it fits into maxWidth
	public static String getCroupString(String text, Paint targetPaint, float maxWidth)
	{
		if (getStringWidth(text, targetPaint) <= maxWidth)
			return text;
		else
		{
			// Drops one character at a time from the end and retries with "..." added; for
			// example, "Moscow" is tried as "Mosco...", then "Mosc...", and so on.
			for (int i = 1; i < text.length(); i++)
			{
				String newStr = text.substring(0, text.length() - i);
				if (getStringWidth(newStr + "...", targetPaint) <= maxWidth)
					return newStr + "..."; 
			}
		}
		
		// This is reached when even the first character plus "..." does not fit.
		return "";		
	}
	
	public static String convertFirstCharToUpper(String text) 
	{
		try {
			// Null gives "". An empty string also ends up as "": either the reference check
			// catches it, or substring throws and the catch below returns "".
			return text != null && text != "" ? (text.length() == 1 ? text.substring(0,1).toUpperCase() :
				text.substring(0,1).toUpperCase() + text.substring(1)) : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public static String getText(int resourceId)
	{
		return LocalResources.instance().getText(resourceId);
	}
	
	public static XmlResourceParser getXml(int resourceId)
	{
		return LocalResources.instance().getXml(resourceId);
	}
	
	public static Bitmap getBitmap(int resourceId)
	{
		return LocalResources.instance().getBitmap(resourceId);
	}
	
	public static void clearAllResource()
	{
		LocalResources.instance().clearAllResource();
	}
	
	public static void clearResource(int resourceId)
	{
		LocalResources.instance().clearResource(resourceId);
	}
	
	public static void onDestroy()
	{
		clearAllResource();
	}
}
