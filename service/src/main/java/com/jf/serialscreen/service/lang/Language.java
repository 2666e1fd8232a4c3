/*
 * Holds two fixed message sets, Chinese and English; getInstance picks one from
 * LanguageUtil.isZh() on every call, so a language switch shows up at the next call.
 */
package com.jf.serialscreen.service.lang;

import com.jf.serialscreen.core.lang.LanguageUtil;

/**
 * The service's messages in the language LanguageUtil holds.
 */
public class Language {

	private static final Language ZH = new Language(true);
	private static final Language EN = new Language(false);

	/**
	 * These public fields are read directly, as in Language.getInstance().NoSession.
	 */
	public final String FileExists;
	public final String FilePathExist;
	public final String NoAccess;
	public final String InvalidProject;
	public final String NoSession;

	private Language(boolean zh) {
		FileExists = zh ? "项目已存在" : "The project already exists";
		FilePathExist = zh ? "项目路径不存在" : "The project folder does not exist";
		NoAccess = zh ? "没有访问权限" : "Access denied";
		InvalidProject = zh ? "无效的项目文件" : "Invalid project file";
		NoSession = zh ? "项目未打开" : "The project is not open";
	}

	public static Language getInstance() {
		return LanguageUtil.isZh() ? ZH : EN;
	}
}
