/*
 * Streams each entry of the zip at zipPath into a file under outDir, recreating its folders. One 8
 * KB buffer is shared by every copy, and both streams are closed even when a read or write throws.
 */
package com.meltetra.project.oem.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file (the organisation file the server sends) into a folder.
 */
public class ZipUtils {

	public static void unZipFolder(String zipPath, String outDir) throws IOException {
		File base = new File(outDir);
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
		try {
			byte[] buffer = new byte[8192];
			// getNextEntry moves the stream to the start of the entry's data, so copy reads only
			// this entry until the stream reports its end.
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				File target = new File(base, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A file entry can come before any entry for its folder, so the parent folders are
				// made for each file.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					copy(in, out, buffer);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
	}
}
