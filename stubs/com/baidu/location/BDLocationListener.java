// Stand-in for the Baidu location SDK's listener: receives each fix (null when none could be had).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
