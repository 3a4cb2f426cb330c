/*
 * Loads one bitmap from a JSON object that maps resolution names to image URLs. It tries
 * extraHigh, then high, then medium, and stops at the first one that yields a bitmap. Input that
 * is not a JSON object gives null instead of an instance.
 */
package com.privador.android.sdk;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutionException;

final class ImageSelector
{
    private static final String TAG = "aj";

    private final Logger logger = new Logger(ImageSelector.class);

    private Bitmap bitmap;

    private ImageSelector()
    {
    }

    /**
     * Callers get null for arrays, primitives and JSON null, and must check for it.
     */
    static ImageSelector fromJson(JsonElement data)
    {
        if (data.isJsonObject())
        {
            ImageSelector instance = new ImageSelector();
            instance.loadBitmap(data.getAsJsonObject());
            return instance;
        }
        else
        {
            return null;
        }
    }

    // Takes the highest available resolution
    private void loadBitmap(JsonObject imageObj)
    {
        try
        {
            // A key is used only when its value is a JSON primitive. Each later key is tried only
            // while no bitmap has been loaded.
            if (imageObj.has("extraHigh") && imageObj.get("extraHigh").isJsonPrimitive())
                bitmap = NetworkTaskRunner.loadBitmap(imageObj.get("extraHigh").getAsString());
            if (bitmap == null && imageObj.has("high") && imageObj.get("high").isJsonPrimitive())
                bitmap = NetworkTaskRunner.loadBitmap(imageObj.get("high").getAsString());
            if (bitmap == null && imageObj.has("medium") && imageObj.get("medium").isJsonPrimitive())
                bitmap = NetworkTaskRunner.loadBitmap(imageObj.get("medium").getAsString());

        }
        catch (InterruptedException | ExecutionException e)
        {
            // A failed or interrupted load ends the whole fallback chain, leaving bitmap as it was
            // at that point.
            logger.error("Can't get image", e);
        }
    }

    /**
     * Null when no resolution could be loaded.
     */
    Bitmap getBitmap()
    {
        return bitmap;
    }

}
