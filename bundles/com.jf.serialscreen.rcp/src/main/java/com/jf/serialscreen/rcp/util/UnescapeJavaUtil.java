/*
 * Checks whether text can sit between double quotes in Java source. It wraps the text in a small
 * generated class and runs the system Java compiler on it in memory. The anonymous source object
 * builds the class text on demand, and the compile task writes any class file into the temp folder
 * given by the options. The result is the compiler's success flag, so an escape error, stray quote
 * or overlong constant yields false.
 */
package com.jf.serialscreen.rcp.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class UnescapeJavaUtil {

	/**
	 * Passed as the -d option, so generated class files land in this folder under the user's home
	 * rather than in the working directory.
	 */
	private static final List<String> options = Arrays.asList("-d",

			System.getProperty("user.home") + File.separator + ".easyaccomplish" + File.separator + "temp");

	private final static URI uri = URI
			.create("string:///com/jf/easyaccomplish/program/Test" + JavaFileObject.Kind.SOURCE.extension);

	/**
	 * 校验内容能否作为Java字符串常量编译通过
	 * 
	 * @param value 字符串内容
	 * @return 编译是否成功
	 */

	public static boolean unescapeJava(String value) {
		
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

		StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);

		// The compiler calls getCharContent while the task runs, so value is read then, not when
		// this object is created.
		List<? extends JavaFileObject> compilationUnits = List.of(new SimpleJavaFileObject(uri, JavaFileObject.Kind.SOURCE) {

			@Override

			public CharSequence getCharContent(boolean ignoreEncodingErrors) {

				int length = value.length();

				// A string constant is limited to 65535 bytes, so long input becomes two literals;
				// e.g. 70001 chars gives 35000 and 35001. An escape such as \n or \u0041 that the
				// middle would cut goes whole into the second.
				if (length > 65534) {

					int split = length / 2;
					for (int i = 0; i < split; i++) {
						if (value.charAt(i) == '\\') {
							int end = i + 1;
							while (end < length && value.charAt(end) == 'u') {
								end++;
							}
							end = end > i + 1 ? end + 4 : end + 1;
							if (end > split) {
								// The escape crosses the midpoint, so the split moves back to its
								// backslash, which also ends the loop because i is no longer below
								// split.
								split = i;
							} else {
								// Jumps past the whole escape, so an escaped character such as a
								// second backslash is not read as the start of a new escape.
								i = end - 1;
							}
						}
					}

					return "package com.jf.easyaccomplish.program;public class Test{String s1 = \"" + value.substring(0, split)
							+ "\";String s2 = \"" + value.substring(split) + "\";}";

				} else {

					return "package com.jf.easyaccomplish.program;public class Test{String s = \"" + value + "\";}";

				}

			}
		});

		JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, null, options, null, compilationUnits);
		
		// call() blocks until compilation ends; a failure to close the file manager is only
		// printed and does not change the result.
		boolean call = task.call();
		try {
			fileManager.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return call;

	}
	
}
