/*
 * Keeps per-control UI state in one Bundle, with each key built from the control id plus a fixed
 * suffix. Each setter stores a single typed entry. Getters return defaults when the entry is
 * absent: 0 for scroll and page values, false for user input, Color.BLACK for colour, 10 for brush
 * size and null for map state.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.graphics.Color;
import android.os.Bundle;

import java.io.Serializable;

class StateBundle
{

	private static final String TAG = StateBundle.class.getSimpleName();
	private Bundle bundle = new Bundle();

	private String composeKey(String controlId, String key)
	{
		// The id and suffix are joined directly, so "list1" with "_scroll_y" becomes the key
		// "list1_scroll_y".
		return controlId + key;
	}

	public void setScrollPosition(String controlId, int scrollPosition)
	{
		bundle.putInt(composeKey(controlId, "_scroll_position"), scrollPosition);
	}

	public int getScrollPosition(String controlId)
	{
		return bundle.getInt(composeKey(controlId, "_scroll_position"), 0);
	}

	public void setScrollY(String controlId, int scrollY)
	{
		bundle.putInt(composeKey(controlId, "_scroll_y"), scrollY);
	}

	public int getScrollY(String controlId)
	{
		return bundle.getInt(composeKey(controlId, "_scroll_y"), 0);
	}

	public void setCurrentPage(String controlId, int currentPage)
	{
		bundle.putInt(composeKey(controlId, "_current_page"), currentPage);
	}

	public int getCurrentPage(String controlId)
	{
		return bundle.getInt(composeKey(controlId, "_current_page"), 0);
	}

	public void setHasUserInput(String controlId, boolean hasUserInput)
	{
		bundle.putBoolean(composeKey(controlId, "_has_user_input"), hasUserInput);
	}

	public boolean getHasUserInput(String controlId)
	{
		return bundle.getBoolean(composeKey(controlId, "_has_user_input"), false);
	}

	public void setDrawInputColor(String controlId, int color)
	{
		bundle.putInt(composeKey(controlId, "_color"), color);
	}

	public int getDrawInputColor(String controlId)
	{
		// A control with no stored colour gets Color.BLACK.
		return bundle.getInt(composeKey(controlId, "_color"), Color.BLACK);
	}

	public void setDrawInputBrushSize(String controlId, float brushSize)
	{
		bundle.putFloat(composeKey(controlId, "_brush_size"), brushSize);
	}

	public float getDrawInputBrushSize(String controlId)
	{
		// The default brush size of 10 applies when no size has been stored.
		return bundle.getFloat(composeKey(controlId, "_brush_size"), 10);
	}

	/**
	 * @param controlId unique map id - control id
	 * @param mapState  a serializable map state
	 */
	public void setMapState(String controlId, Serializable mapState)
	{
		bundle.putSerializable(composeKey(controlId, "_map_state"), mapState);
	}

	/**
	 * @param controlId unique map id - control id
	 * @return saved map state
	 */
	public Serializable getMapState(String controlId)
	{
		// Returns null when no map state has been stored for the control.
		return bundle.getSerializable(composeKey(controlId, "_map_state"));
	}

	public boolean isEmpty()
	{
		// Stays true until any setter stores an entry.
		return bundle.isEmpty();
	}

}
