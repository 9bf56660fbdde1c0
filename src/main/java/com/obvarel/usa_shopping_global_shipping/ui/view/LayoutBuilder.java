/*
 * Builds a form's views into an ExpandableAbsoluteLayout from control definitions: a listener may
 * skip each control and hears of each created view, and afterwards custom buttons are linked to
 * the view of their linked control. Auto layout is off while views are added.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LayoutBuilder {
	
	private static final String TAG = LayoutBuilder.class.getSimpleName();

	public interface LayoutBuilderListener {
		boolean onPreCreated(SnappiiButton control);

		void onViewCreated(SnappiiButton control, SView view);
		
		void onBuildStarted();
		
		void onBuildFinished();
	}

	public static void buildLayout(List<SnappiiButton> buttons, ExpandableAbsoluteLayout layout, DatasourceItem item, boolean noLabelResize, SViewFactory viewFactory,
			LayoutBuilderListener listener) {
		List<SView> views = new ArrayList<SView>();
		if (listener != null) {
			listener.onBuildStarted();
		}
		layout.disableAutoLayout();
		for (SnappiiButton control : buttons) {
			// Views are created only when a listener is given.
			if (listener != null) {
				try {
					boolean makeView = listener.onPreCreated(control);
					if (!makeView) {
						continue;
					}
					SView view = viewFactory.createView(control, item, noLabelResize);
					layout.addView(view);
					if (listener != null) {
						listener.onViewCreated(control, view);
					}
					views.add(view);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}	
		layout.enableAutoLayout();
		linkViews(views);
		if (listener != null) {
			listener.onBuildFinished();
		}
	}

	private static void linkViews(List<SView> views) {
		for (SView v : views) {
			// Controls are looked up in the app config by the view's id; the first built view with
			// the linked id becomes the label.
			SnappiiButton control = SnappiiApplication.getConfig().getControlById(v.getControlId());
			if (v instanceof SCustomButtonView && StringUtils.isNotBlank(control.getLinkedControlId())) {
				for (SView v1 :  views) {
					if (v1.getControlId().equals(control.getLinkedControlId())) {
						((SCustomButtonView) v).setLinkedLabel(v1);
						break;
					}
				}
			}
	
		}
		
	}

}
