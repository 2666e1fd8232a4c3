// Replacement of the maker's window library (com.jf.window).
package com.jf.window.vo;

public class MenuItemEntity {
	private final MenuItemModel model;
	private final Object data;

	public MenuItemEntity(MenuItemModel model) {
		this(model, null);
	}

	public MenuItemEntity(MenuItemModel model, Object data) {
		this.model = model;
		this.data = data;
	}

	public MenuItemModel getModel() {
		return model;
	}

	public Object getData() {
		return data;
	}
}
