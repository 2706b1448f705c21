/*
 * Caches downloaded images in two layers: an in-memory map keyed by URL and files under cachePath,
 * named by hashing the URL. loadDrawable reads the disk file when it exists and otherwise
 * downloads it, writes it to disk, decodes it and stores it in memory. Callers can record wanted
 * URLs with missing() and fetch them later in one batch with downloadMissing(). Map access locks
 * on the instance, but file and network work runs outside the lock, so two threads can fetch the
 * same URL at once.
 */
package net.talromex.android.common.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.talromex.common.Hash;

/**
 * Class for downloading and caching images.
 */

public class ImageCache {
    /**
     * A key may map to null, after an out-of-memory error or a failed decode, and has() still
     * reports it, so that URL is not loaded again.
     */
    private HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
    /**
     * True means the URL is still wanted; false means downloadMissing has since loaded it.
     */
    private HashMap<String, Boolean> missing   = new HashMap<String, Boolean>();
    private String cachePath;

    public static final int CONNECTION_TIMEOUT = 30000;
    public static final int SOCKET_TIMEOUT = 30000;

    public ImageCache(String cachePath) {
        this.cachePath = cachePath;
    }

    public synchronized boolean has(String urlString) {
        return drawables.containsKey(urlString);
    }

    /**
     * Returns true and records the URL as wanted only when it is not already held in memory.
     */
    public synchronized boolean missing(String urlString) {
        if (has(urlString))
            return false;
        else
            missing.put(urlString, true);
        return true;
    }

    public synchronized boolean anyMissing() {
        for (String key : missing.keySet()) {
            if (missing.get(key).booleanValue())
                return true;
        }
        return false;
    }

    public synchronized Drawable get(String urlString) {
        return drawables.get(urlString);
    }

    /**
     * The check and the load are not one locked step, so concurrent callers may both load the same
     * URL; the last stored result wins.
     */
    public Drawable getOrDownload(String urlString) {
        if (!has(urlString)) {
            loadDrawable(urlString);
        }
        return get(urlString);
    }

    public Drawable loadDrawable(final String urlString) {
        Log.v("CDN.ImageCache", "loadDrawable " + urlString);
        InputStream is;
        try {
            File file = new File(this.cachePath + "/" + getFileNameFromUrl(urlString));
            if (file.exists()) {
                Log.v("CDN.ImageCache", "Loading image " + urlString + " from " + file.getAbsolutePath());
                Drawable d = createDrawableFromPath(file.getAbsolutePath());
                // A file that fails to decode is not stored; the code goes on to download it again
                // and overwrite the file.
                if (d != null)
                {
                    synchronized(this) {
                        drawables.put(urlString, d);
                        return d;
                    }
                }
                else {
                    Log.e("CDN.ImageCache", "Loaded drawable is null!");
                    // fall through to re-download
                }
            }

            // Protected so a subclass can supply its own connection.
            URLConnection url = getURLConnection(urlString);
            if (url == null) {
                Log.e("CDN.ImageCache", "No connection for " + urlString);
                return null;
            }

            Log.v("CDN.ImageCache", "Downloading image " + urlString);
            url.setUseCaches(true);
            url.setConnectTimeout(CONNECTION_TIMEOUT);
            url.setReadTimeout(SOCKET_TIMEOUT);
            is = new BufferedInputStream(url.getInputStream(), 8192);
            try {

            // mkdirs returns false when the directory already exists, so the log line appears only
            // on first creation.
            if (file.getParentFile().mkdirs())
                Log.v("CDN.ImageCache", "Created cache directory " + file.getParentFile().getAbsolutePath());
            file.createNewFile();
            OutputStream os = new FileOutputStream(file);
            try {

            // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
            byte[] bytes = new byte[1024];
            int len;
            while ((len = is.read(bytes, 0, 1024)) != -1) {
                os.write(bytes, 0, len);
            }
            os.flush();
            } finally {
                os.close();
            }
            } finally {
                is.close();
            }

            Drawable d = createDrawableFromPath(file.getAbsolutePath());
            if (d == null)
                Log.e("CDN.ImageCache", "Downloaded drawable is null!");
            // A null result is stored too, so has() becomes true and getOrDownload will not try
            // this URL again.
            synchronized(this) {
                drawables.put(urlString, d);
            }
            return d;
        } catch (OutOfMemoryError e) {
            Log.e("CDN.ImageCache", "Out of memory - image too large: " + urlString);
            synchronized(this) {
                // Mark as present to make sure we don't retry the impossible
                drawables.put(urlString, null);
            }
            return null;
        } catch (Exception e) {
            Log.e("CDN.ImageCache", "Exception getting image", e);
            return null;
        }
    }

    protected URLConnection getURLConnection(String urlString) throws MalformedURLException, IOException {
        return new URL(urlString).openConnection();
    }

    public Drawable createDrawableFromPath(String pathName) {
        return BitmapDrawable.createFromPath(pathName);
    }

    /**
     * The hash gives the same URL the same file name on every run, which is what lets the disk
     * copy be found again.
     */
    public String getFileNameFromUrl(String urlString) throws IOException {
        try {
            return Hash.makeMD5HexString(urlString);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
        }
        // createTempFile makes a new file with a unique name on each call, so a URL that reaches
        // this fallback never finds its earlier disk copy.
        return File.createTempFile("ImageCache", "").getName();
    }

    /**
     * Returns how many wanted URLs ended up in memory during this call. The wanted set is copied
     * under the lock and loaded without it. For example, with a and b wanted and c already done,
     * if a loads and b throws, the result is 1 and only b stays wanted.
     */
    public int downloadMissing() {
        int count = 0;

        HashMap<String, Boolean> todo;
        synchronized (this) {
            todo = new HashMap<String, Boolean>();
            todo.putAll(missing);
        }
        for (String urlString : todo.keySet()) {
            if (todo.get(urlString)) {
                loadDrawable(urlString);
                if (has(urlString)) {
                    todo.put(urlString, false);
                    count++;
                }
            }
        }
        synchronized(this) {
            // Merging writes back every copied entry, but URLs added by missing() during the
            // download keep their own entries.
            missing.putAll(todo);
        }

        return count;
    }

    public void clear() {
        synchronized (this) {
            drawables.clear();
            missing.clear();
        }
        // Only a hint to the runtime to reclaim the dropped drawables sooner.
        System.gc();
    }

}
