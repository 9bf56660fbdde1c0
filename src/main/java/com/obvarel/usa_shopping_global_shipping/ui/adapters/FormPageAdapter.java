/*
 * Supplies the pages of a form to a pager. Each page is a list of controls that LayoutBuilder
 * turns into views inside an ExpandableAbsoluteLayout; a page made of one full-screen control is
 * shown directly, and any other page is wrapped in a scroll view. During the build, controls the
 * current user type may not see are skipped. Each created view is bound to its value from the
 * shared SFormValue, wired to the button listener and, for inputs, to input history. Weak
 * references to each page's views are kept by position for callers and cleared when the page is
 * destroyed. setFormValue must be called before any page is instantiated.
 */
package com.obvarel.usa_shopping_global_shipping.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserTypeSettings;
import com.obvarel.usa_shopping_global_shipping.config.controls.ControlType;
import com.obvarel.usa_shopping_global_shipping.config.controls.FormInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.UniversalFormControl;
import com.obvarel.usa_shopping_global_shipping.interfaces.HasInputHistory;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.view.ExpandableAbsoluteLayout;
import com.obvarel.usa_shopping_global_shipping.ui.view.InnerScrollView;
import com.obvarel.usa_shopping_global_shipping.ui.view.LayoutBuilder;
import com.obvarel.usa_shopping_global_shipping.ui.view.LockableScrollView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SButtonListener;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCustomButtonView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SViewFactory;
import com.obvarel.usa_shopping_global_shipping.utils.InputHistoryManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FormPageAdapter extends PagerAdapter {
    private static final String TAG = FormPageAdapter.class.getName();
    private final Context context;
    /**
     * One list of controls per page; its size fixes getCount and the number of slots in
     * visibleViews.
     */
    private List<List<SnappiiButton>> pages;
	private final NewSnappiiRequestor requestor;
	/**
	 * Per-page lists of weak references to created views, indexed by page position, so the adapter
	 * does not by itself keep those views alive.
	 */
	private List<List<WeakReference<SView>>> visibleViews;
    private SFormValue formValue;
    private SViewFactory sViewFactory;
    private Listener listener;
    private SButtonListener sButtonListener;

    public FormPageAdapter(Context context, SViewFactory sViewFactory, List<List<SnappiiButton>> pages,
                           NewSnappiiRequestor requestor, SButtonListener buttonListener) {
        this.context = context;
		this.pages = pages;
		this.requestor = requestor;
        visibleViews = new ArrayList<List<WeakReference<SView>>>();
        this.sViewFactory = sViewFactory;
        this.sButtonListener = buttonListener;
        // Pre-fills one empty slot per page so instantiateItem can use set(position, ...) rather
        // than add; with null pages the list stays empty.
        if (pages != null) {
            for (int i = 0; i < pages.size(); ++i) {
                visibleViews.add(new ArrayList<WeakReference<SView>>());
            }
        }
    }

	@Override
    public Object instantiateItem(ViewGroup parent, int position) {
        if (listener != null) {
            listener.onPageCreationStarted(this, position);
        }
        // Filled by onViewCreated during the build and stored in visibleViews only once the page
        // is finished.
        final List<WeakReference<SView>> viewsOnPage = new ArrayList<WeakReference<SView>>();
        View viewForPage = null;
        List<SnappiiButton> uiElements = pages.get(position);
		// An empty page still gets a view, a blank FrameLayout, so the pager has an object for
		// this position.
		if (uiElements.isEmpty()) {
			viewForPage = new FrameLayout(parent.getContext());
		} else {
            ExpandableAbsoluteLayout child2 = new ExpandableAbsoluteLayout(context);
            LayoutBuilder.buildLayout(uiElements, child2, formValue.getDatasourceItem(), false, sViewFactory,
                    new LayoutBuilder.LayoutBuilderListener() {
                @Override
                public void onBuildStarted() {
                }

                @Override
                public boolean onPreCreated(SnappiiButton control) {
                    // Returning false skips creating a view for a control that the current user
                    // type is not allowed to see.
                    return checkButtonOnAllowed(control);
                }

                @Override
                public void onViewCreated(SnappiiButton control, SView view) {
                    // Binds the view to the form's value for the same control id, so the view
                    // shows that control's current value.
                    SValue formParentField = formValue.getValueByControlId(control.getControlId());
                    view.setValue(formParentField);
                    // UI dependencies
                    if (view instanceof SCustomButtonView) {
                        ((SCustomButtonView) view).setListener(sButtonListener);
                    }
                    // History is switched on or off for each input from its configuration. Only
                    // inputs that save history are registered with InputHistoryManager under their
                    // control id.
                    if (view instanceof HasInputHistory && control instanceof FormInput) {
                        ((HasInputHistory) view).setHistoryEnabled(((FormInput) control).isSaveInputHistory());
                        if (((FormInput) control).isSaveInputHistory()) {
                            InputHistoryManager.setInputHistory(control.getControlId(), (HasInputHistory) view);
                        }
                    }
                    viewsOnPage.add(new WeakReference<SView>(view));
                }

                @Override
                public void onBuildFinished() {
                }
            });
            
            // A page of exactly one FULL_SCREEN control fills the parent, inserted at index 0,
            // without scrolling. Any other page goes into a scroll container whose content matches
            // the parent's width and wraps its height.
            if (isFullScreen(uiElements)) {
            	viewForPage = child2;
            	if (parent != null) {
                    parent.addView(child2, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            	}
            } else {
                ScrollView scrollView;
                // The scroll view type depends on whether the form's own control is a
                // UniversalFormControl with FRAMED_VIEW framing.
                if (isParentInFramedView()) {
                    scrollView = new InnerScrollView(context);
                } else {
                    scrollView = new LockableScrollView(context);
                }
                scrollView.addView(child2, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                if (parent != null) {
                    parent.addView(scrollView);
                }
            	viewForPage = scrollView;
            }
        }
        // Replaces this position's slot; a position beyond the slots made in the constructor
        // throws IndexOutOfBoundsException here.
        visibleViews.set(position, viewsOnPage);
        viewForPage.setTag(position);
        if (listener != null) {
            listener.onPageCreated(this, position, viewForPage);
        }
        return viewForPage;
    }

	private boolean isFullScreen(List<SnappiiButton> uiElements) {
		return (uiElements.size() == 1
				&& uiElements.get(0).getControlType() == ControlType.FULL_SCREEN);
	}

    private boolean isParentInFramedView() {
        boolean parentInFramedView = false;
        // Looks up the form's control in the app config by the form value's control id; any other
        // control type counts as not framed.
        SnappiiButton ctrl = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        if (ctrl instanceof UniversalFormControl) {
            UniversalFormControl frameParent = (UniversalFormControl) ctrl;
            parentInFramedView = frameParent.getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW;
        }
        return parentInFramedView;
    }

	@Override
    public void destroyItem(ViewGroup parent, int position, Object view) {
        // Drops the page view and its weak references, so getViewsOnPage returns nothing for this
        // position until the page is built again.
        parent.removeView((View) view);
        visibleViews.get(position).clear();
    }

	@Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

	@Override
	public boolean isViewFromObject(View child, Object parent) {
		return child.equals(parent);
	}

    /**
     * Static check used while building pages. When getUserInfo returns null, the user counts as
     * anonymous, and a control with no allowed-user-types setting is visible to everyone. For
     * example, with no user info, a control whose allowed types exclude anonymous is skipped.
     */
    public static boolean checkButtonOnAllowed(SnappiiButton control) {

        String userType = UserTypeSettings.USER_TYPE_ANONYMOUS;
        if (SnappiiApplication.getInstance().getUserInfo() != null) {
            userType = SnappiiApplication.getInstance().getUserInfo().getUserType();
        }

        UserTypeSettings allowedUserTypes = control.getAllowedUserTypes();
        return allowedUserTypes == null || allowedUserTypes.isTypeAllowed(userType);

    }

    /**
     * Concatenates the live views of all pages in position order.
     */
    public List<SView> getVisibleViews() {
        List<SView> list = new ArrayList<SView>();
        for (int i = 0; i < visibleViews.size(); ++i) {
            list.addAll(getViewsOnPage(i));
        }
        return list;
    }

    public List<SView> getViewsOnPage(int position) {
        ArrayList<SView> list = new ArrayList<SView>();
        // A position past the known slots gives an empty list rather than an exception, and
        // references already cleared by garbage collection are skipped and logged.
        if (visibleViews.size() > position) {
            for (WeakReference<SView> weakSView : visibleViews.get(position)){
                SView sView = weakSView.get();
                if (sView != null) {
                    list.add(sView);
                } else {
                    Log.i(TAG, "view gc-ed");
                }
            }
        }
        return list;
    }

    public void setFormValue(SFormValue currentValue) {
        this.formValue = currentValue;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks around each page build: the first fires before any view is made, the second with
     * the finished page view just before it is returned.
     */
    public interface Listener {

        void onPageCreationStarted(FormPageAdapter adapter, int position);

        void onPageCreated(FormPageAdapter adapter, int position, View view);
    }
}
