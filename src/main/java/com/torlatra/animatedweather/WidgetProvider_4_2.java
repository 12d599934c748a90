/*
 * Refreshes every enabled widget of this provider from its saved WidgetInfo and pushes the
 * RemoteViews that buildUpdate produces. buildUpdate gets a WIDGET_4_2 bitmap from WidgetManager
 * and stores it in one of two files per widget id. It then points the main image view at that
 * file's URI, wires the upper tap area to the widget's configured activity and wires the lower one
 * to LicenseManager's main class. onReceive starts a full pass on two custom actions, a date
 * change or screen on, and onDeleted saves a fresh WidgetInfo under each removed id.
 */
package com.torlatra.animatedweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.torlatra.animatedweather.free.R;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.widget.WidgetInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes each enabled widget's bitmap to a private PNG file, shows it by a content URI of
 * WidgetImageProvider, and gives the widget separate upper and lower tap areas.
 */
public class WidgetProvider_4_2 extends AppWidgetProvider {
	public static void showNotice(Context context, String noty)
	{
	}
	   
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int []appWidgetIds)
	{
       try
       {
	       // Get all ids
	        ComponentName thisWidget = new ComponentName(context, WidgetProvider_4_2.class);
	        // The ids argument is ignored, so onReceive can pass null; an exception anywhere ends
	        // the whole pass and leaves later widgets unrefreshed.
	        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    		   
	        int upd = 0;
	        for (int i = 0; i < allWidgetIds.length; ++i) 
	        {      
	         	WidgetInfo w = new WidgetInfo(allWidgetIds[i]);         	
	         	SettingsMng.instance().restoreObject(w);
	         	
	         	if(!w.IsEnabled)
	         	{
	             	continue;
	         	}
	         	
	         	Log.v(this.getClass().getName(), "Update Widget ["+String.valueOf(allWidgetIds[i])+"]");	     	   	
	     	   
	         	// upd counts the enabled widgets handled in this pass and is used only in the
	         	// closing notice.
	         	upd ++;
	       	    
	         	showNotice(context, "Updating id="+String.valueOf(allWidgetIds[i]));
	         	
	         	// Build the Widget update
	     		RemoteViews rv = buildUpdate(context, w);
	     		
	     		// Push update for this widget to the home screen
	     		if (rv != null)
	     		{
	     			appWidgetManager.updateAppWidget(allWidgetIds[i], rv);
	     		}
	        }
	        
	        showNotice(context, "UPD = "+String.valueOf(upd)+"/"+String.valueOf(allWidgetIds.length));
        }
        catch(Exception e)
        {
        	showNotice(context, e.getMessage());
        	e.printStackTrace();
        }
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

	private RemoteViews buildUpdate(Context context, WidgetInfo inf) 
	{
		try
		{		
			// Build an update that holds the updated widget contents
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_preview_4_2);
						
			Bitmap bmp = WidgetManager.getWidgetView(context, WidgetManager.WIDGET_4_2, inf);
			if(bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0)
			{
				updateViews = null; 
			}
			else
			{
				// Alternate between two files so the launcher sees a new uri each time
				String fileName0 = "widget_4_2_"+inf.GetId()+"_0.png";
				String fileName1 = "widget_4_2_"+inf.GetId()+"_1.png";
				File f0 = context.getFileStreamPath(fileName0);
				File f1 = context.getFileStreamPath(fileName1);
				File f;
				// Trace: with neither file present, _0 is written; on the next call _0 exists, so
				// it is deleted and _1 is written; on the call after that _0 is gone and _1
				// exists, so _1 is deleted and _0 is written again.
				if(f0.exists())
				{
					f0.delete();
					f = f1;
					// openFileOutput is given fileName0, so the name must follow f here; without
					// this the bitmap would go back into _0 while f points at the absent _1 and no
					// image would be set.
					fileName0 = fileName1;
				}
				else 
				{
					if(f1.exists())
					{
						f1.delete();
					}

					f = f0;
				}

				FileOutputStream out;
				try {
					// The file is private; the launcher opens it through WidgetImageProvider. If
					// the write fails, null is returned and the widget is not updated.
					out = context.openFileOutput(fileName0, Context.MODE_PRIVATE);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				// If the file is absent the image view is left unset, but both tap areas below are
				// still wired.
				if(f.exists())
				{
					Uri fileUri = WidgetImageProvider.getUri(context, f);
					// Each home screen app may read this image, and no other app.
					for (ResolveInfo home : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0))
						context.grantUriPermission(home.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					updateViews.setImageViewUri(R.id.ImageViewMain, fileUri);
				}
				 
				Intent defineIntentUp = new Intent();
				
				if(!"".equals(inf.Activity))
				{
					defineIntentUp.setAction("android.intent.action.VIEW");
					// The package is the text before the last dot, so "a.b.Main" gives "a.b"; a
					// name without a dot, or a null Activity, throws here and the outer catch
					// returns null, so the widget is not updated.
					defineIntentUp.setClassName(inf.Activity.substring(0, inf.Activity.lastIndexOf('.')), inf.Activity);
				}
				else 
				{
					defineIntentUp.setClass(context, LicenseManager.getMainClass());
				}
				
				PendingIntent pendingIntentUp = PendingIntent.getActivity(context, 0, defineIntentUp, 0);
				updateViews.setOnClickPendingIntent(R.id.ImageViewWidget_4_2_up, pendingIntentUp);
	
				Intent defineIntentDown = new Intent();
				defineIntentDown.setClass(context, LicenseManager.getMainClass());
				// Both intents use request code 0; when Activity is empty they name the same class
				// and so share one PendingIntent.
				PendingIntent pendingIntentDown = PendingIntent.getActivity(context, 0, defineIntentDown, 0);
				updateViews.setOnClickPendingIntent(R.id.ImageViewWidget_4_2_down, pendingIntentDown);
			 }
				 
			return updateViews;
		}
		catch (Exception e)
		{
			showNotice(context, e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();		
		
		showNotice(context, "onReceive: "+action);
		// Besides the update and date-change actions, a custom time action and screen-on also
		// refresh all widgets before super handles the standard broadcasts.
		if(action != null && (action.equals("UPDATE_ACTION") ||
				              action.equals("UPDATE_ACTION_TIME") ||
							  action.equals(Intent.ACTION_DATE_CHANGED) ||
							  action.equals(Intent.ACTION_SCREEN_ON)))
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			onUpdate(context, appWidgetManager, null);
		}
		
	    super.onReceive(context, intent);
	}
}
