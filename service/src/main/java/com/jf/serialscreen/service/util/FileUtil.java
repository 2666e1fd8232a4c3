package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.session.WebSession;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/**
	 * True when length is more than size units (K, M or G, powers of 1024).
	 */
	public static boolean overLarge(long length, int size, String unit) {
		int shift = switch (unit.toUpperCase()) {
			case "K" -> 10;
			case "M" -> 20;
			case "G" -> 30;
			default -> 0;
		};
		return length > ((long) size << shift);
	}

	/**
	 * A path relative to the folder of the session's project file.
	 */
	public static String toFullPath(WebSession session, String relative) {
		return new File(new File(session.getPath()).getParentFile(), relative).getPath();
	}

	/**
	 * Copies file into dir (made if missing), replacing a file of the same name; null on failure.
	 */
	public static File copyFileToDirectory(File file, String dir) {
		try {
			Path target = Files.createDirectories(Paths.get(dir)).resolve(file.getName());
			return Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING).toFile();
		} catch (IOException e) {
			return null;
		}
	}

	public static <T> T getData(Class<T> clazz, String path) {
		try {
			return JSON.parseObject(Files.readString(Paths.get(path), StandardCharsets.UTF_8), clazz);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void saveFile(String path, String text) {
		try {
			Files.writeString(Paths.get(path), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
