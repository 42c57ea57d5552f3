/*
 * Shares device location fixes among registered listeners. The first registration fetches the
 * LocationManager service, and DealWithLocation picks the best enabled provider, subscribes to it
 * and, if enabled, to the other of GPS and network, then reports the newer last-known fix as an
 * old location. Live fixes flow from the two LocationListener fields through sendNewLocation, and
 * once any GPS fix has arrived, network fixes are no longer forwarded. currentLocation and
 * oldFixTime cache the latest fix so late registrants get it at once. Removing the last listener
 * unsubscribes both listeners and drops the service, so the next registration starts over.
 */
package com.meldebex.android.pad.datamanagers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

public class FBMLocationManager implements IManager{

	public final static int DEFAULT_ACCURACY = 200;//default accuracy is 200
	
	/**
	 * Codes passed to OnLocationError.
	 */
	public final static int ERROR_NO_PROVIDER = 10000;
	public final static int ERROR_ILLEGAL_STATE = 10001;
	public final static int ERROR_LOCATION_UNAVAILABLE = 10002;
	
	public final static int PROVIDER_GPS = 2;
	public final static int PROVIDER_NETWORK = 1;
	/**
	 * Set by either listener on a live fix; registerLocationUser uses it to choose between
	 * OnLocationChanged and OnOldLocation for a new user.
	 */
	public boolean hasNewLocation = false;
	/**
	 * Once true, the network listener stops forwarding fixes; nothing in this class sets it back
	 * to false, not even Destruct.
	 */
	private boolean hasGPSLocation = false;
	private LocationManager mLocationManager = null;
	private ArrayList<FBILocationListener> mMyUsers = 
			new ArrayList<FBMLocationManager.FBILocationListener>();
	/**
	 * Index-aligned with mMyUsers: entries are added and removed together at the same position.
	 */
	private ArrayList<Float> mAccuracy = new ArrayList<Float>();
	public Location currentLocation;
	/**
	 * Fix time of the cached stale location; sendNewLocation resets it to 0 when a live fix
	 * replaces it.
	 */
	private long oldFixTime = 0;
	public int currentProvider = 0;

	@Override
	public void Initialize(Context ctx) {
		
	}

	@Override
	public void Destruct() {
		// Registered users and the cached location are kept, so a later registerLocationUser
		// subscribes again and still serves them.
		if(mLocationManager != null){
			mLocationManager.removeUpdates(locationListenerGPS);
			mLocationManager.removeUpdates(locationListenerNT);
		}
		
		mLocationManager = null;
	}
	
	/**
	 * Returns true on every path. A user already present by equals() is not added again and gets
	 * no callback.
	 */
	public boolean registerLocationUser(Context context, FBILocationListener user, float acc) {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// This runs before the new user is added, so its errors and old-location callbacks
			// reach only users already registered (none on the first call); the new user gets the
			// cached fix below instead.
			DealWithLocation();
		}

		int cnt = mMyUsers.size();
		for (int i = 0; i < cnt; i++) {
			if (mMyUsers.get(i).equals(user)) {
				return true;
			}
		}
		
		mMyUsers.add(user);
		mAccuracy.add(acc);

		// Live fix wins; otherwise a stale fix is passed with its time, and with no cached fix
		// nothing is sent.
		if(hasNewLocation){
			user.OnLocationChanged(currentLocation);
		}else if(currentLocation != null){
			user.OnOldLocation(oldFixTime, currentLocation);
		}
		
		return true;
	}

	public interface FBILocationListener {
		public void OnLocationError(int errorCode);

		public void OnLocationChanged(Location location);

		public void OnOldLocation(long fixTime, Location oldLocation);
	}

	/**
	 * Only the first match is removed, and its accuracy goes at the same index. Exceptions inside
	 * the scan are swallowed and the scan continues; false means no match was found.
	 */
	public boolean unRegisterLocationUser(FBILocationListener user) {
		int cnt = mMyUsers.size();
		for (int i = 0; i < cnt; i++) {
			try {
				if (mMyUsers.get(i).equals(user)) {
					mMyUsers.remove(i);
					mAccuracy.remove(i);
					if (mMyUsers.size() == 0) {
						mLocationManager.removeUpdates(locationListenerGPS);
						mLocationManager.removeUpdates(locationListenerNT);
						mLocationManager = null;
					}
					return true;
				}
			} catch (Exception e) {

			}
		}
		return false;
	}

	/**
	 * The true flag limits the choice to enabled providers, so null means none is enabled.
	 */
	String getTheBestProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		String provider = mLocationManager.getBestProvider(criteria, true);
		return provider;
	}

	/**
	 * A GPS fix marks hasGPSLocation, which mutes the network listener from then on.
	 */
	private final LocationListener locationListenerGPS = new LocationListener() {
		public void onLocationChanged(Location location) {
			hasGPSLocation = true;
			hasNewLocation = true;
			sendNewLocation(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
	 * Forwards network fixes only until the first GPS fix arrives.
	 */
	private final LocationListener locationListenerNT = new LocationListener() {
		public void onLocationChanged(Location location) {
			hasNewLocation = true;
			if(!hasGPSLocation){
				sendNewLocation(location);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	private void DealWithLocation() {
		if (mLocationManager == null) {
			sendLocationError(ERROR_ILLEGAL_STATE);
		}

		String provider = getTheBestProvider();
		// -1 means no last-known fix from that provider, since getTime() is milliseconds since the
		// epoch.
		long gpsFixTime = -1;
		long ntFixTime = -1;
		// A missing provider, or one that is neither GPS nor network, reports ERROR_NO_PROVIDER
		// and subscribes to nothing.
		if (provider == null) {
			sendLocationError(ERROR_NO_PROVIDER);
			return;
		} else if (provider.equals(LocationManager.GPS_PROVIDER)) {
			Location locationNT = null;
			// Updates at most every 500 ms and only after 5 m of movement.
			mLocationManager.requestLocationUpdates(provider, 500, 5,locationListenerGPS);
			if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 500, 5,
						locationListenerNT);
				
				locationNT = mLocationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(locationNT != null){
					ntFixTime = locationNT.getTime();
				}
			}
			// Example: GPS last fix at 1000 and network at 1500 sends the network fix with time
			// 1500; a tie goes to GPS.
			Location locationGPS = mLocationManager.getLastKnownLocation(provider);			
			if (locationGPS != null) {
				// The newer of the two fixes is reported; the GPS fix when no network fix exists.
				if(ntFixTime == -1 || locationGPS.getTime() >= ntFixTime){
					gpsFixTime = locationGPS.getTime();
					sendOldLocation(gpsFixTime, locationGPS);
				}else{
					sendOldLocation(ntFixTime, locationNT);
				}
			} else {
				if (locationNT != null) {
					sendOldLocation(ntFixTime, locationNT);
				}
			}
		} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			Location locationGPS = null;
			// Mirror of the GPS branch with the roles of the two providers swapped; a tie goes to
			// network.
			mLocationManager.requestLocationUpdates(provider, 500, 5,locationListenerNT);
			if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 500, 5,
						locationListenerGPS);
				
				locationGPS = mLocationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(locationGPS != null){
					gpsFixTime = locationGPS.getTime();
				}
			}
			Location locationNT = mLocationManager.getLastKnownLocation(provider);
			if(locationNT != null){
				// The newer of the two fixes is reported; the network fix when no GPS fix exists.
				if(gpsFixTime == -1 || locationNT.getTime() >= gpsFixTime){
					ntFixTime = locationNT.getTime();
					sendOldLocation(ntFixTime, locationNT);
				}else{
					sendOldLocation(gpsFixTime, locationGPS);
				}
			}else{
				if(locationGPS != null){
					sendOldLocation(gpsFixTime, locationGPS);
				}
			}
		} else {
			sendLocationError(ERROR_NO_PROVIDER);
			return;
		}
	}

	/**
	 * Null entries in the user list are skipped.
	 */
	private void sendLocationError(int code) {
		int cnt = mMyUsers.size();
		for (int i = 0; i < cnt; i++) {
			if (mMyUsers.get(i) != null) {
				mMyUsers.get(i).OnLocationError(code);
			}
		}
	}

	/**
	 * A null location is ignored and leaves the cache untouched. Otherwise the fix time and
	 * location are cached so that later registrants get the same stale fix.
	 */
	private void sendOldLocation(long fixTime, Location location) {
		if(location == null){
			return;
		}
		oldFixTime = fixTime;
		currentLocation = location;
		int cnt = mMyUsers.size();
		for (int i = 0; i < cnt; i++) {
			if (mMyUsers.get(i) != null) {
				mMyUsers.get(i).OnOldLocation(fixTime, location);
			}
		}
	}

	/**
	 * Resetting oldFixTime to 0 marks the cached location as live.
	 */
	private void sendNewLocation(Location location) {
		if (location != null) {
			oldFixTime = 0;
			currentLocation = location;
			int cnt = mMyUsers.size();
			for (int i = 0; i < cnt; i++) {
				if (mMyUsers.get(i) != null) {

					mMyUsers.get(i).OnLocationChanged(location);

				}
			}
		}
	}

}
