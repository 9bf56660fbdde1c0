/*
 * Contract for the view showing an advanced list's rows: it binds to a CellViewAdapter, measures
 * its height, reports its first visible position, controls inner scrolling and clickability, and
 * reports scroll changes through ScrollChangedListener.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.view.View;

public interface IAdvancedListSubView {

	View getView();

	boolean canExpand();

	void setCellViewAdapter(CellViewAdapter cellViewAdapter);

	void setInnerScrollEnabled(boolean isScrollEnabled);

	void scrollToPosition(int i);

	void setClickable(boolean clickable);

	interface ScrollChangedListener {

		void scrollChanged(int viewTop, int incr, int top);

	}

	void init();

	int measureHeight();

	void stopScroll();

	CellViewAdapter getCellViewAdapter();

	int getFirstVisiblePosition();

	void setEmptyView(View emptyView);

	void setScrollChangedListener(ScrollChangedListener listener);

}
