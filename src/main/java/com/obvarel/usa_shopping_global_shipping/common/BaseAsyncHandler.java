/*
 * Passes success and error callbacks on to an optional parent handler, so a subclass can override
 * one callback and still keep the chain.
 */
package com.obvarel.usa_shopping_global_shipping.common;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;

public class BaseAsyncHandler<T> implements AsyncHandler<T>
{
	public static final String TAG = BaseAsyncHandler.class.getSimpleName();

	private AsyncHandler<T> parentHandler;

	public BaseAsyncHandler()
	{

	}

	public BaseAsyncHandler(AsyncHandler<T> parentHandler)
	{
		this.parentHandler = parentHandler;
	}

	@Override
	public void onSuccess(T result)
	{
		if(parentHandler != null)
			parentHandler.onSuccess(result);
	}

	@Override
	public void onError(Exception e)
	{
		// With no parent, errors are logged instead of being lost, while successes are simply
		// discarded.
		if(parentHandler != null)
			parentHandler.onError(e);
		else
			Log.e(TAG, e.getMessage(), e);
	}
}
