/*
 * Asserts how unescapeJava judges 65537-character strings by the text around their middle index,
 * 32768.
 */
package com.jf.serialscreen.rcp.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UnescapeJavaUtilTest {
	@Test
	void checksMiddleCharacterOfLongValue() {
		String half = "a".repeat(32768);
		assertTrue(UnescapeJavaUtil.unescapeJava(half + "b" + half));
		assertFalse(UnescapeJavaUtil.unescapeJava(half + "\\" + half));
		// Lengths 32767+2+32768 and 32763+6+32768 put index 32768 on the last character of a
		// complete escape, so both inputs must pass.
		assertTrue(UnescapeJavaUtil.unescapeJava(half.substring(1) + "\\n" + half));
		assertTrue(UnescapeJavaUtil.unescapeJava(half.substring(5) + "\\u0041" + half));
	}
}
