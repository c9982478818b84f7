package com.ralsaria.framework2.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    /**
     * @return the SHA-1 of the file's bytes as lowercase hex, or null if the file can't be read
     */
    public static String getFileSHA1(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Reads in 8 KB chunks, so a large file is never held in memory at once.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return HashUtils.toHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing or unreadable file gives null, which no expected hash equals.
            return null;
        }
    }
}
