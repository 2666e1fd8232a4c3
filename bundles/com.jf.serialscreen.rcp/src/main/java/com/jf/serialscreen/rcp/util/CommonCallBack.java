/*
 * Maps a value to another value of the same type.
 */
package com.jf.serialscreen.rcp.util;

public interface CommonCallBack<T> {
    T callback(T s);
}
