package com.nostra13.universalimageloader.a.a.a;

import java.io.File;

/**
 * Only forwards each constructor to a_2 unchanged; all caching behaviour comes from the
 * superclass.
 */
public class b_2 extends com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache {

    public b_2(File cacheDir) {
        super(cacheDir);
    }

    public b_2(File cacheDir, File reservedCacheDir) {
        super(cacheDir, reservedCacheDir);
    }

    public b_2(File cacheDir, File reservedCacheDir, com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator fileNameGenerator) {
        super(cacheDir, reservedCacheDir, fileNameGenerator);
    }
}
