/*
 * Shows one community question with its list of responses fetched from a remote requestor, plus an
 * Ask button that opens a form for adding a response. The constructor inflates the layout and adds
 * a hidden loading overlay. createView then injects the requestor. setValue copies the value,
 * shows its text and calls loadResponses. loadResponses shows the overlay and fetches responses
 * for the question id asynchronously. It rewrites each response date as a local display string,
 * hands the list to renderList and hides the overlay. Both the requestor and a value must be set
 * before responses load or Ask is pressed, because both paths read these fields.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.CommunityQuestionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiFrame;
import com.obvarel.usa_shopping_global_shipping.interfaces.SViewListener;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.adapters.ResponseArrayAdapter;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.AddResponseFragment;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SQuestionView extends RelativeLayout implements SView<SResponseValue> {
	private final static String TAG = SQuestionView.class.getName();

    private String controlId;
    private SnappiiFrame frame;
    private Activity activity;

    private ListView listView;
    private TextView question;
    private ResponseArrayAdapter adapter;
    private SResponseValue value;

    private NewSnappiiRequestor requestor;
    private View overlay;

    public SQuestionView(Context context, CommunityQuestionControl control) {
        super(context);
        // The context is cast to Activity because the layout inflater and the fragment manager
        // used by the Ask button come from it; any other Context type fails here with
        // ClassCastException.
        activity = (Activity) context;
        controlId = control.getControlId();
        frame = control.getFrame();

        activity.getLayoutInflater().inflate(R.layout.scr_question, this, true);

        this.listView = (ListView)this.findViewById(R.id.listView1);
        question = (TextView)this.findViewById(R.id.scr_question_title);
        Typeface typeFace = StylingUtils.getAppTypeFace();
        question.setTypeface(typeFace);
        question.setTextColor(SnappiiApplication.getConfig().getForegroundColor().toColor());

        SystemButton btn = (SystemButton)this.findViewById(R.id.scr_button_ask);
        btn.setText(Utils.getLocalString("discResponseTitle", "Ask"));
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The requestor and the question id are read when the button is clicked, so
                // setRequestor and setValue must both have run by then.
                UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
                // Only a logged-in user may add a response; a null user or the application's
                // EMPTY_USER placeholder gets an alert showing the login message instead.
                if(userLoginInfo != null && userLoginInfo != SnappiiApplication.EMPTY_USER) {
                    // Reload the responses once a new one has been added
                    AddResponseFragment fragment = new AddResponseFragment(requestor, value.getQuestionId(), new Runnable() {
                        public void run() {
                            loadResponses();
                        }
                    });

                    fragment.show(activity.getFragmentManager(), "question");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The overlay is inflated with attachToRoot false and then added with MATCH_PARENT, so it
        // covers the whole view; it starts GONE and is shown only while a load is running.
        overlay = inflater.inflate(R.layout.indicator_layout, this, false);
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(View.GONE);

        // The overlay is added after the inflated layout, so it is drawn above the question text
        // and the list.
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
	
	@Override
	public SnappiiFrame getFrame() {
		return frame;
	}

	@Override
	public void setFrame(SnappiiFrame frame) {
		this.frame = frame;
	}

	@Override
	public SResponseValue getValue() {
		return value;
	}

	@Override
	public void setValue(SResponseValue value) {
		// The stored copy carries this view's controlId rather than the caller's, while the text
		// and question id still come from the argument.
		this.value = value.clone(controlId);
        question.setText(value.getTextValue());
        loadResponses();
	}

    /**
     * Each call starts a fresh fetch; the success callback, the error callback and a synchronous
     * exception all hide the overlay again.
     */
    private void loadResponses() {
        showOverlay();
        try {
            requestor.getResponses(value.getQuestionId(), new BaseAsyncHandler<List<Response>>() {
                @Override
                public void onSuccess(List<Response> result) {
                    // Response dates come in GMT; convert them to local display strings
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                    // With GMT set, a time such as 02:05:09 PM in the 12-hour pattern is read as
                    // 14:05:09 GMT before being converted for display.
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    for(Response response : result) {
                        try {
                            // A date that fails to parse is logged and keeps its original text;
                            // the other responses are still converted and the list is still
                            // rendered.
                            Date questionDate = formatter.parse(response.getDate());
                            response.setDate(Utils.formatDateToLocalString(questionDate, DataType.DATETIME));
                        } catch (ParseException ex) {
                            Log.e(TAG, ex.getMessage());
                        }
                    }
                    renderList(result);
                    goneOverlay();
                }
                @Override
                public void onError(Exception t) {
                    goneOverlay();
                }
            });
        } catch (Exception ex) {
            // This catches failures thrown before the asynchronous call is queued, such as a null
            // requestor or value, so the overlay does not stay visible.
            Log.e(TAG, ex.getMessage(), ex);
            goneOverlay();
        }
    }

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	/**
	 * The listener is ignored, so this view never reports value changes.
	 */
	@Override
	public void setSViewListener(SViewListener sViewListener) {
	}

	protected void renderList(List<Response> list) {
        // Each load shows a count toast, for example "3 items loaded.", and replaces the adapter
        // instead of updating the old one.
        Toast.makeText(this.getContext(), list.size() + " items loaded.", Toast.LENGTH_LONG).show();
		this.adapter = new ResponseArrayAdapter(this.getContext(), list);
		this.listView.setAdapter(adapter);
	}

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

    private void showOverlay() {
        overlay.setVisibility(VISIBLE);
    }

    private void goneOverlay() {
        overlay.setVisibility(GONE);
    }

    /**
     * The requestor is set here, before any setValue call can trigger the first load that needs
     * it.
     */
    public static SView createView(Context context, CommunityQuestionControl control, NewSnappiiRequestor requestor) {
        SQuestionView view = new SQuestionView(context, control);
        view.setRequestor(requestor);
        return view;
    }
}
