/*
 * A single-method callback that hands one value of type T to its receiver.
 */
package com.jf.serialscreen.p2.util;

public interface P2CommonCallBack<T> {
	void callback(T obj);
}
