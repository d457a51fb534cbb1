// Stand-in for the Tapjoy SDK: told of points earned through the service.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
