/*
 * Abstraction over a paged view: an adapter supplies pages, a listener hears page changes, and
 * pages are selected or fetched by index.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public interface IViewPager {

	void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener);
	
	void setAdapter(PagerAdapter adapter);
	
	void setCurrentPage(int pageId);

	int getCurrentPage();

	View getPageView(int id);
	
}
