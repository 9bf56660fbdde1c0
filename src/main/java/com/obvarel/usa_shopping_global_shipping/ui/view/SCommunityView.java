/*
 * Shows a community discussion list for one configured control and lets users open or add
 * questions. createView builds the layout, records whether the tab is opened for the first time,
 * sets the requestor and loads questions. Loading shows an overlay, fetches the list, rewrites
 * each question's date into local form and renders it, hiding the overlay on success, error or
 * exception. Ask opens AddQuestionFragment for a logged-in user, and tapping a question pushes a
 * form carrying that question's id and text.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.CommunityControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.QuestionArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.AddQuestionFragment;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SCommunityView extends RelativeLayout implements AdapterView.OnItemClickListener, SView<SQuestionsValue> {
    private static final String TAG = SCommunityView.class.getName();

    private QuestionArrayAdapter adapter;
    private Activity activity;
    private NewSnappiiRequestor requestor;
    private SnappiiFrame frame;
    private String controlId;
    private SQuestionsValue value;
    private View overlay;
    private ListView listView;

    /**
     * Together with an empty list, decides whether renderList shows the explanation dialog;
     * createView overwrites it from stored preferences.
     */
    private boolean isFirstTimeOpened = true;

    public SCommunityView(Context context, CommunityControl control) {
        super(context);

        activity = (Activity) context;
        controlId = control.getControlId();
        frame = control.getFrame();

        activity.getLayoutInflater().inflate(R.layout.scommunityview, this, true);

        listView = (ListView) findViewById(R.id.communityList);
        listView.setOnItemClickListener(this);

        SystemButton btnSend = (SystemButton) findViewById(R.id.btnSend);
        // The Ask button is hidden entirely when the control disables new discussions.
        btnSend.setVisibility(control.getDisableAddDiscussions() ? GONE : VISIBLE);
        btnSend.setText(Utils.getLocalString("askButton", "Ask"));
        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
                // A null user and the EMPTY_USER sentinel are both treated as logged out and get
                // the login prompt instead of the question form.
                if (user != null && user != SnappiiApplication.EMPTY_USER) {
                    // The fragment receives a Runnable that calls loadQuestions, giving it a way
                    // to refresh this list.
                    new AddQuestionFragment(requestor, new Runnable() {
                        @Override
                        public void run() {
                            loadQuestions();
                        }
                    }).show(activity.getFragmentManager(), "question");

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is inflated without attaching, hidden, then added last with full-size params
        // so it is drawn over the inflated list while visible.
        overlay = inflater.inflate(R.layout.overlay, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(overlay, lp);
    }

    public SnappiiFrame getFrame() {
        return frame;
    }

    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SQuestionsValue getValue() {
        return value;
    }

    @Override
    public void setValue(SQuestionsValue value) {
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    protected void renderList(List<Question> value) {
        Toast.makeText(getContext(), "" + value.size() + " items loaded.", Toast.LENGTH_LONG).show();

        // The explanation dialog appears when no questions exist or when the tab is flagged as
        // first opened, so a first visit shows it even with a full list.
        if (value.isEmpty() || isFirstTimeOpened) {
            CommunityControl communityControl = (CommunityControl) SnappiiApplication.getConfig().getControlById(controlId);
            String explainMsg = communityControl.getExplainCommunityMessage();
            String explainTitle = communityControl.getExplainCommunityTitle();

            // Configured title and message each fall back to a localized default on their own when
            // null or empty.
            if (StringUtils.isEmpty(explainMsg)) {
                explainMsg = Utils.getLocalString("initialDiscussionExplanationMessage");
            }

            if (StringUtils.isEmpty(explainTitle)) {
                explainTitle = Utils.getLocalString("initialDiscussionExplanationTitle");
            }

            AlertDialog.Builder explainMsgBuilder = new AlertDialog.Builder(getContext());
            explainMsgBuilder
                    .setMessage(explainMsg)
                    .setTitle(explainTitle)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null);
            explainMsgBuilder.show();
        }

        // A new adapter replaces the old one on every load, so the list is rebuilt rather than
        // updated.
        adapter = new QuestionArrayAdapter(getContext(), value);
        listView.setAdapter(adapter);
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    /**
     * Order matters: the requestor must be set before loadQuestions, which calls it straight away.
     */
    public static SView createView(Context context, CommunityControl control, NewSnappiiRequestor requestor) {
        SCommunityView result = new SCommunityView(context, control);
        result.isFirstTimeOpened = isFirstTimeOpenTab();
        result.setRequestor(requestor);
        result.loadQuestions();
        return result;
    }

    private static boolean isFirstTimeOpenTab() {
        return PreferencesDelegate.getInstance().isCommunityTabFirstOpened();
    }

    private void loadQuestions() {
        try {
            // The overlay is shown before the request, and each exit path below hides it again.
            showOverlay();

            requestor.getQuestions(new BaseAsyncHandler<List<Question>>() {
                @Override
                public void onSuccess(List<Question> value) {
                    // Server dates are parsed as GMT in English M/d/yyyy h:m:s a form, so a time
                    // of 4:05:09 PM becomes 16:05:09 GMT before being reformatted in local
                    // DATETIME form.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.ENGLISH);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                    for (Question question : value) {
                        try {
                            Date localDate = dateFormat.parse(question.getDate());
                            question.setDate(Utils.formatDateToLocalString(localDate, DataType.DATETIME));
                        } catch (ParseException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    renderList(value);
                    goneOverlay();
                }

                @Override
                public void onError(Exception e) {
                    goneOverlay();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            goneOverlay();
        }
    }

    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The item is read through the list's own adapter, which is the one renderList last
        // installed.
        Question question = (Question) listView.getAdapter().getItem(position);

        // The response value uses the fixed question-item control id and carries the question's id
        // and text; it is wrapped in a form keyed to this view's control id and pushed to the form
        // manager.
        SResponseValue responseValue = new SResponseValue();
        responseValue.setControlId(Config.ADDITIONAL_CONTROL_QUESTION_ITEM);
        responseValue.setQuestionId(question.getId());
        responseValue.setTextValue(question.getText());

        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(responseValue);

        SnappiiApplication.getFormManager().pushForm(formValue);
    }
}
