// Replacement of the maker's window library (com.jf.window).
package com.jf.window.vo;

public enum MenuItemModel {
	NEW, OPEN, PROJECT, DOWNLOAD, SAVEAS, AUTHCODE, HELP, CHECK_UPDATE, OFFLINE_UPGRADE, ABOUT, LANG_ZH, LANG_EN, RESTART, EXIT
}
