package com.torlatra.animatedweather;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.torlatra.animatedweather.settings.LocalDataMng;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.BoolValue;
import com.torlatra.animatedweather.settings.values.LongValue;
import com.torlatra.animatedweather.settings.values.StringValue;

/**
 * The application: gives the app context to the classes that have none, runs events on the main
 * thread, and drives the minute tick of the 4x2 widget's clock and the periodic weather reload.
 */
public class WeatherApplication extends Application {
	static final long TICK = 60 * 1000L;

	private static Context _context = null;
	private static Handler _handler = null;

	private final Runnable _tick = new Runnable() {
		@Override
		public void run() {
			WidgetManager.updateByTime();
			if (isReloadDue())
				WebProvider.loadWeatherData();
			_handler.postDelayed(this, TICK);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		_context = getApplicationContext();
		_handler = new Handler(Looper.getMainLooper());
		// ACTION_SCREEN_ON is only delivered to receivers registered at run time.
		registerReceiver(new WidgetProvider_4_2(), new IntentFilter(Intent.ACTION_SCREEN_ON));
		_handler.postDelayed(_tick, TICK);
	}

	public static Context getAppContext() {
		return _context;
	}

	public static void startEvent(Runnable event) {
		_handler.post(event);
	}

	/**
	 * A reload is due when a city (or autolocation) is chosen, the update period is not manual and
	 * has passed since the last load, and, with "Wi-Fi only", the device is on Wi-Fi.
	 */
	static boolean isReloadDue() {
		SettingsMng settings = SettingsMng.instance();
		int period = LocalDataMng.getUpdatePeriod();
		if (period <= 0 || settings.getBool(BoolValue.IsDemo) || WebProvider.isLoadingWeather())
			return false;
		if (settings.getString(StringValue.CityId) == "" && !settings.getBool(BoolValue.IsAutolocation))
			return false;
		if (System.currentTimeMillis() - settings.getLong(LongValue.TimeOfLastUpdate) < period * TICK)
			return false;
		if (settings.getBool(BoolValue.IsWifiUpdateOnly)) {
			NetworkInfo info = ((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return true;
	}
}
