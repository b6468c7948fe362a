// Stand-in for the Baidu location SDK's options: whether fixes carry the address, and the interval of
// repeated fixes (under 1000 ms: one fix per start()).
package com.baidu.location;

public class LocationClientOption {

	boolean needAddress;
	int scanSpan;

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
