/*
 * Holds a question's responses and the question id used to fetch them; clone copies both, plus the
 * base fields, under the given control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import java.util.List;

public class SResponseValue extends SValue {

	private List<Response> data;
	private int questionId;

	protected final void copyTo(SResponseValue to) {
		super.copyTo(to);
		to.data = data;
		to.questionId = questionId;
	}

	public int getQuestionId() {
		return questionId;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	@Override
	public SResponseValue clone(String controlId) {
		SResponseValue to = new SResponseValue();
		copyTo(to);
		to.setControlId(controlId);
		return to;
	}
}
