package com.nostra13.universalimageloader.a.a.a;

import java.io.File;

/**
 * Only forwards each constructor to a_2 unchanged; all caching behaviour comes from the
 * superclass.
 */
public class b_2 extends a_2 {

    public b_2(File cacheDir) {
        super(cacheDir);
    }

    public b_2(File cacheDir, File reservedCacheDir) {
        super(cacheDir, reservedCacheDir);
    }

    public b_2(File cacheDir, File reservedCacheDir, com.nostra13.universalimageloader.a.a.b.a_2 fileNameGenerator) {
        super(cacheDir, reservedCacheDir, fileNameGenerator);
    }
}
