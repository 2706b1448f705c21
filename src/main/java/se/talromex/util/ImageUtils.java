package se.talromex.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Writes the bitmap as JPEG at the given quality (0-100) to path, replacing any file there.
     * Returns false when the file cannot be written.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e("CDN.image", "Failed to save bitmap to " + path, e);
            return false;
        }
    }

}
