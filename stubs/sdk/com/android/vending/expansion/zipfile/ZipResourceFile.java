/*
 * Replacement for the APK expansion zip library: finds where each entry's data lies inside a zip
 * archive, so a stored (uncompressed) entry can be read in place through a file descriptor.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipResourceFile {
	private final File zipFile;
	/** Entry name to its data's offset and length in the archive. */
	private final Map<String, long[]> entries = new HashMap<String, long[]>();

	public ZipResourceFile(String zipFileName) throws IOException {
		zipFile = new File(zipFileName);
		try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
				entries.put(entry.getName(), new long[] { entry.getDataOffset(), entry.getCompressedSize() });
			}
		}
	}

	/** Null when the archive has no such entry. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		long[] entry = entries.get(assetPath);
		if (entry == null) return null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry[0], entry[1]);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
