/*
 * A bean holding a found device's internal IP address and its description text, both plain strings
 * with accessors and no checks.
 */
package com.jf.serialscreen.rcp.vo;

/**
 * A device found on the local network.
 */
public class NatCrossInfo {

	private String internalIp;
	private String deviceDescription;

	public String getInternalIp() {
		return internalIp;
	}

	public void setInternalIp(String internalIp) {
		this.internalIp = internalIp;
	}

	public String getDeviceDescription() {
		return deviceDescription;
	}

	public void setDeviceDescription(String deviceDescription) {
		this.deviceDescription = deviceDescription;
	}
}
