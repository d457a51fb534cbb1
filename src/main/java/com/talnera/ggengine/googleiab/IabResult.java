/*
 * Pairs a billing response code with a message; success means the code equals IabHelper.RESULT_OK,
 * so every other code, the helper's negative ones included, is a failure.
 */
package com.talnera.ggengine.googleiab;

public class IabResult
{
	private final int response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public int getResponse()
	{
		return response;
	}

	public boolean isSuccess()
	{
		return response == IabHelper.RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + message + " (response " + response + ")";
	}
}
