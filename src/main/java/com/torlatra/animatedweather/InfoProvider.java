/*
 * Gathers device and app details: model, OS release, default locale country and language, app
 * version name, screen density and screen layout size. getDeviceInfo joins them once into
 * newline-separated key=value lines and caches the text in urlParams. initMetaData fills the
 * static strings in two stages. A failure in the first stage skips the screen stage.
 */
package com.torlatra.animatedweather;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

public class InfoProvider {
	
	static final String DEVICE_TYPE_NAME = "device_type";
	static final String DEVICE_NAME = "device_name";
	static final String DEVICE_OS_VERSION_NAME = "os_version";
	static final String DEVICE_COUNTRY_CODE = "country_code";
	static final String DEVICE_LANGUAGE = "language";
	static final String APP_VERSION_NAME = "app_version";
	static final String DEVICE_SCREEN_DENSITY = "screen_density";
	static final String DEVICE_SCREEN_LAYOUT_SIZE = "screen_layout_size";
	static final String APP_ID_NAME = "app_id";
	static final String CONNECT_LIBRARY_VERSION_NAME = "library_version";
	final String TJC_SPEND_TAP_POINTS = "tap_points";

	
	private static String deviceName = "";
	private static String deviceOSVersion = "";
	private static String deviceCountryCode = "";
	private static String deviceLanguage = "";
	
	private static String appVersion = "";
	
	private static String deviceScreenDensity = "";
	private static String deviceScreenLayoutSize = "";
	
	private static void initMetaData (Context context) {
		PackageManager pm = context.getPackageManager();

		// A failure here returns early. Fields assigned before the failure keep their values, and
		// the rest, including both screen values, stay "".
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			appVersion = info.versionName;
			deviceName = android.os.Build.MODEL;
			deviceOSVersion = android.os.Build.VERSION.RELEASE;
			deviceCountryCode = Locale.getDefault().getCountry();
			deviceLanguage = Locale.getDefault().getLanguage();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
	        Configuration config = context.getResources ().getConfiguration ();
	        // densityDpi is the screen density in dots per inch, turned into text.
	        deviceScreenDensity = metrics.densityDpi + "";
	        // The mask keeps only the screen size class bits of screenLayout.
	        deviceScreenLayoutSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + "";
		} catch (Exception e) {
			//should not happen, try to go without this info
		}
	}
	
	private static String urlParams = "";
	
	public static String getDeviceInfo () {
		// Built on the first call only. Later calls return the same text even if the locale
		// changes.
		if (urlParams == "") {
			initMetaData(WeatherApplication.getAppContext());
			urlParams = DEVICE_NAME + "=" +deviceName + "\n";
			urlParams += DEVICE_OS_VERSION_NAME + "=" + deviceOSVersion+ "\n";
			urlParams += DEVICE_COUNTRY_CODE + "=" + deviceCountryCode+ "\n";
			urlParams += DEVICE_LANGUAGE + "=" + deviceLanguage+ "\n";
			urlParams += APP_VERSION_NAME + "=" + appVersion+ "\n";
			// The screen lines are added only when both screen values were read, so the output has
			// five or seven lines.
			if (deviceScreenDensity.length() > 0 && deviceScreenLayoutSize.length() > 0) {
				urlParams += DEVICE_SCREEN_DENSITY + "=" + deviceScreenDensity+ "\n";
				urlParams += DEVICE_SCREEN_LAYOUT_SIZE + "=" + deviceScreenLayoutSize+ "\n";
			}
		}
		return urlParams;
	}
}
