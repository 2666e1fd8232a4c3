/*
 * A callback that takes each found NatCrossInfo through find, plus a close notice.
 */
package com.jf.serialscreen.rcp.vo;

public interface FindNatCrossInfoCallback {

	void find(NatCrossInfo natCrossInfo);

	void close();
}
