package com.alralia.gestores;

import android.content.Context;

import java.io.File;

/**
 * Cache en disco de las imagenes de ImageLoader, en la carpeta de cache de la app.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "imagenes");
        cacheDir.mkdirs();
    }

    public File getFile(String key) {
        return new File(cacheDir, key);
    }
}
