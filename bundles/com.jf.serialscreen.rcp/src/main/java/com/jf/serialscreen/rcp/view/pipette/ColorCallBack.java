package com.jf.serialscreen.rcp.view.pipette;

/**
 * RGB is a type parameter here, not the SWT class.
 */
public interface ColorCallBack<RGB> {
	void callBack(RGB rgb);
}
