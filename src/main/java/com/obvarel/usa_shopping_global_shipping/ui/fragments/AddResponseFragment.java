/*
 * Adds a response to an existing question, named by the questionId given at construction, and
 * posts it with NewSnappiiRequestor.addResponse. It reuses the question dialog's comment-entry
 * layout, and Cancel simply dismisses. On Add, blank text and no connectivity are rejected locally
 * with a toast; otherwise the id and text go to the requestor with a handler. Success shows a
 * confirmation while the fragment is still attached, runs the optional callback and then
 * dismisses; failure keeps the dialog open.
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
import com.obvarel.usa_shopping_global_shipping.ui.view.Response;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AddResponseFragment extends DialogFragment implements View.OnClickListener {

    private NewSnappiiRequestor requestor;
    /**
     * Id of the question being answered; it is passed unchanged to addResponse on every submit.
     */
    private int questionId;

    private EditText editText;
    private Runnable callback;

    public AddResponseFragment(NewSnappiiRequestor requestor, int questionId, Runnable callback) {
        this.requestor = requestor;
        this.questionId = questionId;
        this.callback = callback;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle bundle) {

        getDialog().setTitle("Response");
        View v = inflater.inflate(R.layout.add_item_comment_view, null);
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
        // Whitespace-only input counts as blank and gets the same "Error add response" toast that
        // failed requests use.
        if (StringUtils.isBlank(editText.getText())){
            Toast.makeText(getActivity(), "Error add response", Toast.LENGTH_LONG).show();
            return;
        }
        if (!Utils.isConnected()) {
            Toast.makeText(getActivity(), "No internet", Toast.LENGTH_LONG).show();
            return;
        }
        // An exception thrown directly by addResponse is reported with the same toast as onError,
        // so both failure paths look the same to the user.
        try {
            requestor.addResponse(questionId, editText.getText().toString(), new BaseAsyncHandler<Response>(){

                @Override
                public void onSuccess(Response result) {
                    Activity activity = AddResponseFragment.this.getActivity();
                    if (activity != null){
                        Toast.makeText(activity, "Response added", Toast.LENGTH_LONG).show();
                    }
                    // The callback runs before dismiss(), so whatever it triggers starts while
                    // this dialog is still showing.
                    if (callback != null) callback.run();
                    dismiss();
                }

                @Override
                public void onError(Exception e) {
                    Toast.makeText(AddResponseFragment.this.getActivity(), "Error add response", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Error add response", Toast.LENGTH_LONG).show();
        }
    }
}
