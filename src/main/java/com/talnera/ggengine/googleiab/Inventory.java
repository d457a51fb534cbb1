/*
 * Holds what queryInventory collects: owned purchases and item details, each keyed by sku, so
 * adding a second entry with the same sku replaces the first. The adders are package-private, so
 * only this package fills it.
 */
package com.talnera.ggengine.googleiab;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku)
	{
		return details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return details.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return purchases.get(sku);
	}

	void addSkuDetails(SkuDetails skuDetails)
	{
		details.put(skuDetails.getSku(), skuDetails);
	}

	void addPurchase(Purchase purchase)
	{
		purchases.put(purchase.getSku(), purchase);
	}
}
