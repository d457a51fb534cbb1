/*
 * Connects the app to the Tapjoy SDK and adapts its callbacks for the engine. The constructor
 * starts the connection, registers the instance as the earned-points notifier, and overlays a
 * top-centred LinearLayout on the activity to hold banner ads. The static methods the engine calls
 * pass the most recently constructed instance as the notifier, so a GGTapjoy must exist before
 * they are used. Point totals and earned points go to GGLib on the GLSurfaceView's rendering
 * thread. Banner views are scaled to the container and swapped in on the UI thread.
 */
package com.talnera.ggengine;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyOffersNotifier;

import java.util.Hashtable;

class GGTapjoy implements TapjoyConnectNotifier, TapjoyOffersNotifier, TapjoyFullScreenAdNotifier, TapjoyDisplayAdNotifier, TapjoyEarnedPointsNotifier, TapjoyNotifier
{

	private static Activity mainActivity = null;
	private static final String ENABLE_TAPJOY_LOG = "true";
	private static final String TAG = "GGTapjoy";
	
	/**
	 * The most recently constructed instance. The static methods hand it to the SDK so responses
	 * come back to this object's notifier methods.
	 */
	private static GGTapjoy staticTapjoy = null;
	
	private View adView = null;
	private static LinearLayout adLinearLayout = null;
	
	private static boolean connected = false;
	
	private static GLSurfaceView mainView = null;

	/**
	 * Integer codes the engine passes to setBannerAdSize.
	 */
	private static final int kGGBannerSize_320X50 = 0;
	private static final int kGGBannerSize_640X100 = 1;
	private static final int kGGBannerSize_768X90 = 2;
	
	public GGTapjoy(Activity act, GLSurfaceView gl, String appID, String secretKey)
	{
		GGLog.Verbose(TAG, "Constructor");
		
		mainActivity = act;
		mainView = gl;
		
		staticTapjoy = this;
		
		Hashtable<String, String> connectFlags = new Hashtable<String, String>();
		connectFlags.put("enable_logging", ENABLE_TAPJOY_LOG);
		
		try
		{
			// Passing this makes connectSuccess or connectFail report the connection outcome.
			TapjoyConnect.requestTapjoyConnect(act.getApplication(), appID, secretKey, connectFlags, this);

			// This shares the try block with the connect call, so if the connect call throws, no
			// earned-points notifier is registered.
			TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "requestTapjoyConnect or setEarnedPointsNotifier threw exception: " + e.toString());
		}

		adLinearLayout = new LinearLayout(mainActivity);
		adLinearLayout.setOrientation(LinearLayout.VERTICAL);
		adLinearLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);
		adLinearLayout.setLayoutParams(params);
		
		// The layout is added over the existing content, so banners sit above the GL view,
		// anchored to the top centre.
		act.addContentView(adLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void onDestroy()
	{
		
	}
	
	public void onPause()
	{
		try
		{
			TapjoyConnect.getTapjoyConnectInstance().appPause();
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "appPause threw exception: " + e.toString());
		}
	}
	
	public void onStart()
	{
		// onStart and onResume both ask for the current point total, which comes back through
		// getUpdatePoints.
		requestTapPoints();
	}
	
	public void onResume()
	{
		try
		{
			TapjoyConnect.getTapjoyConnectInstance().appResume();
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "appResume threw exception: " + e.toString());
		}

		requestTapPoints();
	}
	 
	// TapjoyConnectNotifier
	public void connectSuccess()
	{
		GGLog.Verbose(TAG, "Tapjoy connect succeeded!");
		connected = true;
	}

	// TapjoyConnectNotifier
	public void connectFail()
	{
		GGLog.Warning(TAG, "Tapjoy connect failed");
		connected = false;
	}
	
	// TapjoyOffersNotifier
	public void getOffersResponse()
	{
		GGLog.Verbose(TAG, "Tapjoy offers succeeded");
		
	}

	// TapjoyOffersNotifier
	public void getOffersResponseFailed(String error)
	{
		GGLog.Verbose(TAG, "Tapjoy offers failed with error: " + error);
	}

	// TapjoyFullScreenAdNotifier
	public void getFullScreenAdResponseFailed(int error)
	{
		GGLog.Warning(TAG, "Tapjoy full screen ad failed with error #" + error);
	}

	// TapjoyFullScreenAdNotifier
	public void getFullScreenAdResponse()
	{
		GGLog.Verbose(TAG, "Tapjoy full screen ad succeeded!");

		try
		{
			TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "showFullScreenAd threw exception: " + e.toString());
		}
	}
	
	// TapjoyDisplayAdNotifier
	@Override
	public void getDisplayAdResponseFailed(String error)
	{
		GGLog.Warning(TAG, "Tapjoy display banner ad failed with error "+error);
	}

	// TapjoyDisplayAdNotifier
	@Override
	public void getDisplayAdResponse(final View bannerView)
	{
		GGLog.Verbose(TAG, "Tapjoy display banner succeeded!");

		// The container's current measured width is the target, so a wider banner is shrunk to fit
		// it.
		int desiredWidth = adLinearLayout.getMeasuredWidth();
		
		adView = scaleBannerAd(bannerView, desiredWidth);

		updateBannerAdInUI(adView);
	}
	
	// TapjoyEarnedPointsNotifier
	public void earnedTapPoints(final int points)
	{
		GGLog.Verbose(TAG, "earnedTapPoints("+points+")");
		// Forwarded to GGLib on the rendering thread instead of the SDK's calling thread.
		mainView.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				GGLib.tapjoyEarnedPoints(points);
			}
		});
	}

	// TapjoyNotifier
	public void getUpdatePoints(final String currencyName, final int pointTotal)
	{
		GGLog.Verbose(TAG, "getUpdatePoints("+currencyName+", "+pointTotal+")");
		mainView.queueEvent(new Runnable()
		{
			@Override
			public void run()
			{
				GGLib.tapjoyUpdatePoints(currencyName, pointTotal);
			}
		});
	}

	// TapjoyNotifier
	public void getUpdatePointsFailed(String error)
	{
		GGLog.Warning(TAG, "getUpdatePointsFailed("+error+")");
	}
	
	private View scaleBannerAd(View adView, int desiredWidth)
	{
		// The banner's size is taken from the layout params the SDK gave the view.
		int bannerWidth = adView.getLayoutParams().width;
		int bannerHeight = adView.getLayoutParams().height;
		 
		//if the image is bigger then the banner width, and we set the setSupportZoom to true, we can pinch in.
		if (bannerWidth > desiredWidth)
		{
			//scale is the percentage ratio the pic needs to be shrunk down by
			double scale = (double) desiredWidth / bannerWidth;
			scale *= 100.0;
			int scaleInt = (int) scale;
			( (WebView) adView).getSettings().setSupportZoom(true);
			( (WebView) adView).setPadding(0, 0, 0, 0);
			( (WebView) adView).setVerticalScrollBarEnabled(false);
			( (WebView) adView).setHorizontalScrollBarEnabled(false);
			( (WebView) adView).setInitialScale(scaleInt);
			// Multiplying before the integer division keeps the aspect ratio without losing
			// precision early.
			LinearLayout.LayoutParams scaledParams = new LinearLayout.LayoutParams(desiredWidth, desiredWidth*bannerHeight/bannerWidth);
			adView.setLayoutParams(scaledParams);
		}
		// A banner no wider than the container comes back unchanged.
		return adView;
	}
	
	private void updateBannerAdInUI(final View view)
	{
		// View changes run on the UI thread. Clearing the container first keeps at most one banner
		// in it.
		mainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				adLinearLayout.removeAllViews();
				adLinearLayout.addView(view);
			}
		});
	}
	
	static void showOffers()
	{
		try
		{
			// The SDK reports the outcome through getOffersResponse or getOffersResponseFailed.
			TapjoyConnect.getTapjoyConnectInstance().showOffers(staticTapjoy);
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "showOffers threw exception: " + e.toString());
		}
	}
	
	static void showFullScreenAd()
	{
		try
		{
			// This only fetches the ad; getFullScreenAdResponse shows it as soon as it arrives.
			TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(staticTapjoy);
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "getFullScreenAd threw exception: " + e.toString());
		}
	}
	
	static void setBannerAdSize(int sizeEnum) {
		try {
			// Codes other than the three constants keep this default of "320x50".
			String size = "320x50";
			switch (sizeEnum) {
			case kGGBannerSize_320X50:
				size = "320x50";
				break;
			case kGGBannerSize_640X100:
				size = "640x100";
				break;
			case kGGBannerSize_768X90:
				size = "768x90";
				break;
			}
			TapjoyConnect.getTapjoyConnectInstance().setBannerAdSize(size);
		} catch (Exception e) {
			GGLog.Error(TAG,
					"setBannerAdSize threw exception: " + e.toString());
		}
	}
	
	static void displayBannerAd()
	{
		try
		{
			// With auto-refresh on, each new banner arrives through getDisplayAdResponse and
			// replaces the one before it.
			TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
			TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(mainActivity, staticTapjoy);
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "enableDisplayAdAutoRefresh or getDisplayAd threw exception: " + e.toString());
		}
	}
	
	static void hideBannerAd()
	{
		mainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// This only clears the container. Auto-refresh is not turned off here, so a later
				// getDisplayAdResponse adds a banner again.
				adLinearLayout.removeAllViews();
			}
		});
	}
		
	static void sendIAPEvent(String itemName, float itemPrice, int quantity, String currencyCode)
	{
		try
		{
			TapjoyConnect.getTapjoyConnectInstance().sendIAPEvent(itemName, itemPrice, quantity, currencyCode);
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "sendIAPEvent threw exception: " + e.toString());
		}
	}

	static void requestTapPoints()
	{
		try
		{
			// The result arrives through getUpdatePoints or getUpdatePointsFailed on staticTapjoy.
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(staticTapjoy);
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "getTapPoints threw exception: " + e.toString());
		}
	}
}
