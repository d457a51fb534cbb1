/*
 * Talks to the in-app billing service through a bound connection. startSetup binds and checks
 * support; queryInventory pages through owned purchases and optional item details;
 * launchPurchaseFlow starts the buy screen; handleActivityResult turns its answer into a Purchase;
 * consumeAsync consumes one. The service reference is set and cleared by the connection callbacks
 * on the main thread and read by the worker threads of the async calls. Setup, query,
 * launch-failure and consume listeners run on the main thread. Purchase data is kept only when
 * verify accepts its signature against the constructor's base64 key.
 */
package com.talnera.ggengine.googleiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.talnera.ggengine.GGLog;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class IabHelper
{
	private static final String TAG = "IabHelper";
	/**
	 * Billing API version passed with every service call and with the support check in startSetup.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int REMOTE_EXCEPTION = -1001;
	public static final int BAD_RESPONSE = -1002;
	public static final int VERIFICATION_FAILED = -1003;
	public static final int SEND_INTENT_FAILED = -1004;
	public static final int USER_CANCELLED = -1005;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String publicKey;
	/**
	 * Bound to the main looper; the async methods post their listener calls here, so listeners run
	 * on the main thread even when the work ran on a worker thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging = false;
	private ServiceConnection connection = null;
	/**
	 * Volatile because the connection callbacks write it on the main thread while
	 * queryInventoryAsync and consumeAsync read it from their own threads.
	 */
	private volatile IInAppBillingService service = null;
	/**
	 * Together with purchaseListener, holds the single pending purchase: launchPurchaseFlow sets
	 * both before starting the buy screen, and handleActivityResult matches the code and clears
	 * the listener.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey)
	{
		this.context = context.getApplicationContext();
		publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		debugLogging = enable;
	}

	private void log(String message)
	{
		if (debugLogging) GGLog.Debug(TAG, message);
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The bind intent is limited to one package; if nothing there answers it, setup reports
		// RESULT_BILLING_UNAVAILABLE without binding and connection stays null, so dispose has
		// nothing to unbind.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty())
		{
			log("No billing service on this device.");
			handler.post(new Runnable()
			{
				public void run()
				{
					listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
				}
			});
			return;
		}
		connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				log("Billing service connected.");
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try
				{
					// The support check's code becomes the setup result as is; only RESULT_OK
					// reads as success, and a throwing call is reported as REMOTE_EXCEPTION.
					response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
				}
				catch (RemoteException e)
				{
					response = REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, response == RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				log("Billing service disconnected.");
				service = null;
			}
		};
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds at most once, since connection is nulled; clearing purchaseListener makes a later
	 * handleActivityResult return false for a purchase started earlier.
	 */
	public void dispose()
	{
		if (connection != null) context.unbindService(connection);
		connection = null;
		service = null;
		purchaseListener = null;
	}

	private IInAppBillingService billing() throws RemoteException
	{
		// Reads the volatile field once, so the null check and the returned value are the same
		// reference even if a disconnect lands in between.
		IInAppBillingService current = service;
		if (current == null) throw new RemoteException("Billing service not connected.");
		return current;
	}

	/**
	 * Blocks on service calls. Owned purchases arrive in pages: each page's continuation token
	 * goes into the next request and the loop stops when a page has none, so two pages mean two
	 * getPurchases calls. A RemoteException becomes REMOTE_EXCEPTION and unparsable JSON becomes
	 * BAD_RESPONSE.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> skus) throws IabException
	{
		Inventory inventory = new Inventory();
		try
		{
			String continuationToken = null;
			do
			{
				Bundle owned = billing().getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continuationToken);
				int response = owned.getInt(RESPONSE_CODE);
				// This IabException passes the handlers below, which catch only RemoteException
				// and JSONException, so the service's own code reaches the caller.
				if (response != RESULT_OK) throw new IabException(new IabResult(response, "Error refreshing inventory."));
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Data and signature lists are paired by index; a purchase that fails verification
				// is logged and left out without failing the query.
				for (int i = 0; i < dataList.size(); i++)
				{
					if (verify(dataList.get(i), signatureList.get(i))) inventory.addPurchase(new Purchase(dataList.get(i)));
					else log("Purchase failed signature verification, not listed: " + dataList.get(i));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);

			if (querySkuDetails && skus != null && !skus.isEmpty())
			{
				Bundle request = new Bundle();
				request.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = billing().getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, request);
				int response = details.getInt(RESPONSE_CODE);
				if (response != RESULT_OK) throw new IabException(new IabResult(response, "Error querying sku details."));
				for (String json : details.getStringArrayList("DETAILS_LIST"))
				{
					inventory.addSkuDetails(new SkuDetails(json));
				}
			}
		}
		catch (RemoteException e)
		{
			throw new IabException(new IabResult(REMOTE_EXCEPTION, "Remote exception querying inventory."));
		}
		catch (JSONException e)
		{
			throw new IabException(new IabResult(BAD_RESPONSE, "Bad inventory data: " + e.getMessage()));
		}
		return inventory;
	}

	/**
	 * Starts a new thread per call; on failure the listener gets the exception's result and a null
	 * inventory.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult result = new IabResult(RESULT_OK, "Inventory refreshed.");
				Inventory inventory = null;
				try
				{
					inventory = queryInventory(querySkuDetails, skus);
				}
				catch (IabException e)
				{
					result = e.getResult();
				}
				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				handler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String payload)
	{
		// Runs on the main thread, where startIntentSenderForResult is called. Request code and
		// listener are stored before the buy screen starts so handleActivityResult can route its
		// answer; any failure instead calls the listener at once with a null purchase.
		handler.post(new Runnable()
		{
			public void run()
			{
				IabResult failure;
				try
				{
					Bundle buy = billing().getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
					int response = buy.getInt(RESPONSE_CODE);
					if (response == RESULT_OK)
					{
						PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
						purchaseRequestCode = requestCode;
						purchaseListener = listener;
						activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
						return;
					}
					failure = new IabResult(response, "Unable to buy item.");
				}
				catch (RemoteException e)
				{
					failure = new IabResult(REMOTE_EXCEPTION, "Remote exception starting purchase.");
				}
				catch (IntentSender.SendIntentException e)
				{
					// The screen never started, so the stored listener is dropped and no later
					// activity result is matched to this purchase.
					purchaseListener = null;
					failure = new IabResult(SEND_INTENT_FAILED, "Failed to send buy intent.");
				}
				log("Purchase of " + sku + " not started: " + failure);
				listener.onIabPurchaseFinished(failure, null);
			}
		});
	}

	/**
	 * Returns false when the code differs or nothing is pending, leaving the result to other
	 * handlers. The listener is cleared first, so each purchase is reported once. Checks run in
	 * order: cancel gives USER_CANCELLED, any other non-OK result or missing data gives
	 * BAD_RESPONSE, a RESPONSE_CODE extra of 7 gives IabResult(7, "Purchase failed."), then the
	 * signature must verify before parsing.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) result = new IabResult(USER_CANCELLED, "User cancelled.");
		else if (resultCode != Activity.RESULT_OK || data == null) result = new IabResult(BAD_RESPONSE, "Unexpected purchase result " + resultCode + ".");
		else if (data.getIntExtra(RESPONSE_CODE, BAD_RESPONSE) != RESULT_OK) result = new IabResult(data.getIntExtra(RESPONSE_CODE, BAD_RESPONSE), "Purchase failed.");
		else if (!verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) result = new IabResult(VERIFICATION_FAILED, "Signature verification failed.");
		else
		{
			try
			{
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
				result = new IabResult(RESULT_OK, "Success.");
			}
			catch (JSONException e)
			{
				result = new IabResult(BAD_RESPONSE, "Bad purchase data.");
			}
		}
		log("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes by the purchase's token on a new thread and posts the service's code, or
	 * REMOTE_EXCEPTION, with the same purchase to the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				int response;
				try
				{
					response = billing().consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
				}
				catch (RemoteException e)
				{
					response = REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == RESULT_OK ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
				handler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns false instead of throwing: null input, text that is not valid base64 or any crypto
	 * error all give false. The key is read as an X.509-encoded RSA public key, and the check
	 * covers the UTF-8 bytes of the data string exactly as received.
	 */
	private boolean verify(String data, String signature)
	{
		if (data == null || signature == null) return false;
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			log("Signature check failed: " + e);
			return false;
		}
	}
}
