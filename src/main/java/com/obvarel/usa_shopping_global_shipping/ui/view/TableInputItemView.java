package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.EditText;

/**
 * Class implements an element of the list item (table input) (that can be added, edited or deleted)
 */

public class TableInputItemView extends RelativeLayout
{

	/**
	 * Child views are looked up lazily. The inflated content must contain btnItemRemove,
	 * btnItemEdit and txtItemText, or setEnabled throws.
	 */
	public TableInputItemView(Context context)
	{
		super(context);
	}



	public TableInputItemView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public TableInputItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Acts only on a real change, so repeated calls with the same state do nothing.
		if (isEnabled() != enabled)
		{
			super.setEnabled(enabled);

			getEditButton().setEnabled(enabled);
			// The delete icon only stops taking clicks and dims to alpha 100 of 255. The edit
			// button is disabled outright.
			getDeleteButton().setClickable(enabled);
			getDeleteButton().getDrawable().setAlpha(enabled ? 255 : 100);
			getTxtText().setEnabled(enabled);
		}
	}

	private ImageView deleteButton;
	private ImageView editButton;
	private EditText txtText;
	/**
	 * returns a delete button control
	 *
	 * @return a delete button of this view item
	 */
	public ImageView getDeleteButton()
	{
		// Cached after the first lookup. A null result is looked up again on the next call.
		if (deleteButton == null)
		{
			deleteButton = (ImageView) findViewById(R.id.btnItemRemove);
		}
		return deleteButton;
	}

	/**
	 * returns an edit button control
	 *
	 * @return an edit button of this view item
	 */
	public ImageView getEditButton()
	{
		if (editButton == null)
		{
			editButton = (ImageView) findViewById(R.id.btnItemEdit);
		}
		return editButton;
	}

	/**
	 * returns a text view value of this item
	 *
	 * @return a text view control which holds the value of this view item and which shows this value
	 */
	public EditText getTxtText()
	{
		if (txtText == null)
		{
			txtText = (EditText) findViewById(R.id.txtItemText);
		}
		return txtText;
	}
}
