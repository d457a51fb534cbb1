/*
 * Wraps an IabResult as a checked exception whose message is the result's toString text.
 */
package com.talnera.ggengine.googleiab;

public class IabException extends Exception
{
	private final IabResult result;

	public IabException(IabResult result)
	{
		super(result.toString());
		this.result = result;
	}

	public IabResult getResult()
	{
		return result;
	}
}
