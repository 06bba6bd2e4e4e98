/*
 * Loads bitmaps by URL from three tiers in order: an in-memory LruCache, a local directory, then
 * the network. Images fetched from the web wait in a pending map until persist writes them to the
 * directory, named by the last path segment of their URL. Both the cache and the pending map are
 * checked before the disk. Memory-trim callbacks evict a share of the cache, and close recycles
 * the cached bitmaps and empties the cache.
 */
package com.ralratra.provider;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.ralratra.helper.memory.MapTrimmer;
import com.ralratra.mixin.Closeable;
import com.ralratra.mixin.Persistable;
import com.ralratra.util.BitmapUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImagesProvider implements ComponentCallbacks2, Closeable, Persistable {
	protected String localStorageDirPath;
	protected LruCache<String, Bitmap> cache;
	protected HashMap<String, Bitmap> toBePersistedImages;
	
	@Override
	public void onTrimMemory(int level) {
		// The trimmer is given a snapshot copy of the cache. The override sends each trimmed key
		// back to the real LruCache, so removals affect the live cache.
		MapTrimmer<String, Bitmap> mapTrimmer = new MapTrimmer<String, Bitmap>(cache.snapshot()){
			@Override
			public void onItemTrimmed(String itemId, Bitmap item) {
				ImagesProvider.this.cache.remove(itemId);
			}
		};

		mapTrimmer.trim(level / 100F);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {}
	
	@Override
	public void onLowMemory() {}
	
	@Override
	public void persist(){
		File localStorageDir = new File(localStorageDirPath);
		if (!localStorageDir.exists()){
			localStorageDir.mkdir();
		}
		
		// Each file is named by the URL's last segment. For example, URLs ending in a/x.png and
		// b/x.png are both written as x.png, and the later write replaces the earlier file.
		for (String imageUrl : toBePersistedImages.keySet()){
			File imageFile = new File(localStorageDirPath + File.separator + getImageName(imageUrl));
			BitmapUtils.persist(toBePersistedImages.get(imageUrl), imageFile);
		}
		
		// The map is cleared only after the loop, so each image stays findable through
		// getFromCache until it has been written.
		toBePersistedImages.clear();
	}
	
	/**
	 * Recycled bitmaps can no longer be drawn, so any Bitmap a caller still holds from get becomes
	 * unusable after close.
	 */
	@Override
	public void close(){
		Bitmap currentBitmap;
		
		Map<String, Bitmap> cacheSnapshot = cache.snapshot();
		for (String key : cacheSnapshot.keySet()){
			currentBitmap = cacheSnapshot.get(key);
        	currentBitmap.recycle();
		}	
		cache.evictAll();
	}
	
	protected ImagesProvider(String localStorageDirPath, int cacheSize){
		this.localStorageDirPath = localStorageDirPath;
		// LruCache's default sizeOf counts entries, so cacheSize here is a number of bitmaps, not
		// bytes.
		cache = new LruCache<String, Bitmap>(cacheSize);
		toBePersistedImages = new HashMap<String, Bitmap>();
	}
	
	protected Bitmap get(String imageUrl){
		Bitmap image = getFromCache(imageUrl);
		if (image == null){
			// The disk lookup uses the URL's last segment. For example, a URL ending in /img/a.png
			// reads the file a.png in the directory.
			image = getFromLocalStorage(localStorageDirPath + File.separator + getImageName(imageUrl));
		}
		if (image == null){
			image = getFromWeb(imageUrl);
			if (image != null){
				// Only network results are queued for persisting, because disk hits are already
				// stored.
				toBePersistedImages.put(imageUrl, image);
			}
		}
		if (image != null){
			cache.put(imageUrl, image);
		}
		
		return image;
	}
	
	private Bitmap getFromCache(String imageUrl){
		Bitmap image = cache.get(imageUrl);
		if (image == null){
			image = toBePersistedImages.get(imageUrl);
		}
		return image;
	}
	
	private Bitmap getFromLocalStorage(String imageFilePath){
		return BitmapFactory.decodeFile(imageFilePath);
	}
	
	private Bitmap getFromWeb(String imageUrlString){
		Bitmap image = null;
		
		try {
			URL imageUrl = new URL(imageUrlString);
			HttpURLConnection connection = (HttpURLConnection)imageUrl.openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			InputStream connectionInputStream = connection.getInputStream();
			image = BitmapFactory.decodeStream(connectionInputStream);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return image;
	}
	
	private String getImageName(String imageUrl){
		// When the URL contains no slash, lastIndexOf returns -1 and the whole URL becomes the
		// file name.
		return imageUrl.substring(imageUrl.lastIndexOf('/') + 1, imageUrl.length());
	}

}
