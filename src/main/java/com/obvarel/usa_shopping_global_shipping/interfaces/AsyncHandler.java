/*
 * Callback for an asynchronous task: onSuccess receives the result, onError the exception.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

public interface AsyncHandler<T> {
	void onSuccess(T data);
	void onError(Exception e);
}
