/*
 * Gives the license state. _state starts at LICENSE_FREE, and getCurentState reports LICENSE_PRO
 * when Helper.proIsSetup finds the package. isBeta and isAmazon always return false.
 */
package com.torlatra.animatedweather;

public class LicenseManager {
	public static final int LICENSE_FREE = 0x0;
	public static final int LICENSE_PRO = 0x1;
	
	static int _state = 0;
	
	public static Boolean isBeta(){
		return false;
	};
	
	public static Boolean isAmazon(){
		return false;
	};
	
	
	public static int getCurentState (){
		int res = _state;
		if (res == LICENSE_FREE && !isBeta()) {
			if (Helper.proIsSetup()) res = LICENSE_PRO;
		}
		return res;
		
	}
	
	
	public static boolean isFree (){
		return getCurentState () == LICENSE_FREE;		
	}
	
	public static Class<?> getMainClass () {
		// Reads _state directly rather than getCurentState, so the package check does not affect
		// which class is chosen.
		if (_state == LICENSE_PRO) return AnimatedWeather.class;
		else if (isBeta()) return com.torlatra.animatedweather.beta.AnimatedWeather.class;
		else return com.torlatra.animatedweather.free.AnimatedWeather.class;
	}
}
