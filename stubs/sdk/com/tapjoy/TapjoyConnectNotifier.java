// Stand-in for the Tapjoy SDK: the answer to requestTapjoyConnect.
package com.tapjoy;

public interface TapjoyConnectNotifier {
	void connectSuccess();

	void connectFail();
}
