/*
 * Two-level image cache keyed by URL: files named from the URL's hash in the app cache directory,
 * and decoded bitmaps in a static map. sLoading is both the lock for all shared state and the set
 * of URLs being downloaded, so cacheImage and getCachedImage wait on it until no download of their
 * URL is running.
 */
package com.rallenia.steply;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Images fetched by URL, kept as files in the cache directory and as bitmaps in memory.
 */
public class GlobalResources {
    /**
     * When the map holds this many bitmaps, it is emptied entirely before the next one is added.
     */
    private static final int MEMORY_LIMIT = 64;
    private static final Map<String, Bitmap> sBitmaps = new HashMap<String, Bitmap>();
    private static final Set<String> sLoading = new HashSet<String>();

    /**
     * Downloads url into the cache unless it is there already; refresh downloads it again.
     * Waits while another thread is downloading the same url.
     */
    public static void cacheImage(String url, Activity activity, boolean refresh)
            throws IOException, InterruptedException {
        File file = cacheFile(url, activity);
        synchronized (sLoading) {
            // A loop, because notifyAll wakes every waiter whenever any download finishes.
            while (sLoading.contains(url))
                sLoading.wait();
            if (file.exists() && !refresh)
                return;
            sLoading.add(url);
        }
        try {
            // Writes to a side file first and renames it afterwards, so the final name is only
            // given to a finished download.
            File tmp = new File(file.getPath() + ".part");
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(tmp);
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;)
                out.write(b, 0, n);
            in.close();
            out.close();
            tmp.renameTo(file);
        } finally {
            synchronized (sLoading) {
                sLoading.remove(url);
                // The memory entry is dropped even when the download fails, so the next
                // getCachedImage decodes the file again.
                sBitmaps.remove(url);
                sLoading.notifyAll();
            }
        }
    }

    /** The cached image of url, or null when it has not been cached (or does not decode). */
    public static Bitmap getCachedImage(String url, Activity activity)
            throws IOException, InterruptedException {
        synchronized (sLoading) {
            while (sLoading.contains(url))
                sLoading.wait();
            Bitmap b = sBitmaps.get(url);
            File file = cacheFile(url, activity);
            if (b == null && file.exists()) {
                b = BitmapFactory.decodeFile(file.getPath());
                if (b != null) {
                    if (sBitmaps.size() >= MEMORY_LIMIT)
                        sBitmaps.clear();
                    sBitmaps.put(url, b);
                }
            }
            return b;
        }
    }

    private static File cacheFile(String url, Activity activity) throws IOException {
        // A null url fails as IOException, so both public methods report it through their declared
        // exceptions.
        if (url == null)
            throw new IOException("no url");
        return new File(activity.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
    }
}
