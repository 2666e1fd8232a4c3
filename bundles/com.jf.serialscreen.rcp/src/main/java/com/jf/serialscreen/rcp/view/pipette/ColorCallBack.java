/*
 * Receives the colour picked by a left click, after every picker shell has closed.
 */
package com.jf.serialscreen.rcp.view.pipette;

public interface ColorCallBack<T> {
	void callBack(T rgb);
}
