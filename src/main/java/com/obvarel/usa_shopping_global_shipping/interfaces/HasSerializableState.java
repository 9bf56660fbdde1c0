/*
 * Saves an implementer's state as a Serializable and restores it through loadState.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

import java.io.Serializable;

public interface HasSerializableState {
	Serializable getState();

	void loadState(Serializable state);
}
