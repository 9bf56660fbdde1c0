/*
 * IViewPager that shows only page 0 inside a plain container instead of a swiping pager.
 * setAdapter instantiates item 0 into the container and reports page 0 as selected, while page
 * numbers passed in are ignored. A listener gets that selection callback only if it is registered
 * before the adapter is set.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class SinglePageViewPager implements IViewPager
{

    private final ViewGroup container;
    private PagerAdapter pagerAdapter;
    private ViewGroup pageView;
    ViewPager.OnPageChangeListener onPageChangeListener;

    public SinglePageViewPager(ViewGroup container)
    {
        this.container = container;
    }

    @Override
    public int getCurrentPage()
    {
        // There is only one page, so this is always 0.
        return 0;
    }

    /**
     * Ignored, because no other page exists.
     */
    @Override
    public void setCurrentPage(int pageNumber)
    {
    }

    @Override
    public void setAdapter(PagerAdapter pagerAdapter)
    {
        this.pagerAdapter = pagerAdapter;
        if (this.pagerAdapter != null)
        {
            pageView = (ViewGroup) pagerAdapter.instantiateItem(container, 0);
            // The selection callback fires only at this point, so a listener registered after
            // setAdapter never receives it.
            if (this.onPageChangeListener != null)
            {
                this.onPageChangeListener.onPageSelected(0);
            }
        }
        else
        {
            pageView = null;
        }
    }

    @Override
    public View getPageView(int pageNumber)
    {
        // The lookup matches the tag with equals on the boxed Integer, so it finds a page only if
        // the adapter tagged its view with that Integer.
        return container.findViewWithTag(pageNumber);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        this.onPageChangeListener = listener;
    }
}
