// Stand-in for the Tapjoy offer-wall SDK, which no registry serves: the callback through which a
// points query answers. The offer wall is not rebuilt; its stand-in answers unpaid (0 points).
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
