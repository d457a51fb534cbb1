/*
 * Parses one purchase record from JSON and keeps the raw text for toString. productId and
 * purchaseToken are required, and a missing one throws JSONException; developerPayload becomes an
 * empty string when absent.
 */
package com.talnera.ggengine.googleiab;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private final String json;
	private final String sku;
	private final String developerPayload;
	private final String token;

	Purchase(String json) throws JSONException
	{
		JSONObject object = new JSONObject(json);
		this.json = json;
		sku = object.getString("productId");
		developerPayload = object.optString("developerPayload");
		token = object.getString("purchaseToken");
	}

	public String getSku()
	{
		return sku;
	}

	public String getDeveloperPayload()
	{
		return developerPayload;
	}

	public String getToken()
	{
		return token;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + json;
	}
}
