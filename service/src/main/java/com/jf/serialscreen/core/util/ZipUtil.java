/*
 * Extracts every entry of a zip file below a destination folder, refusing any entry whose resolved
 * path would fall outside it.
 */
package com.jf.serialscreen.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

	/**
	 * Extracts zipFile into destDir; entry names are read with charset (UTF-8 when null).
	 */
	public static void unzip(String zipFile, String destDir, Charset charset) throws IOException {
		// Absolute and normalized so that the startsWith check compares paths of the same form.
		Path dest = Paths.get(destDir).toAbsolutePath().normalize();
		try (ZipFile zip = new ZipFile(new File(zipFile), charset == null ? StandardCharsets.UTF_8 : charset)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				Path target = dest.resolve(entry.getName()).normalize();
				// For example, "../x" normalizes to a sibling of dest and aborts the whole
				// extraction; files already written stay.
				if (!target.startsWith(dest)) throw new IOException("Bad zip entry: " + entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
					continue;
				}
				// Archives may omit directory entries, so the parent folders are made for each
				// file.
				Files.createDirectories(target.getParent());
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
