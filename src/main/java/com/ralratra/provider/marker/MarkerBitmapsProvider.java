/*
 * Builds and caches marker bitmaps: a shared frame image, decoded once, is tinted with a frame
 * color and filled with a core image that each subclass supplies through getMarkerBitmapCore. The
 * cache is two-level, keyed first by frame color and then by the subclass's identifier, and every
 * inner map gets its own MapTrimmer that recycles the bitmaps it trims. Trimming runs only when
 * the UI is hidden, and close() recycles the frame and every cached bitmap.
 */
package com.ralratra.provider.marker;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.ralratra.R;
import com.ralratra.helper.memory.MapTrimmer;
import com.ralratra.mixin.Closeable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class MarkerBitmapsProvider implements ComponentCallbacks2, Closeable {

    private Context context;
    /**
     * Outer key is the frame color, inner key the cache identifier passed to get.
     */
    private Map<Integer, Map<Integer, Bitmap>> cache;
    private List<MapTrimmer<Integer, Bitmap>> mapTrimmers;
    private Bitmap bitmapDescriptorBase;

    @Override
    public void close() {
        if (bitmapDescriptorBase != null) {
            bitmapDescriptorBase.recycle();
        }

        for (Map<Integer, Bitmap> bitmaps : cache.values()) {
            for (Bitmap bitmap : bitmaps.values()) {
                bitmap.recycle();
            }
        }

        cache.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels, including more severe ones, leave the cache untouched; each per-color
        // map is trimmed with the same 0.6f.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            for (MapTrimmer<Integer, Bitmap> mapTrimmer : mapTrimmers) {
                mapTrimmer.trim(0.6f);
            }
        }
    }

    protected MarkerBitmapsProvider(Context context) {
        this.context = context;
        cache = new HashMap<>();
        mapTrimmers = new ArrayList<>();
    }

    protected Bitmap get(int cacheIdentifier, int markerFrameColor) {
        Bitmap markerBitmap = null;
        Map<Integer, Bitmap> markerBitmapsOfGivenFrameColor = cache.get(markerFrameColor);

        // A new color means an empty inner map, so the lookup is skipped and a trimmer is
        // registered once for that map.
        if (markerBitmapsOfGivenFrameColor == null) {
            markerBitmapsOfGivenFrameColor = new HashMap<>();
            cache.put(markerFrameColor, markerBitmapsOfGivenFrameColor);

            MapTrimmer<Integer, Bitmap> mapTrimmer = new MapTrimmer<Integer, Bitmap>(markerBitmapsOfGivenFrameColor) {
                @Override
                public void onItemTrimmed(Integer cacheIdentifier, Bitmap bitmap) {
                    bitmap.recycle();
                }
            };
            mapTrimmers.add(mapTrimmer);
        } else {
            markerBitmap = markerBitmapsOfGivenFrameColor.get(cacheIdentifier);
        }

        if (markerBitmap == null) {
            markerBitmap = createMarkerBitmap(cacheIdentifier, markerFrameColor);
            markerBitmapsOfGivenFrameColor.put(cacheIdentifier, markerBitmap);
        }

        return markerBitmap;
    }

    protected Bitmap createMarkerBitmap(int cacheIdentifier, int markerFrameColor) {
        // Called first because it lazily decodes bitmapDescriptorBase, which the size math below
        // reads.
        Bitmap markerBitmap = createMarkerBitmapFrame();
        Resources resources = context.getResources();

        int bitmapDescriptorBasePadding = (int) resources.getDimension(R.dimen.user_marker_padding);
        int bitmapDescriptorBaseFrameWidth = (int) resources.getDimension(R.dimen.user_marker_frame_width);

        int markerBitmapCoreX;
        int markerBitmapCoreY;
        int markerBitmapCoreHeight;
        int markerBitmapCoreWidth;
        // The core area is a square inset by frame width plus padding on each side; with a base
        // 100 wide, frame 4 and padding 6 it is 80 by 80 at (10, 10). Only the base width is used,
        // so the layout assumes a square frame image.
        markerBitmapCoreWidth = markerBitmapCoreHeight = bitmapDescriptorBase.getWidth() - bitmapDescriptorBaseFrameWidth * 2 - bitmapDescriptorBasePadding * 2;
        markerBitmapCoreX = markerBitmapCoreY = bitmapDescriptorBaseFrameWidth + bitmapDescriptorBasePadding;

        Bitmap markerBitmapCore = getMarkerBitmapCore(cacheIdentifier);
        if (markerBitmapCore != null) {
            // keep the aspect ratio and center the core along the shorter side
            if (markerBitmapCore.getWidth() > markerBitmapCore.getHeight()) {
                // Continuing the example, a 200 by 100 core becomes 80 by 40 and moves down to y =
                // (100 - 40) / 2 = 30; a square core keeps the full 80 by 80.
                markerBitmapCoreHeight = markerBitmapCore.getHeight() * markerBitmapCoreWidth / markerBitmapCore.getWidth();
                markerBitmapCoreY = (bitmapDescriptorBase.getWidth() - markerBitmapCoreHeight) / 2;
            } else if (markerBitmapCore.getWidth() < markerBitmapCore.getHeight()) {
                markerBitmapCoreWidth = markerBitmapCore.getWidth() * markerBitmapCoreHeight / markerBitmapCore.getHeight();
                markerBitmapCoreX = (bitmapDescriptorBase.getWidth() - markerBitmapCoreWidth) / 2;
            }

            markerBitmapCore = Bitmap.createScaledBitmap(markerBitmapCore, markerBitmapCoreWidth, markerBitmapCoreHeight, false);
        }

        Canvas canvas = new Canvas(markerBitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Frame width times 2 times 0.5 is just the frame width, so the white fill spans from 4 to
        // 96 on both axes in the example above.
        canvas.drawRect(bitmapDescriptorBaseFrameWidth, bitmapDescriptorBaseFrameWidth,
                bitmapDescriptorBase.getWidth() - bitmapDescriptorBaseFrameWidth * 2 * 0.5f,
                bitmapDescriptorBase.getWidth() - bitmapDescriptorBaseFrameWidth * 2 * 0.5f,
                paint);

        Paint framePaint = new Paint();
        // LightingColorFilter multiplies each channel by the frame color and adds 1, tinting the
        // frame image toward that color.
        framePaint.setColorFilter(new LightingColorFilter(markerFrameColor, 1));
        canvas.drawBitmap(bitmapDescriptorBase, 0.0F, 0.0F, framePaint);

        if (markerBitmapCore != null) {
            canvas.drawBitmap(markerBitmapCore, markerBitmapCoreX, markerBitmapCoreY, null);
            markerBitmapCore.recycle();
        }

        return markerBitmap;
    }

    /**
     * May return null, in which case the marker is only the white fill and the tinted frame.
     */
    protected abstract Bitmap getMarkerBitmapCore(int cacheIdentifier);

    private Bitmap createMarkerBitmapFrame() {
        Resources resources = context.getResources();

        if (bitmapDescriptorBase == null) {
            bitmapDescriptorBase = BitmapFactory.decodeResource(resources, R.drawable.marker_frame);
        }

        // A blank bitmap with the frame's size and config, used as the drawing target.
        return Bitmap.createBitmap(bitmapDescriptorBase.getWidth(), bitmapDescriptorBase.getHeight(), bitmapDescriptorBase.getConfig());
    }

}
