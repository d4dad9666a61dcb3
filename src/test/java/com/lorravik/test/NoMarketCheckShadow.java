// Test-only: the main screen's update check asks the market's version service, an app-store
// service outside this machine. Under the tests and the start command it is not asked, so no
// newer version is ever found.
package com.lorravik.test;

import com.androidquery.service.MarketService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MarketService.class)
public class NoMarketCheckShadow {
	/**
	 * The empty body replaces MarketService.checkVersion, so a call returns at once and sends no
	 * request.
	 */
	@Implementation
	protected void checkVersion() {
	}
}
