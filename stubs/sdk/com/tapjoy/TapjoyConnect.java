/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect: it reaches no server, answers each request at once
 * through the caller's notifier as the service would (banners from the main thread), and keeps
 * what it was sent in public fields that a run can read.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TapjoyConnect {
	public static class IAPEvent {
		public final String name;
		public final float price;
		public final int quantity;
		public final String currencyCode;

		IAPEvent(String name, float price, int quantity, String currencyCode) {
			this.name = name;
			this.price = price;
			this.quantity = quantity;
			this.currencyCode = currencyCode;
		}
	}

	/** Null until requestTapjoyConnect; each request makes a new one. */
	public static TapjoyConnect instance;

	public int points;
	public String currencyName = "Points";
	public boolean paused;
	public boolean autoRefresh;
	public String bannerSize = "320x50";
	public int fullScreenAdsShown;
	public final List<IAPEvent> iapEvents = new ArrayList<IAPEvent>();
	public TapjoyEarnedPointsNotifier earnedPointsNotifier;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey,
			Hashtable<String, String> flags, TapjoyConnectNotifier notifier) {
		instance = new TapjoyConnect();
		if (appId != null && !appId.isEmpty() && secretKey != null && !secretKey.isEmpty()) {
			notifier.connectSuccess();
		} else {
			notifier.connectFail();
		}
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		earnedPointsNotifier = notifier;
	}

	/** Stands for points earned through the service, e.g. by completing an offer. */
	public void awardTapPoints(int amount) {
		points += amount;
		if (earnedPointsNotifier != null) {
			earnedPointsNotifier.earnedTapPoints(amount);
		}
	}

	public void appPause() {
		paused = true;
	}

	public void appResume() {
		paused = false;
	}

	public void showOffers(TapjoyOffersNotifier notifier) {
		notifier.getOffersResponse();
	}

	public void getFullScreenAd(TapjoyFullScreenAdNotifier notifier) {
		notifier.getFullScreenAdResponse();
	}

	public void showFullScreenAd() {
		fullScreenAdsShown++;
	}

	public void setBannerAdSize(String size) {
		bannerSize = size;
	}

	public void enableDisplayAdAutoRefresh(boolean enable) {
		autoRefresh = enable;
	}

	/** Builds the banner and answers on the main thread, whichever thread asks. */
	public void getDisplayAd(final Activity activity, final TapjoyDisplayAdNotifier notifier) {
		final String[] size = bannerSize.split("x");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				WebView banner = new WebView(activity);
				banner.setLayoutParams(new ViewGroup.LayoutParams(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
				notifier.getDisplayAdResponse(banner);
			}
		});
	}

	public void sendIAPEvent(String name, float price, int quantity, String currencyCode) {
		iapEvents.add(new IAPEvent(name, price, quantity, currencyCode));
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints(currencyName, points);
	}
}
