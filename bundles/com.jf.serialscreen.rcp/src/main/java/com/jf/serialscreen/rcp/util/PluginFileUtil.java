package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.Activator;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;

public class PluginFileUtil {

	/**
	 * The file of this bundle at the relative path, on disk (extracted when the bundle is a jar).
	 */
	public static String toFullPath(String relative) {
		try {
			return new File(FileLocator.toFileURL(Activator.getDefault().getBundle().getEntry(relative)).getPath()).getPath();
		} catch (IOException e) {
			throw new IllegalStateException(relative, e);
		}
	}
}
