/*
 * Stores map camera positions per map id, caching them in a HashMap and persisting them to the
 * mapCameraPositions SQLite table. A write goes into the cache at once and queues the id for a
 * delete and then an insert. persist applies the queues by deleting each queued id's row and then
 * inserting the cached value for each queued insert. clear drops cached positions whose id is
 * neither fixed id and has no meeting in MeetingsProvider, and it queues their rows for deletion.
 * The constructor registers the shared instance with the persistence, close, memory-trim and
 * clearing managers.
 */
package com.ralratra.provider;

import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralratra.helper.DatabaseHelper;
import com.ralratra.helper.group.ClearingManager;
import com.ralratra.helper.group.CloseManager;
import com.ralratra.helper.group.MemoryTrimManager;
import com.ralratra.helper.group.PersistenceManager;
import com.ralratra.helper.memory.MapTrimmer;
import com.ralratra.mixin.Clearable;
import com.ralratra.mixin.Closeable;
import com.ralratra.mixin.Persistable;
import com.ralratra.primaryObject.Meeting;
import com.ralratra.provider.meeting.MeetingsProvider;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapCameraPositionProvider implements ComponentCallbacks2, Clearable<Integer>, Closeable, Persistable {
	private static MapCameraPositionProvider instance;
	/**
	 * These two fixed ids belong to maps that are not tied to a meeting. clear treats every other
	 * id as a meeting id.
	 */
	public static int MAP_ID_MEETING_PLACE_PICKING = -1;
	public static int MAP_ID_ALL_ACTUAL_MEETINGS_REVIEW = 0;
	
	private Context applicationContext;
	private Map<Integer, CameraPosition> cache;
	private MapTrimmer<Integer, CameraPosition> mapTrimmer;
	private List<Integer> toBeRemovedFromPersistentStoreCameraPositions;
	private List<Integer> toBeAddedInPersistentStoreCameraPositions;
	private DatabaseHelper databaseHelper;	
	
	public static synchronized MapCameraPositionProvider getInstance(Context context){
		if (instance == null){
			instance = new MapCameraPositionProvider(context);
		}
		return instance;
	}
	
	/**
	 * An id is queued for both delete and insert, so persist replaces its row, also one trimmed
	 * from the cache. The cache holds the value that will be written.
	 */
	public void set(int mapId, CameraPosition cameraPosition){
		if (cache.containsKey(mapId)){
			if (!toBeRemovedFromPersistentStoreCameraPositions.contains(mapId)){
				toBeRemovedFromPersistentStoreCameraPositions.add(mapId);
			}
			if (!toBeAddedInPersistentStoreCameraPositions.contains(mapId)){
				toBeAddedInPersistentStoreCameraPositions.add(mapId);
			}
		} else {
			// An uncached id is normally in neither list, because queued ids are not trimmed.
			// After clear, though, it may already be in the removal list, and deleting the same
			// row twice does no harm.
			toBeRemovedFromPersistentStoreCameraPositions.add(mapId);
			toBeAddedInPersistentStoreCameraPositions.add(mapId);
		}
		cache.put(mapId, cameraPosition);
	}
	
	/**
	 * A cache miss falls back to one database query. A missing row returns null and is not cached,
	 * so later calls query again.
	 */
	public CameraPosition get(int mapId){
		CameraPosition cameraPosition = cache.get(mapId);
		
		if (cameraPosition == null){
			cameraPosition = getFromLocalStorage(mapId);
			if (cameraPosition != null){
				cache.put(mapId, cameraPosition);
			}
		}
		
		return cameraPosition;		
	}

	@Override
	public void persist(){
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		
		// Deletes run before inserts so that each re-set id ends up with one row. For example, id
		// 5 set twice before persist gets one delete and one insert of its latest value.
		for (int mapId : toBeRemovedFromPersistentStoreCameraPositions){
			removeFromPersistentMemory(mapId, database);
		}
		toBeRemovedFromPersistentStoreCameraPositions.clear();
		
		CameraPosition cameraPositionToBeSaved;
		for (int mapId : toBeAddedInPersistentStoreCameraPositions){
			// Each id in the insert queue is still cached at this point. clear removes ids from
			// this queue when it uncaches them, and the trimmer's override skips queued ids.
			cameraPositionToBeSaved = cache.get(mapId);
			addToPersistentMemory(cameraPositionToBeSaved, mapId, database);
		}
		toBeAddedInPersistentStoreCameraPositions.clear();
	}
	
	@Override
	public void close(){
		instance = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {}
	
	@Override
	public void onLowMemory() {}
	
	@Override
	public void onTrimMemory(int level) {
		mapTrimmer.trim(level / 100F);
	}
	
	@Override
	public List<Integer> clear(){
		List<Integer> clearedMapIds = new ArrayList<Integer>();
		MeetingsProvider meetingsProvider = MeetingsProvider.getInstance(applicationContext);
		
		Meeting conrrespondingMeeting;
		// Only cached ids are checked, so positions stored in the database but never loaded are
		// not cleared. Ids are collected first and removed in a second loop, because removing from
		// the HashMap while iterating its key set would throw ConcurrentModificationException.
		for (int mapId : cache.keySet()){
			if (mapId != MAP_ID_MEETING_PLACE_PICKING && mapId != MAP_ID_ALL_ACTUAL_MEETINGS_REVIEW){
				conrrespondingMeeting = meetingsProvider.get(mapId);
				if (conrrespondingMeeting == null){
					clearedMapIds.add(mapId);
				}
			}
		}
		
		for (int clearedMapId : clearedMapIds){
			cache.remove(clearedMapId);
			// The cast selects remove(Object). remove(int) would treat the id as a list index.
			toBeAddedInPersistentStoreCameraPositions.remove((Integer) clearedMapId);
			// The id is queued for deletion so that the next persist also drops its database row.
			toBeRemovedFromPersistentStoreCameraPositions.add(clearedMapId);
		}
		
		return clearedMapIds;
	}
	
	private MapCameraPositionProvider(Context context){
		applicationContext = context.getApplicationContext();
		cache = new HashMap<Integer, CameraPosition>();
		mapTrimmer = new MapTrimmer<Integer, CameraPosition>(cache){
			@Override
			public boolean isItemTrimmingNeeded(Integer itemId) {
				// Returning false for any queued id keeps unsaved positions in memory until
				// persist has written them.
				return !(MapCameraPositionProvider.this.toBeAddedInPersistentStoreCameraPositions.contains(itemId) || MapCameraPositionProvider.this.toBeRemovedFromPersistentStoreCameraPositions.contains(itemId));
			}
		};
		toBeRemovedFromPersistentStoreCameraPositions = new ArrayList<Integer>();
		toBeAddedInPersistentStoreCameraPositions = new ArrayList<Integer>();
		databaseHelper = DatabaseHelper.getInstance(context);
		
		PersistenceManager.getInstance().add(this);
		CloseManager.getInstance().add(this);
		MemoryTrimManager.getInstance().add(this);
		ClearingManager.getInstance().add(this);
	}
	
	private CameraPosition getFromLocalStorage(int mapId){
		CameraPosition cameraPosition = null;
		CameraPosition.Builder cameraPositionBuilder;
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		String[] returnedColumns = new String[] {"latitude", "longitude", "zoom", "bearing", "tilt"};
		// Because mapId is an int, concatenating it produces a plain selection such as "mapId =
		// 5".
		String selection = "mapId = " + mapId;
		
		Cursor cursor = database.query("mapCameraPositions", returnedColumns,  selection, null, null, null, null);

		// If several rows share the id, the loop keeps rebuilding the position, so the last row's
		// value is returned.
		if (cursor.moveToFirst() ){
			int latitudeColumnIndex = cursor.getColumnIndex("latitude");
			int longitudeColumnIndex = cursor.getColumnIndex("longitude");
			int zoomColumnIndex = cursor.getColumnIndex("zoom");
			int bearingColumnIndex = cursor.getColumnIndex("bearing");
			int tiltColumnIndex = cursor.getColumnIndex("tilt");
			do{
				cameraPositionBuilder = new CameraPosition.Builder();
				
				LatLng target = new LatLng(cursor.getDouble(latitudeColumnIndex), cursor.getDouble(longitudeColumnIndex));
				cameraPositionBuilder.target(target);
				cameraPositionBuilder.zoom(cursor.getFloat(zoomColumnIndex));
				cameraPositionBuilder.bearing(cursor.getFloat(bearingColumnIndex));
				cameraPositionBuilder.tilt(cursor.getFloat(tiltColumnIndex));
				
				cameraPosition = cameraPositionBuilder.build();
			} while (cursor.moveToNext());
		}
		cursor.close();	
		
		return cameraPosition;
	}
	
	/**
	 * The columns written here are the same ones getFromLocalStorage reads back.
	 */
	private void addToPersistentMemory(CameraPosition cameraPosition, int mapId, SQLiteDatabase database){
		ContentValues values = new ContentValues();
		
		values.put("mapId", mapId);
		
		LatLng target = cameraPosition.target;
		values.put("latitude", target.latitude);
		values.put("longitude", target.longitude);
		values.put("zoom", cameraPosition.zoom);
		values.put("bearing", cameraPosition.bearing);
		values.put("tilt", cameraPosition.tilt);
		
		database.insert("mapCameraPositions", null, values);
	}
	
	private void removeFromPersistentMemory(int mapId, SQLiteDatabase database){
		String whereClause = "mapId = " + mapId;
		database.delete("mapCameraPositions", whereClause, null);
	}
	
}
