/*
 * Parses one item's details from JSON. productId is required and throws JSONException when
 * missing, which queryInventory reports as BAD_RESPONSE; title, description and price become empty
 * strings when absent.
 */
package com.talnera.ggengine.googleiab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	private final String sku;
	private final String title;
	private final String description;
	private final String price;

	SkuDetails(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		sku = object.getString("productId");
		title = object.optString("title");
		description = object.optString("description");
		price = object.optString("price");
	}

	public String getSku()
	{
		return sku;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPrice()
	{
		return price;
	}
}
