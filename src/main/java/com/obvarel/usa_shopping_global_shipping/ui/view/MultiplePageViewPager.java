/*
 * Adapts ViewPager to IViewPager: page numbers map directly to the pager's current item.
 * getPageView finds the descendant whose tag equals the boxed page number, so it works only if
 * page views are tagged with that Integer.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MultiplePageViewPager extends ViewPager implements IViewPager {

	public MultiplePageViewPager(Context context) {
		super(context);
	}

	public MultiplePageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getCurrentPage() {
		return getCurrentItem();
	}

	public void setCurrentPage(int pageNumber) {
		setCurrentItem(pageNumber);
	}

	public View getPageView(int pageNumber) {
		return findViewWithTag(pageNumber);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
	}
}
