/*
 * Common contract for button actions, which do all their work in execute().
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

public interface Executor {
	
	public void execute();

}
