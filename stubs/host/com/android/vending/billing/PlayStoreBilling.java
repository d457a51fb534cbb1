/*
 * Stand-in for the Play Store's in-app billing service (version 3 calls), which cannot run here.
 * A run installs it on the Robolectric device as the Play Store would be and lists its products.
 * It answers unpaid: nothing is owned and no purchase completes unless the test's own call to
 * completePurchase records one, signed with the test's own key.
 */
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

public class PlayStoreBilling extends IInAppBillingService.Stub
{
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private final Context context;
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	/** Owned purchases by sku: purchase JSON, signature, token. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private int purchases = 0;

	private PlayStoreBilling(Context context)
	{
		this.context = context;
	}

	/** Makes the device find a new service, with no products, for the billing intent and bind to it. */
	public static PlayStoreBilling install(Application app)
	{
		PlayStoreBilling billing = new PlayStoreBilling(app);
		Intent intent = new Intent(ACTION).setPackage(PACKAGE);
		ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".billing.InAppBillingService");
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = component.getPackageName();
		resolveInfo.serviceInfo.name = component.getClassName();
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, billing);
		return billing;
	}

	public synchronized PlayStoreBilling addProduct(String sku, String title, String description, String price) throws JSONException
	{
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("description", description).put("price", price).toString());
		return this;
	}

	public synchronized boolean isOwned(String sku)
	{
		return owned.containsKey(sku);
	}

	/**
	 * Records sku as bought with a fresh token, signed with key, and returns the result Intent the
	 * Play Store hands back to the activity that started the buy intent.
	 */
	public synchronized Intent completePurchase(String sku, String payload, PrivateKey key) throws JSONException, GeneralSecurityException
	{
		purchases++;
		String token = "token-" + purchases + "-" + sku;
		String data = new JSONObject().put("orderId", "order-" + purchases).put("packageName", context.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] { data, signature, token });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only version 3 with type "inapp" gives 0, OK. Any other type, "subs" included, gives 3,
		// billing unavailable, whereas the Play Store can support subscriptions.
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (products.containsKey(sku)) details.add(products.get(sku));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		// developerPayload is dropped here, unlike the Play Store, which carries it into the
		// purchase data. The payload in that data is the one the test passes to completePurchase.
		Bundle answer = new Bundle();
		if (owned.containsKey(sku))
		{
			answer.putInt("RESPONSE_CODE", 7);
			return answer;
		}
		Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).setIdentifier(sku).putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// continuationToken and type are ignored, and every owned sku comes back in one answer
		// with no INAPP_CONTINUATION_TOKEN, whereas the Play Store can split a long list over
		// several calls.
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> purchase : owned.entrySet())
		{
			skus.add(purchase.getKey());
			data.add(purchase.getValue()[0]);
			signatures.add(purchase.getValue()[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Iterator<String[]> purchase = owned.values().iterator(); purchase.hasNext();)
		{
			if (purchase.next()[2].equals(purchaseToken))
			{
				purchase.remove();
				return 0;
			}
		}
		return 8;
	}
}
