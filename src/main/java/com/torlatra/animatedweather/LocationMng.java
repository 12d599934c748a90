/*
 * Singleton that finds the device position and a city name, reporting each stage to listeners as a
 * LocationStatus. startSearch runs findPosition on a new thread. It takes the last known fix, then
 * asks for one live update through WeatherApplication.startEvent while an ExceptionThread waits 60
 * seconds. Whichever of the update and the timeout claims _isNeedToStop first starts
 * SearchCityThread. That thread saves the coordinates, reports PositionFound and resolves a city
 * name. A Timer repeats startSearch every two hours. Only the listener list is guarded by a lock.
 */
package com.torlatra.animatedweather;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.apsalar.sdk.Apsalar;
import com.torlatra.animatedweather.enums.LocationStatus;
import com.torlatra.animatedweather.interfaces.IOnLocationStatusChange;
import com.torlatra.animatedweather.settings.SettingsMng;
import com.torlatra.animatedweather.settings.values.FloatValue;

import com.torlatra.animatedweather.weather_providers.MyForecastProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Node;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationMng {
	/**
	 * 7,200,000 ms is two hours, used as both the first delay and the period.
	 */
	private static final int BEST_PROVIDER_SHCEDULE = 7200000;
	/**
	 * 60,000 ms, the time allowed for a live location update.
	 */
	private static final int EXCEPTION_DELAY = 60000;
	/**
	 * Marks unknown coordinates. The getters turn it into null.
	 */
	private static final int NONE_VALUE = Integer.MIN_VALUE;
	private static LocationMng _locationMng = null;
	private Exception _lastExc = null;
	private LocationManager _locationService;
	private String _provider = "";
	private Boolean _notify = true;
	private String _cityName = "";
	private double _latitude = NONE_VALUE;
	private double _longitude = NONE_VALUE;
	
	private List<IOnLocationStatusChange> _listners = null;
	/**
	 * Guards _listners against being changed by several threads at once.
	 */
	private Object _locker = new Object();
	private Thread _searchThread = null;
	private Timer _timer = new Timer();
	private Thread _timeoutThread = null;
	private LocationListener _updateListener = null;
	
	private LocationMng() {
		synchronized (_locker) {
			_listners = new ArrayList<IOnLocationStatusChange>();
		}
		_locationCheckingTask = new TimerTask() {
			
			@Override
			public void run() {
				startSearch();
			}
		};
		// The first timed search runs two hours after construction. Before then, searches start
		// only through startSearch.
		_timer.schedule(_locationCheckingTask, BEST_PROVIDER_SHCEDULE, BEST_PROVIDER_SHCEDULE);
		_locationService = (LocationManager) WeatherApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
	}
	
	public String getCityName () {
		return _cityName;
	}
	
	public Double getLatitude() {
		return _latitude != NONE_VALUE ? _latitude : null;
	}
	
	public Double getLongitude() {
		return _longitude != NONE_VALUE ? _longitude : null;
	}
	
	public Exception getLastException(){
		return _lastExc;
	}
	
	void setStatus (LocationStatus status) {
		try {
			// While stopSearch holds _notify false, statuses are dropped. A listener that throws
			// stops delivery to the listeners after it; the exception is only printed.
			if (_notify) {
				synchronized (_locker) {
					if (_listners != null && _listners.size() > 0) {
						// A copy, since a listener may remove itself while the status is delivered.
						Iterator<IOnLocationStatusChange> iter = new ArrayList<IOnLocationStatusChange>(_listners).iterator();
						while (iter.hasNext()) {
							IOnLocationStatusChange elem = iter.next();
							elem.statusChanged(status);							
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addListner(IOnLocationStatusChange newListner) {
		synchronized (_locker) {
			// Duplicates are ignored, so each listener gets a status once.
			if (!_listners.contains(newListner)) _listners.add(newListner);
		}
	}
	
	public void delListner(IOnLocationStatusChange newListner) {
		synchronized (_locker) {
			_listners.remove(newListner);
		}
	}
	
	void defineCityName () {
		if (_latitude != NONE_VALUE && _longitude != NONE_VALUE) {
			int attempt = 0;
			Boolean needToContinue = true;
			// Tries up to 5 times before reporting CityNameDefineError, and stops when the search is
			// interrupted. Without coordinates, PositionError is reported at once.
			do {
				// The geocoder is tried first, and the forecast request only when it fails. Each
				// pass through the loop counts as one attempt.
				if (googleCityDefine() || myForecastCityDefine()) return;
				else{
					if (++attempt > 4) {
						setStatus(LocationStatus.CityNameDefineError);
						needToContinue = false;
					}
				}
			} while (needToContinue && !Thread.currentThread().isInterrupted());
		}else{
			setStatus(LocationStatus.PositionError);
		}
	}
	
	// Asks MyForecast's forecast by coordinates for the name of the city it reports.
	private Boolean myForecastCityDefine() {
		try {
			Apsalar.event("LocationMng.myForecastCityDefine");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(new HttpPost("http://xml.customweather.com/xml?client=YOUR_CLIENT_ID&metric=true&client_password=YOUR_CLIENT_PASSWORD&product=expanded_forecast&latitude="
					+ Double.toString(_latitude) + "&longitude=" + Double.toString(_longitude)));
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line;
			String lines = "";
			while ((line = reader.readLine()) != null) lines += line;
			httpClient.getConnectionManager().shutdown();
			Node report = MyForecastProvider.getDocument(lines).getElementsByTagName("report").item(0);
			if (report != null) {
				// Takes the city_name attribute of the first report element. A missing attribute
				// throws, which is caught and gives false.
				_cityName = report.getAttributes().getNamedItem("city_name").getNodeValue();
				setStatus(LocationStatus.CityNameDefine);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private Boolean googleCityDefine () {
	    try {
	    	Apsalar.event("LocationMng.googleCityDefine");
	    	Geocoder gcd = new Geocoder(WeatherApplication.getAppContext(), Locale.ENGLISH);
	    	// Asks for up to five addresses but uses only the first one. The English locale fixes
	    	// the language of the name.
	    	List<Address>  addresses =  gcd.getFromLocation(_latitude, _longitude, 5);
	    	if (addresses.size() > 0) {
	    		_cityName = addresses.get(0).getLocality();
	    		if (_cityName == null || _cityName.trim().compareTo("") == 0)  _cityName = addresses.get(0).getFeatureName();
	    		setStatus(LocationStatus.CityNameDefine);
	    		return true;
	    	}
	    	
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	        return false;
	    }
	
	private TimerTask _locationCheckingTask;
	
	// Gives up waiting for a location update after EXCEPTION_DELAY and uses what is known so far.
	class ExceptionThread extends Thread {
		public ExceptionThread () {
			setName("Location Exception Thread");
		}
		public void run() {
			try {
				sleep (EXCEPTION_DELAY);
				} catch (InterruptedException e) {
					// Interrupted by a newer search, which has its own timeout.
					return;
				}
			// getAndSet makes this thread and the first location update exclusive: only the one
			// that sets the flag first continues. A last known fix from findPosition still leads
			// to a city search here.
			if (!_isNeedToStop.getAndSet(true)) {
				if (_updateListener != null) _locationService.removeUpdates(_updateListener);
				if (_latitude == NONE_VALUE || _longitude == NONE_VALUE) setStatus(LocationStatus.PositionError);
					else{
					_searchThread = new SearchCityThread();
					_searchThread.start();
				}
					
			}
		}	
	}
	
	private void findPosition(){
		try{
			// Cleared so a failed search does not keep the last search's coordinates.
			_latitude = NONE_VALUE;
			_longitude = NONE_VALUE;
			_cityName = "";
			Boolean gpsOn;
			Boolean networkOn;
			gpsOn = networkOn = false;
			try{
				gpsOn = _locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);				   
			}catch (Exception e) {}
			try{
				networkOn = _locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}catch (Exception e) {}
		    if (gpsOn || networkOn) {
		    	// The last GPS fix is preferred, and the network fix is used only when there is
		    	// none.
		    	Location loc = _locationService.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			    if (loc == null) loc = _locationService.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			    if (loc != null) {
			    	_latitude = loc.getLatitude();
			    	_longitude = loc.getLongitude();
			    }
		    }
			updatePosition ();
			}catch(Exception e){
				e.printStackTrace();	
				_lastExc = e;
				// The exception is kept for getLastException before PositionError is reported.
				setStatus(LocationStatus.PositionError);
			}	
	}
	
    final AtomicBoolean _isNeedToStop = new AtomicBoolean(false);

	private void updatePosition() {
        // NETWORK_PROVIDER is checked last, so it wins when both providers are on. GPS is used
        // only when the network provider is off, and network is the choice when neither is on.
        _provider = LocationManager.NETWORK_PROVIDER;
        if ( _locationService.isProviderEnabled(LocationManager.GPS_PROVIDER)) _provider = LocationManager.GPS_PROVIDER;
        if ( _locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) _provider = LocationManager.NETWORK_PROVIDER;
        // Reset before the new update and timeout are started, so the two can race again.
        _isNeedToStop.set(false);

        Runnable start = new Runnable() {
			
			@Override
			public void run() {
				// The last search's request, if it still waits, is replaced by this one.
				if (_updateListener != null) _locationService.removeUpdates(_updateListener);
				_locationService.requestLocationUpdates(_provider, 0, 0, _updateListener = new LocationListener() {

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {

					}

					@Override
					public void onProviderEnabled(String provider) {

					}

					@Override
					public void onProviderDisabled(String provider) {

					}

					@Override
					public void onLocationChanged(Location location) {
	                 // Only the first fix after updatePosition is handled, and it ends the request.
	                 _locationService.removeUpdates(this);
	                 // A true result means the timeout already handled this search, so the update
	                 // is dropped.
	                 if (_isNeedToStop.getAndSet(true)) {
	                     return;
	                 }
	                 
						_latitude = location.getLatitude();
	                    _longitude = location.getLongitude();

	                    _searchThread = new SearchCityThread();
	        			_searchThread.start();


					}
				});
			}
		};
		// Any previous timeout thread is interrupted, and ends, before a new one starts.
		if (_timeoutThread != null) _timeoutThread.interrupt();
		_timeoutThread = new ExceptionThread();
		_timeoutThread.start();
		// The update request is handed to WeatherApplication.startEvent instead of being made on
		// this search thread.
		WeatherApplication.startEvent(start);
	}

	public void stopSearch () {
		// Listeners receive no status while the running search thread is being interrupted. A city
		// name search ends after its current attempt.
		_notify = false;
		try {			
			// Only the thread referenced at this moment is interrupted. The timeout thread and the
			// pending location request are left running.
			if (_searchThread != null) _searchThread.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		_notify = true;
	}

	public void startSearch() {
		// Any running search is interrupted before its reference is replaced.
		stopSearch();
		_searchThread = new LocationMngThread();
		_searchThread.start();
	}
	
	class LocationMngThread extends Thread {
		public void run() {
			setName("Location Manager Thread");
			findPosition();
		}	
	}
	
	class SearchCityThread extends Thread  {
		public void run() {
			setName("Search City Thread");
			// The coordinates are stored as floats before PositionFound is reported.
			SettingsMng.instance().setFloat(FloatValue.Latitude, (float) _latitude);
			SettingsMng.instance().setFloat(FloatValue.Longitude, (float) _longitude);
			setStatus(LocationStatus.PositionFound);
			defineCityName();
		}	
	}
	
	public static LocationMng instance () {
		// Created on first use. Creating it also schedules the two-hour timer.
		if (_locationMng == null) _locationMng = new LocationMng();
		return _locationMng; 
	}
}
