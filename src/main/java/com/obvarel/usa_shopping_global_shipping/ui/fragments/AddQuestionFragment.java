/*
 * Collects the text of a new question in a dialog and submits it through the NewSnappiiRequestor
 * passed in at construction. onCreateView inflates the shared comment-entry layout, wires the Add
 * button to this fragment's onClick and makes Cancel a plain dismiss. onClick rejects blank text
 * and a missing connection with a toast before any request is made, then hands the text to
 * addQuestion with a handler. The dialog closes and the caller's Runnable runs only on success; on
 * any error the dialog stays open with the typed text.
 */
package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.view.Question;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddQuestionFragment extends DialogFragment implements View.OnClickListener {


    private NewSnappiiRequestor requestor;
    private EditText editText;
    /**
     * May be null; onSuccess checks it before running it.
     */
    private Runnable callback;

    public AddQuestionFragment(NewSnappiiRequestor requestor, Runnable callback) {
        this.requestor = requestor;
        this.callback = callback;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        getDialog().setTitle("Question");
        View v = inflater.inflate(R.layout.add_item_comment_view, null);
        // Kept in a field because onClick reads it later, so onClick relies on onCreateView having
        // run first.
        editText = (EditText) v.findViewById(R.id.editText);
        Button addButton = (Button) v.findViewById(R.id.addButton);
        addButton.setOnClickListener(this);
        Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onClick(View v) {
        // isBlank treats empty and whitespace-only text alike, so input such as "   " only shows
        // the error toast and sends nothing.
        if (StringUtils.isBlank(editText.getText())){
            Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
            return;
        }
        if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), "No internet", Toast.LENGTH_LONG).show();
            return;
        }

        // An exception thrown while starting the request gets the same toast as a failure reported
        // through onError.
        try {
            requestor.addQuestion(editText.getText().toString(), new BaseAsyncHandler<Question>(){

                @Override
                public void onSuccess(Question result) {
                    Activity activity = AddQuestionFragment.this.getActivity();
                    // The fragment may be detached by the time the reply arrives, so the toast is
                    // skipped when there is no activity, but dismiss and the callback still run.
                    if (activity != null){
                        Toast.makeText(AddQuestionFragment.this.getActivity(), Utils.getLocalString("searchQuestionAddedTitle"), Toast.LENGTH_LONG).show();
                    }
                    dismiss();
                    if (callback != null) callback.run();
                }

                @Override
                public void onError(Exception e) {
                    Toast.makeText(AddQuestionFragment.this.getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(getActivity(), Utils.getLocalString("searchAddQuestionErrorTitle"), Toast.LENGTH_LONG).show();
        }
    }
}
