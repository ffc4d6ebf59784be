/*
 * Single-method callback that receives an Integer error code.
 */
package com.zalvania.sdk;

public interface ErrorListener
{
	public void onError(final Integer errorCode);
}
