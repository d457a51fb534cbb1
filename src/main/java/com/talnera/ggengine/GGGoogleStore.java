/*
 * Connects the game to Google Play in-app billing through an IabHelper kept in static fields, so
 * every instance and every static call shares one helper, one cached Inventory and one setup flag.
 * init creates the helper. Once setup succeeds, queryInventory caches the inventory and marks the
 * store ready; purchaseRequest and itemRequest do nothing until then. Results go to the native
 * GGLib callbacks, queued on the GL thread through mainView. Consumes and other helper calls that
 * must start on the UI thread are posted through handler. After each purchase or consume the
 * cached inventory is re-read, so later lookups see owned and consumed items.
 */
package com.talnera.ggengine;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.talnera.ggengine.googleiab.IabHelper;
import com.talnera.ggengine.googleiab.IabResult;
import com.talnera.ggengine.googleiab.Inventory;
import com.talnera.ggengine.googleiab.Purchase;
import com.talnera.ggengine.googleiab.SkuDetails;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

class GGGoogleStore 
{	
	/**
	 * Request code handed to launchPurchaseFlow; the helper matches it when onActivityResult
	 * forwards the activity result.
	 */
	final static int RC_REQUEST = 10001; // Purchase request
	private static final String TAG = "GGGoogleStore";
	/**
	 * Codes passed to GGLib.onStorePurchaseResponse; resultEnum maps billing responses onto them.
	 */
	private static final int STORE_PURCHASE_SUCCESS = 0;
	private static final int STORE_PURCHASE_FAILED = 1;	
	private static final int STORE_PURCHASE_RESTORED = 2;

	private static IabHelper iabHelper				= null;
	private static GGActivity mainActivity	= null;
	private static GLSurfaceView mainView	= null;
	/**
	 * Set only on the GL thread once the first inventory query returns; purchaseRequest and
	 * itemRequest both check it.
	 */
	private static boolean iabSetup				= false;	
	/**
	 * Written on the GL thread by the query listeners, and replaced wholesale by itemRequest's
	 * single-item query, in which case it may hold only one SKU.
	 */
	private static Inventory iabInventory	= null;
	/**
	 * SKU list from the last queryInventory call, reused by refreshInventory.
	 */
	private static List<String> productSkus	= null;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread.
	 */
	private static Handler handler = null;

	/**
	 * Stores the activity and view into static fields, so the most recently constructed instance
	 * is the one all static methods use.
	 */
	public GGGoogleStore(GGActivity activity, GLSurfaceView view)
	{
		GGLog.Verbose(TAG, "Constructor");
		mainActivity = activity;
		mainView = view;
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Disposes the helper and clears the ready flag, so a later init builds and sets up a new
	 * helper; the cached inventory is kept.
	 */
	public void onDestroy()
	{
		GGLog.Verbose(TAG, "Destroying");
		if (iabHelper != null) iabHelper.dispose();
		iabHelper = null;
		iabSetup = false;		
	}
	
	/**
	 * Returns false when no helper exists, otherwise whatever the helper reports about handling
	 * this request code, so callers can pass on results it did not claim.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null purchase counts as verified; otherwise the payload must equal the constant sent by
	 * purchaseRequest.
	 */
	private static boolean verifyDeveloperPayload(Purchase p) 
	{
		if (p == null) return true;
		String payload = p.getDeveloperPayload();
		return payload.equals("FuzzyPickles");
	}
	
	/**
	 * Matches by substring, not equality: with consumables ["coins"], the ID "pack.coins100" is
	 * consumable. A null list means nothing is consumable.
	 */
	private static boolean shouldConsume(final String ID)
	{	
		ArrayList<String> consumables = mainActivity.getGoogleConsumables();
		if (consumables != null)
		{
			int length = consumables.size();
			for(int i = 0; i < length; i++)
			{
				if (ID.contains(consumables.get(i))) return true;
			}
		}
		return false;
	}

	/**
	 * Falls back to Locale.US only if reading the default locale throws.
	 */
	private static Locale getAccountLocale()
	{
		Locale loc;
		try
		{
			loc = Locale.getDefault();
		}
		catch (Exception exc)
		{
			loc = Locale.US;
			GGLog.Verbose(TAG, "getAccountLocale failed to get valid account Locale, using " + loc.getCountry());
		}

		return loc;
	}

	/**
	 * Currency.getInstance rejects a locale without a supported country; in that case "$" is
	 * returned.
	 */
	private static String getCurrencySymbol()
	{
		String currencySymbol;
		try
		{
			currencySymbol = Currency.getInstance(getAccountLocale()).getSymbol();
		}
		catch (Exception exc)
		{
			currencySymbol = "$";
			GGLog.Verbose(TAG, "getCurrencySymbol failed to get valid currency symbol, using " + currencySymbol);
		}

		return currencySymbol;
	}

	/**
	 * Same fallback rule as getCurrencySymbol, giving "USD".
	 */
	private static String getCurrencyCode()
	{
		String currencyCode;
		try
		{
			currencyCode = Currency.getInstance(getAccountLocale()).getCurrencyCode();
		}
		catch (Exception exc)
		{
			currencyCode = "USD";
			GGLog.Verbose(TAG, "getCurrencyCode failed to get valid currency code, using " + currencyCode);
		}

		return currencyCode;
	}

	/**
	 * Reports the result to native code first. Then, on the UI thread, it either consumes a
	 * consumable purchase or re-reads inventory for a non-consumable; a null purchase gets only
	 * the report.
	 */
	private static void handlePurchaseResponse(final Purchase purchase, final int resultCode, final String purchaseSku)
	{
		GGLog.Verbose(TAG, "handlePurchaseResponse(" + purchase + ", " + resultCode + ", " + purchaseSku + ")");
		mainView.queueEvent(new Runnable() 
		{
			@Override
			public void run() 
			{
				GGLog.Verbose(TAG, "calling onStorePurchaseResponse(" + resultCode + ", " + purchaseSku);
				GGLib.onStorePurchaseResponse(resultEnum(resultCode), purchaseSku);
				GGLog.Verbose(TAG, "done calling onStorePurchaseResponse(" + resultCode + ", " + purchaseSku);
			}
		});

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(purchase == null)
				{
					return;
				}

				// Non-consumables stay owned; refreshing puts the new purchase into iabInventory
				// so itemRequest can later report it as restored.
				if(!shouldConsume(purchaseSku))
				{
					refreshInventory();
					return;
				}

				GGLog.Verbose(TAG, "Purchase is consumable. Starting consumption: " + purchaseSku);
				try
				{
					// The consume listener re-reads inventory whether or not consumption succeeds.
					iabHelper.consumeAsync(purchase, new GoogleStoreConsumeFinishedListener());
				}
				catch (Exception exc)
				{
					GGLog.Error(TAG, "Exception thrown consuming purchase: " + exc.toString());
				}

			}
		});
	}

	// Re-reads iabInventory after a purchase or a consume; a consumable's purchase once it is consumed.
	private static void refreshInventory()
	{
		if (iabHelper != null) iabHelper.queryInventoryAsync(true, productSkus, new GoogleStoreInventoryFinishedListener());
	}

	/**
	 * Response 0 becomes success and 7 becomes restored. Any other value, such as -1003 from a
	 * failed payload check, becomes failed.
	 */
	private static int resultEnum(int resultCode)
	{
		int result = STORE_PURCHASE_FAILED;
		switch (resultCode)
		{
		case 0:
			result = STORE_PURCHASE_SUCCESS;
			break;
		case 7:
			result = STORE_PURCHASE_RESTORED;
			break;
		}
		return result;
	}

	/**
	 * Needs the constructor to have run first, since it reads mainActivity and uses handler. SKUs
	 * arrive as one whitespace-separated string: "a b  c" gives ["a","b","c"], though leading
	 * whitespace yields an empty first entry.
	 */
	public static void init(final String productArray)
	{		
		final String publicKey		= mainActivity.getGooglePublicKey();		
		final String[] splitProductArray = productArray.split("\\s+");
		
		// An empty public key skips setup entirely, so the store never becomes ready.
		if (!"".equals(publicKey))
		{
			GGLog.Verbose(TAG, "Creating GooglePlay IAB helper.");
			// The helper is set up only once; a repeat init just re-queries inventory with the new
			// SKU list.
			if (iabHelper == null)
			{
				iabHelper = new IabHelper(mainActivity, publicKey);
				iabHelper.enableDebugLogging(GGLog.isDebugLevel());					
				GGLog.Verbose(TAG, "Starting setup.");
				iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
				{
					public void onIabSetupFinished(IabResult result)
					{
						GGLog.Verbose(TAG, "Setup finished.");

						// After a failed setup no inventory query runs, so iabSetup stays false
						// and onStoreSetup is never called.
						if (!result.isSuccess()) 
						{
							// Oh noes, there was a problem.
							GGLog.Verbose(TAG, "Problem setting up: " + result);
						} 
						else 
						{
							GGLog.Verbose(TAG, "Setup successful: " + result + ". Querying inventory.");
							queryInventory(splitProductArray);
						}				
					}
				});
			}
			else
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						queryInventory(splitProductArray);
					}
				});
			}
		}
		else 
		{
			GGLog.Warning(TAG, "Attempting to initialize Google Play store without setting Google public key.");
		}
	}
	
	/**
	 * Assumes iabHelper exists and its setup succeeded; otherwise the call throws and is logged.
	 * The result's success flag is not checked, only whether an inventory came back.
	 */
	public static void queryInventory(final String[] splitProductArray)
	{
		productSkus = Arrays.asList(splitProductArray);
		// TODO: Map products from String id to SKU.  Sku is the product id as registered with google
		try
		{
			iabHelper.queryInventoryAsync(true, productSkus, new IabHelper.QueryInventoryFinishedListener()
			{
				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
				{	
					GGLog.Verbose(TAG, "Got inventory! " + inventory);
					if (inventory != null)
					{
						final Inventory finalInventory = inventory;
						mainView.queueEvent(new Runnable() 
						{
							@Override
							public void run() 
							{
								// Set on the GL thread together with the inventory, so the native
								// setup callback sees both.
								iabSetup		= true;
								iabInventory	= finalInventory;							
								GGLib.onStoreSetup();
							}
						});
					}
				}    
			});
		}
		catch(Exception exc)
		{
			GGLog.Error(TAG, "Exception thrown querying inventory " + exc.toString());
		}
	}
	
	public static void purchaseRequest(final String ID)
	{	
		// Calls made before setup finishes are dropped without any response to native code.
		if (iabHelper != null && iabSetup)
		{
			GGLog.Verbose(TAG, "Purchasing item: " + ID);
			// Payload checked again in verifyDeveloperPayload()
			String payload = "FuzzyPickles";
			iabHelper.launchPurchaseFlow(mainActivity, ID, RC_REQUEST, new GoogleStorePurchaseFinishedListener(ID), payload);
		}
	}
	
/**
 * Sends title, description, price and currency symbol for one SKU to native code, then handles an
 * already-owned purchase of it: consumables are consumed and non-consumables are reported as
 * restored.
 */
public static void itemRequest(final String ID)
{
	GGLog.Verbose(TAG, "itemRequest(" + ID + ")");

	if (iabInventory == null || iabSetup == false) return;

	final String currency_symbol = getCurrencySymbol();
	GGLog.Verbose(TAG, "Querying inventory item: " + ID);
	// A SKU missing from the cached details triggers a blocking query for just that SKU, which
	// replaces the whole cached inventory.
	if (!iabInventory.hasDetails(ID))
	{
		GGLog.Verbose(TAG, "Failed to query inventory item " + ID + ". Attempting slow query.");

		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add(ID);
		
		try
		{
			iabInventory = iabHelper.queryInventory(true, skuList);
		}
		catch (Exception e)
		{
			GGLog.Error(TAG, "Exception thrown querying inventory " + e.toString());
}
		
		// If the SKU is still unknown after the query, native code gets placeholder strings and a
		// price of 0.
		if (!iabInventory.hasDetails(ID))
		{
			mainView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					GGLib.onStoreItemResponse(ID, "NO TITLE", "NO DESC", "NO PRICE", 0.0f, currency_symbol);
				}
			});
			return;
		}
	}

	SkuDetails skuDetails = iabInventory.getSkuDetails(ID);
	double priceDbl = 0.0;

	try
	{
		// Parses the localized price string with the device locale's currency format. For example,
		// "$0.99" under Locale.US gives 0.99; a string in another locale's format fails to parse
		// and is sent as 0.
		NumberFormat numberFormat = NumberFormat.getCurrencyInstance(getAccountLocale());
		Number currencyNum = numberFormat.parse(skuDetails.getPrice());
		priceDbl = currencyNum.doubleValue();
	}
	catch (ParseException e)
	{
		// Unparseable price is reported as 0
	}
	
	final float floatprice = (float) priceDbl;
	final String capturedTitle = skuDetails.getTitle() != null ? skuDetails.getTitle() : "NO ITEM";
	final String capturedDesc = skuDetails.getDescription() != null ? skuDetails.getDescription() : "NO DESC";
	final String capturedPrice = skuDetails.getPrice() != null ? skuDetails.getPrice() : "NO PRICE";
	
	mainView.queueEvent(new Runnable()
	{
		@Override
		public void run()
		{
			String realTitle = capturedTitle;
			// Strips a trailing parenthesised suffix and the space before it: "Gold Pack (My
			// Game)" has '(' at 10, so substring(0, 9) gives "Gold Pack". A '(' at index 0 leaves
			// the title unchanged.
			int gameTitleStart = capturedTitle.indexOf('(');
			if (gameTitleStart > 0)
			{
				realTitle = capturedTitle.substring(0, gameTitleStart - 1);
			}
			
			GGLib.onStoreItemResponse(ID, realTitle, capturedDesc, capturedPrice, floatprice, currency_symbol);
		}
	});

	// Only purchases that pass the payload check are acted on; an unconsumed consumable is
	// consumed here so it can be bought again.
	if (shouldConsume(ID))
	{
		final Purchase consumablePurchase = iabInventory.getPurchase(ID);

		if (consumablePurchase != null && verifyDeveloperPayload(consumablePurchase))
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					GGLog.Verbose(TAG, "We have a consumable. Consuming it. " + ID);
					try
					{
						iabHelper.consumeAsync(consumablePurchase, new GoogleStoreConsumeFinishedListener());
						return;
					}
					catch (Exception exc)
					{
						GGLog.Verbose(TAG, "Exception thrown consuming item " + ID + " " + exc.toString());
					}
				}
			});
		}
	}
	else
	{
		final Purchase restorePurchase = iabInventory.getPurchase(ID);
		if (restorePurchase != null && verifyDeveloperPayload(restorePurchase))
		{
			GGLog.Verbose(TAG, "Purchased Non-consumable, restoring purchase. " + ID);
			// Restored non-consumables reuse the purchase callback with the restored code.
			mainView.queueEvent(new Runnable()
			{
				@Override
				public void run()
				{
					GGLib.onStorePurchaseResponse(STORE_PURCHASE_RESTORED, ID);
				}
			});
		}
	}
		GGLog.Verbose(TAG, "inventory query single item finished.");
	}
	
/**
 * Requires iabInventory to be set; an ID with no owned purchase in the cached inventory is
 * ignored.
 */
public static void itemConsume(String ID)
	{
		GGLog.Verbose(TAG, "itemConsume(" + ID + ")");
		
		final Purchase purchase = iabInventory.getPurchase(ID);
		if (purchase == null)
		{
			return;
		}

		handler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					iabHelper.consumeAsync(purchase, new GoogleStoreConsumeFinishedListener());
					
				}
				catch (Exception exc)
				{
					GGLog.Error(TAG, "Exception thrown consuming " + exc.toString());
				}
			}
		});
		
	}

	/**
	 * Replaces the cached inventory on the GL thread after a successful re-query; a failure leaves
	 * the old cache in place.
	 */
	public static class GoogleStoreInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener 
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			GGLog.Verbose(TAG, "Query inventory finished.");
			if (result.isFailure()) 
			{
				GGLog.Verbose(TAG, "IAB Failed to query inventory: " + result);
				return;
			}
			else 
			{
				final Inventory finalInventory = inventory;
				mainView.queueEvent(new Runnable() 
				{
					@Override
					public void run() 
					{
						iabInventory = finalInventory;					
					}
				});
				GGLog.Verbose(TAG, "IAB Query inventory was successful.");	
			}
		}
	}

	/**
	 * Remembers the requested SKU so the purchase can be looked up when the billing result carries
	 * none.
	 */
	public static class GoogleStorePurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener
	{		
		String iabID = null;

		public GoogleStorePurchaseFinishedListener(String iabID)
		{
			this.iabID = iabID;
		}

		public void onIabPurchaseFinished(IabResult iabResult, Purchase iabPurchase)
		{		
			final IabResult finalResult = iabResult;
			final Purchase finalPurchase = iabPurchase;

			// Pass the results back to the main surface's gl thread for processing
			mainView.queueEvent(new Runnable() 
			{
				@Override
				public void run() 
				{
					IabResult result		= finalResult;
					Purchase purchase		= finalPurchase;

					GGLog.Verbose(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

					// The raw response code; a failure is only logged here, because the lookups
					// below may still find an owned purchase.
					int resultCode = result.getResponse();
					if (result.isFailure())
					{
						GGLog.Verbose(TAG, "Error purchasing: " + result);
					}
					// A payload mismatch forces the code to -1003, which resultEnum reports as
					// failed.
					if (!verifyDeveloperPayload(purchase))
					{
						GGLog.Verbose(TAG, "Error purchasing. Authenticity verification failed.");
						resultCode = -1003;
					}
					if (purchase != null)
					{
						handlePurchaseResponse(purchase, resultCode, purchase.getSku());
					}
					else
					{
						// It could be that the iabPurchase was null but properly processed from previous purchase
						// Try to grab from inventory directly
						purchase = iabInventory.getPurchase(iabID);
						if (purchase != null)
						{
							handlePurchaseResponse(purchase, resultCode, purchase.getSku());
						}
						else
						{
							// The purchase might just be weird. Try requering the database and check again
							GGLog.Verbose(TAG, "Error purchasing. no purchase returned. " + iabID + ", " + result);
							ArrayList<String> skuList = new ArrayList<String>();
							skuList.add(iabID);
							try
							{
								// Blocking query on the GL thread for the single SKU; its result
								// is not stored in iabInventory.
								Inventory inventory = iabHelper.queryInventory(true, skuList);
								if (inventory != null && inventory.hasPurchase(iabID))
								{
									purchase = inventory.getPurchase(iabID);
								}
							
								// An owned purchase for the requested SKU overrides a failed code
								// with 0, so it is reported as success.
								if (purchase != null && purchase.getSku().equals(iabID) && resultEnum(resultCode) == STORE_PURCHASE_FAILED)
								{
									// We actually have the purchase, but failure is not indicated. 
									// Some weird android purchasing behavior.
									GGLog.Verbose(TAG, "Weird purchase state: " + iabID);
									resultCode = 0;
								}
								// Reports even when nothing was found, using the requested SKU; if
								// the query throws, native code gets no response for this
								// purchase.
								handlePurchaseResponse(purchase, resultCode, purchase != null ? purchase.getSku() : iabID);
							}
							catch (Exception exc)
							{
								GGLog.Error(TAG, "Exception thrown querying inventory after purchase " + exc.toString());
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Re-reads inventory after every consume, successful or not, so a consumed purchase drops out
	 * of the cache.
	 */
	public static class GoogleStoreConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener		 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			GGLog.Verbose(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess())
			{
				GGLog.Verbose(TAG, "Consumption successful!");
			}
			else
			{
				GGLog.Verbose(TAG, "Error while consuming: " + result);
			}
			refreshInventory();
		}	
	}
}
