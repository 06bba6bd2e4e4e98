/*
 * Reverse-geocodes a latitude/longitude pair into a three-element list of country, city and first
 * address line, and caches each result in a map keyed by LatLng. One shared instance holds the
 * application context, the cache and a MapTrimmer over that same map. The constructor registers
 * the instance with the memory-trim, configuration-change and close managers, so those callbacks
 * can shrink the cache, empty it when the locale changes, or drop the shared instance.
 */
package com.ralratra.provider;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.ConfigurationChangeManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.helper.memory.MapTrimmer;
import com.ralratra.mixin.Closeable;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddressProvider implements ComponentCallbacks2, Closeable {
	private static AddressProvider instance;
	private Context applicationContext;
	
	private Map<LatLng, List<String>> cache;
	private MapTrimmer<LatLng, List<String>> mapTrimmer;
	
	private Locale locale;
	
	/**
	 * The first call fixes which context is used. Later calls ignore their argument and return the
	 * same object until close sets the field back to null.
	 */
	public static synchronized AddressProvider getInstance(Context context){
		if (instance == null){
			instance = new AddressProvider(context);
		}
		return instance;
	}
	
	/**
	 * Returns null when no Geocoder is present, when the lookup throws IOException, or when no
	 * address is found. Such misses are not cached, so the next call with the same coordinates
	 * tries the lookup again. Only an equal LatLng finds a cache hit.
	 */
	public List<String> get(double latitude, double longitude) {
		LatLng latLng = new LatLng(latitude, longitude);
		List<String> countryCityAddressTuple = cache.get(latLng);
		
		if (countryCityAddressTuple == null){
			if (Geocoder.isPresent()){
				Geocoder geocoder = new Geocoder(applicationContext);
				List<Address> geocoderFoundAddresses = null;
				
				try {
					geocoderFoundAddresses = geocoder.getFromLocation(latitude, longitude, 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (geocoderFoundAddresses != null && geocoderFoundAddresses.size() > 0){
					Address closestFoundAddress = geocoderFoundAddresses.get(0);
					String countryName = closestFoundAddress.getCountryName();
					String cityName = closestFoundAddress.getLocality();
					
					String detailedAddressName;
					// getMaxAddressLineIndex returns -1 when the address has no lines, so the
					// third element is null in that case. The list still has three elements, and
					// any of them can be null.
					if (closestFoundAddress.getMaxAddressLineIndex() >= 0){
						detailedAddressName = closestFoundAddress.getAddressLine(0);
					} else {
						detailedAddressName = null;
					};
					
					countryCityAddressTuple = new ArrayList<String>();
					countryCityAddressTuple.add(countryName);
					countryCityAddressTuple.add(cityName);
					countryCityAddressTuple.add(detailedAddressName);
					cache.put(latLng, countryCityAddressTuple);
				}
			}
		}
		
		return countryCityAddressTuple;
	}

	
	@Override
	public void onTrimMemory(int level) {
		// The trim level is turned into a fraction before it reaches the trimmer. For example,
		// level 80 becomes 0.8F.
		mapTrimmer.trim(level / 100F);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The cached names were produced in the old locale. They are discarded only when the
		// locale really differs, so a configuration change that keeps the locale leaves the cache
		// intact.
		if (!this.locale.equals(newConfig.locale)){
			this.locale = newConfig.locale;
			cache.clear();
		}		
	}
	
	@Override
	public void onLowMemory() {}

	@Override
	public void close() {
		instance = null;
	}
	
	private AddressProvider(Context context){
		applicationContext = context.getApplicationContext();
		cache = new HashMap<LatLng, List<String>>();
		mapTrimmer = new MapTrimmer<LatLng, List<String>>(cache);
		locale = Locale.getDefault();
		MemoryTrimManager.getInstance().add(this);
		ConfigurationChangeManager.getInstance().add(this);
		CloseManager.getInstance().add(this);
	}

}
