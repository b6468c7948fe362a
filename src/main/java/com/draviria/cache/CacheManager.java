package com.draviria.cache;

import android.content.Context;

import com.draviria.utils.IOUtils;

import java.io.File;

/**
 * Disk cache of response bytes, one file per key (its md5) under the app's cache folder.
 */
public class CacheManager {

    private static CacheManager manager;

    private final File dir;

    private CacheManager(File dir) {
        this.dir = dir;
    }

    /**
     * Sets up the cache in the folder dirName of the context's cache folder.
     */
    public static void initCache(String dirName, Context context) {
        File dir = new File(context.getCacheDir(), dirName);
        dir.mkdirs();
        manager = new CacheManager(dir);
    }

    public static CacheManager getManager() {
        return manager;
    }

    /**
     * The file for key; when mustExist, null unless it has been saved.
     */
    public File cachedFile(String key, boolean mustExist) {
        File file = new File(dir, IOUtils.md5(key));
        return (mustExist && !file.isFile()) ? null : file;
    }

    public void saveBytesWithKey(String key, byte[] data) {
        IOUtils.writeBytesToFile(cachedFile(key, false), data);
    }
}
