/*
 * Redraws every enabled widget of this provider as one bitmap and makes a tap on it open an
 * activity chosen through LicenseManager. onUpdate restores each widget's WidgetInfo through
 * SettingsMng, skips disabled ones, and passes the rest to buildUpdate, which asks WidgetManager
 * for a WIDGET_2_1 bitmap and wraps it in RemoteViews. onReceive turns the custom update action
 * and date changes into a full onUpdate pass, and onDeleted saves a freshly constructed WidgetInfo
 * under each removed id.
 */
package com.torlatra.animatedweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.widget.WidgetInfo;

public class WidgetProvider_2_1 extends AppWidgetProvider {
   private void showNotice(Context context, String noty)
   {
   }
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int []appWidgetIds)
	{
       // Get all ids
        ComponentName thisWidget = new ComponentName(context, WidgetProvider_2_1.class);
        // The ids argument is never read, because the ids come from the manager for this provider
        // class; that is why onReceive can pass null.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int i = 0; i < allWidgetIds.length; ++i) 
        {   
         	WidgetInfo w = new WidgetInfo(allWidgetIds[i]);         	
         	SettingsMng.instance().restoreObject(w);
         	
         	if(!w.IsEnabled)
         		continue;
         	
     	   	showNotice(context, "Updating id="+String.valueOf(allWidgetIds[i]));
     	   	
         	// Build the Widget update
     		RemoteViews updWidgetView = buildUpdate(context, w);
     		
     		// Push update for this widget to the home screen
     		if (updWidgetView != null)
     			appWidgetManager.updateAppWidget(allWidgetIds[i], updWidgetView);
        }
	}
	
	
	private RemoteViews buildUpdate(Context context, WidgetInfo inf) 
	{
		try
		{
			// Build an update that holds the updated widget contents
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_preview_2_1);
						
			Bitmap bmp = WidgetManager.getWidgetView(context, WidgetManager.WIDGET_2_1, inf);
			// A missing or zero-sized bitmap yields null, and onUpdate then skips updateAppWidget,
			// so that widget keeps its last image.
			if(bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0)
			{
				updateViews = null; 
			}
			else
			{
				updateViews.setImageViewBitmap(R.id.ImageViewWidget_2_1, bmp);
				
				Intent defineIntent = new Intent();
				               
	            // State 1 opens the activity in this package; any other state lets isBeta pick the
	            // beta or the free activity.
	            if(LicenseManager.getCurentState() == 1)
					 defineIntent.setClass(context, AnimatedWeather.class);
					 
	            else if(LicenseManager.isBeta())
	            	defineIntent.setClass(context, com.torlatra.animatedweather.beta.AnimatedWeather.class);
	            else
	            	defineIntent.setClass(context, com.torlatra.animatedweather.free.AnimatedWeather.class);

				 // Request code 0 with equal intents means all widgets of this provider get back
				 // the same PendingIntent.
				 PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, defineIntent, 0);
				 updateViews.setOnClickPendingIntent(R.id.ImageViewWidget_2_1, pendingIntent);
			 }
				 
			return updateViews;
		}
		catch (Exception e)
		{
			// Any failure, including one inside WidgetManager, is logged and ends in null, so the
			// widget is left as it was.
			e.printStackTrace();
		}
		return null;
	}
	
	
	@Override
	public void onDeleted(Context context, int []appWidgetIds)
	{
		for(int id : appWidgetIds)
		{
		  	WidgetInfo inf = new WidgetInfo(id);
		  	SettingsMng.instance().saveObject(inf);
		}

		super.onDeleted(context, appWidgetIds);
	}	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();		
		
		showNotice(context, "onReceive: "+action);
		if(action != null && (action.equals("UPDATE_ACTION") || action.equals(Intent.ACTION_DATE_CHANGED)))
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		    
			// Custom update and date-change broadcasts refresh all widgets here; super.onReceive
			// then still dispatches the standard widget broadcasts.
			onUpdate(context, appWidgetManager, null);
		}
		
	    super.onReceive(context, intent);
	}
	
}
