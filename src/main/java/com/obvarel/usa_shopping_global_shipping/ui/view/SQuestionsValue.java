/*
 * Holds a list of questions; clone copies the base fields and the same list reference under the
 * given control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import java.util.List;

public class SQuestionsValue extends SValue {

	private List<Question> data;

	protected final void copyTo(SQuestionsValue to) {
		super.copyTo(to);
		to.data = data;
	}

	@Override
	public SQuestionsValue clone(String controlId) {
		SQuestionsValue to = new SQuestionsValue();
		copyTo(to);
		to.setControlId(controlId);
		return to;
	}
}
