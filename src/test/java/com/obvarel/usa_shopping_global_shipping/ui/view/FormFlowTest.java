/*
 * Robolectric tests that drive the app's forms end to end through a FormDriver and check both the
 * screen and what the backend received. A backend is started before each test and stopped after
 * it, and submissions() reads what that server got, so a test can assert on the posted text as
 * well as on dialogs, toasts and field values. Tests open tabs or More entries, move between pager
 * pages, type, press buttons and answer dialogs. They call until to poll for asynchronous results
 * and settle to let the UI finish before asserting. Preferences, connectivity shadows and seeded
 * data-source rows set up the conditions some tests need.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.ui.validation.ValidationStatus;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.Received;

/** Forms from the start: open, fill, validate, submit, clear, reset, drafts, pages, back. */
@RunWith(RobolectricTestRunner.class)
public class FormFlowTest {

    /**
     * Backend for the current test; it is created in setUp, stopped in tearDown and read by
     * submissions().
     */
    private BackendServer server;
    /**
     * Driver for the app under test; it is built after the backend is running, and every test acts
     * through it.
     */
    private FormDriver app;

    @Before
    public void setUp() throws Exception {
        // A new backend per test means checks such as submissions().isEmpty() refer only to what
        // this test posted.
        server = AppRunner.startBackend();
        app = new FormDriver();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the backend is stopped in every case.
        server.stop();
    }

    /**
     * This reads the backend's received submissions again on every call, so it can be polled
     * inside app.until lambdas and give a current count.
     */
    private List<String> submissions() {
        return Received.submissions(server);
    }

    /**
     * Returns the drawable resource id the field's background was created from, which lets a test
     * tell the form_error frame from the form_normal frame, that is, whether the field currently
     * fails its check.
     */
    private static int frame(SEditTextView view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    // J19, J36, J20: text and email inputs, required and email checks, submit, clear after; the
    // name is offered again from the input history and can be deleted there.
    @Test
    public void contactFormValidatesSubmitsAndClears() throws Exception {
        // Opens Contact from the More tab. The required name field is empty at this point, so it
        // starts with the error frame.
        app.more("Contact", "contact");
        STextInputView name = app.view("contact-name");
        STextInputView email = app.view("contact-email");
        assertEquals(R.drawable.form_error, frame(name));
        assertEquals("Name", name.editText.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.editText.getInputType());

        // With every field empty, Send reports ALL_FIELDS_ARE_EMPTY rather than a per-field error,
        // and the dialog must be closed before the next step.
        app.press("Send");
        assertEquals(ValidationStatus.ALL_FIELDS_ARE_EMPTY.getMessage(), FormDriver.dialogMessage());
        app.answerOk();

        // Once only the message is filled, the still-empty required name gives IS_EMPTY instead.
        app.type("contact-message", "Where is my parcel?");
        app.press("Send");
        assertEquals(ValidationStatus.IS_EMPTY.getMessage(), FormDriver.dialogMessage());
        app.answerOk();

        // Typing a name switches its frame to normal straight away, before any Send.
        app.type("contact-name", "Ann Lee");
        assertEquals(R.drawable.form_normal, frame(name));
        // "ann@" has no domain, so the frame turns to error and Send reports NOT_VALID_EMAIL;
        // nothing reaches the backend.
        app.type("contact-email", "ann@");
        assertEquals(R.drawable.form_error, frame(email));
        app.press("Send");
        assertEquals(ValidationStatus.NOT_VALID_EMAIL.getMessage(), FormDriver.dialogMessage());
        app.answerOk();
        assertTrue(submissions().isEmpty());

        // Two comma-separated addresses are accepted as valid, so this Send goes through.
        app.type("contact-email", "ann@example.com, bo@example.com");
        assertEquals(R.drawable.form_normal, frame(email));
        app.press("Send");
        // Sending is asynchronous: until waits for the backend to receive the post, and settle
        // lets the success toast and the clearing of fields finish.
        app.until(() -> !submissions().isEmpty());
        app.settle();
        String sent = submissions().get(0);
        assertTrue(sent, sent.contains("Ann Lee") && sent.contains("Where is my parcel?"));
        assertEquals(app.activity.getString(R.string.formSubmissionSuccessMessage), ShadowToast.getTextOfLatestToast());
        assertEquals("", app.text("contact-name"));
        assertEquals("", app.text("contact-message"));

        // The view is looked up again after the clear; the submitted name is now its single
        // history entry.
        name = app.view("contact-name");
        assertEquals(Arrays.asList("Ann Lee"), name.getHistoryItems());
        // The history button is visible only while there is history. Deleting the one entry from
        // the dropdown row empties it and sets the button to GONE.
        View historyButton = FormDriver.find(name.afterTextGroup, ImageButton.class);
        assertEquals(View.VISIBLE, historyButton.getVisibility());
        historyButton.performClick();
        ListAdapter history = name.editText.getAdapter();
        assertEquals("Ann Lee", history.getItem(0));
        history.getView(0, null, name).findViewById(R.id.deleteButton).performClick();
        app.settle();
        assertTrue(name.getHistoryItems().isEmpty());
        assertEquals(View.GONE, historyButton.getVisibility());
    }

    // J41, J24, J25, J21, J22, J19: pages with titles and percentage, date picker, yes/no, number
    // keypad, calculated fields, formulas for defaults, enabling and showing.
    @Test
    public void shipFormPagesPickersAndFormulas() throws Exception {
        // The Ship form opens on its first page at 25% filled, and menu item 101 is absent there;
        // it appears only on the last page (see the end of this test).
        FormView form = app.tab("ship");
        MultiplePageViewPager pager = FormDriver.find(form, MultiplePageViewPager.class);
        TextView percent = (TextView) form.findViewById(R.id.formFillingPercentView);
        assertEquals("25%", percent.getText().toString());
        assertFalse(app.hasMenu(101));

        // Filling the sender name and email raises the fill percentage from 25% to 75%.
        app.type("sender-name", "Ann Lee");
        app.type("sender-email", "ann@example.com");
        assertEquals("75%", percent.getText().toString());

        SDateInputView date = app.view("pickup-date");
        date.editText.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (2027, 2, 5) is 5 March 2027, which the input
        // shows as "3/5/27".
        picker.updateDate(2027, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals("3/5/27", app.text("pickup-date"));

        // On page 1 the action bar title becomes "Parcel", and eta already holds the pickup date
        // chosen on page 0.
        pager.setCurrentItem(1);
        app.settle();
        assertEquals("Parcel", app.activity.getActionBar().getTitle().toString());
        assertEquals("3/5/27", app.text("eta"));
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
                app.<STextInputView>view("weight").editText.getInputType());
        // Cost stays empty until Recalculate runs. At the default weight of 1 it gives 9.5; at
        // weight 3 it gives 28.5, three times as much.
        assertEquals("", app.text("cost"));
        app.press("Recalculate");
        assertEquals("9.5", app.text("cost"));
        // A weight of 0 disables the recalc button. Changing the weight does not recompute cost,
        // which keeps 9.5 until the button is pressed again.
        app.type("weight", "0");
        assertFalse(app.view("recalc").isEnabled());
        app.type("weight", "3");
        assertTrue(app.view("recalc").isEnabled());
        assertEquals("9.5", app.text("cost"));
        app.press("Recalculate");
        assertEquals("28.5", app.text("cost"));

        // Switching insurance on sets its label to "Insured" and its value to "yes". It also shows
        // the fragile control, which pushes the photo input further down, so its top grows.
        SBooleanInputView insurance = app.view("insurance");
        View fragile = app.view("fragile");
        View photo = app.view("parcel-photo");
        assertEquals("Not insured", insurance.getText().toString());
        assertEquals(View.GONE, fragile.getVisibility());
        int photoTop = photo.getTop();
        insurance.performClick();
        app.settle();
        assertEquals("Insured", insurance.getText().toString());
        assertEquals("yes", form.getValue().getValueByControlId("insurance").getTextValue());
        assertEquals(View.VISIBLE, fragile.getVisibility());
        assertTrue(photo.getTop() > photoTop);

        pager.setCurrentItem(2);
        app.settle();
        assertTrue(app.hasMenu(101));
    }

    /**
     * Switches the current form's pager to the given page and settles, so fields, the title and
     * the menu reflect that page before the caller asserts.
     */
    private void page(int page) {
        FormDriver.find(app.form(), MultiplePageViewPager.class).setCurrentItem(page);
        app.settle();
    }

    // J36: the ship form asks for the report format, sends it, shows the server's message, then
    // resets to its defaults on the first page.
    @Test
    public void shipSubmitAsksFormatShowsMessageAndResets() throws Exception {
        // A Send from the last page with the sender fields empty reports IS_EMPTY, and after OK
        // the pager jumps back to page 0.
        app.tab("ship");
        page(2);
        app.press("Send request");
        assertEquals(ValidationStatus.IS_EMPTY.getMessage(), FormDriver.dialogMessage());
        app.answerOk();
        assertEquals(0, FormDriver.find(app.form(), MultiplePageViewPager.class).getCurrentItem());
        app.type("sender-name", "Ann Lee");
        app.type("sender-email", "ann@example.com");
        page(1);
        // A destination is also picked on page 1 before sending again.
        app.view("destination").performClick();
        app.check("Canada");
        app.answerOk();
        page(2);
        app.press("Send request");
        // Before sending, a chooser offers three report formats; item 0 is picked and confirmed.
        AlertDialog format = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Excel, PDF, Both]", Arrays.toString(shadowOf(format).getItems()));
        shadowOf(format).clickOnItem(0);
        app.answerOk();
        // String.valueOf keeps the poll from failing while no dialog message exists yet; it waits
        // for the server's reply text.
        app.until(() -> String.valueOf(FormDriver.dialogMessage()).contains("Track a parcel"));
        String sent = submissions().get(0);
        assertTrue(sent, sent.contains("Ann Lee") && sent.contains("Canada"));
        // Dismissing the server's message resets the form: page 0, an empty sender name and the
        // default weight "1" again.
        app.answerOk();
        assertEquals(0, FormDriver.find(app.form(), MultiplePageViewPager.class).getCurrentItem());
        assertEquals("", app.text("sender-name"));
        page(1);
        assertEquals("1", app.text("weight"));

    }

    /**
     * Fills the required name and a valid email so that Send gets past validation.
     */
    private void fillContact() {
        app.type("contact-name", "Ann Lee");
        app.type("contact-email", "ann@example.com");
    }

    // J36: past the free submissions the subscription offer shows instead of a submission (the
    // last free one still goes); offline the form is queued with a message and sent once the
    // connection is back.
    @Test
    public void freeSubmissionLimitAndOfflineQueue() throws Exception {
        app.more("Contact", "contact");
        // Setting the period start to now with a count of 5 puts the user exactly at the monthly
        // free limit.
        PreferencesDelegate.getInstance().setFormSubmissionStartPeriod(new Date());
        PreferencesDelegate.getInstance().setFormSubmissionCount(5);
        fillContact();
        app.press("Send");
        // At the limit, the subscription offer appears instead of a submission. Its negative
        // button closes it without sending anything.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have used your 5 free form submissions this month. Subscribe to keep submitting forms.",
                ((TextView) offer.findViewById(R.id.subscription_description)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertTrue(submissions().isEmpty());

        // A count of 4 leaves one free submission: it is sent, and the count rises to 5.
        PreferencesDelegate.getInstance().setFormSubmissionCount(4);
        app.press("Send");
        app.until(() -> submissions().size() == 1);
        assertEquals(5, PreferencesDelegate.getInstance().getFormSubmissionCount());

        // The count is set back to 0 so the limit stays out of the way. The current network info
        // is kept so it can be restored, and a null active network makes the device offline.
        PreferencesDelegate.getInstance().setFormSubmissionCount(0);
        ConnectivityManager connectivity = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.settle();
        fillContact();
        app.type("contact-message", "Sent later");
        // Offline, Send shows the offline message and clears the form, while the backend still
        // holds only the earlier submission.
        app.press("Send");
        assertEquals(Utils.getLocalString("submitFormInOfflineMode"), FormDriver.dialogMessage());
        app.answerOk();
        assertEquals("", app.text("contact-message"));
        assertEquals(1, submissions().size());

        // Restoring the network and broadcasting CONNECTIVITY_ACTION makes the queued form go out
        // as the second submission.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.until(() -> submissions().size() == 2);
        assertTrue(submissions().get(1).contains("Sent later"));
    }

    /**
     * True only while the action bar has the DISPLAY_HOME_AS_UP flag set, that is, while it shows
     * the Up arrow.
     */
    private boolean upShown() {
        return (app.activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * Presses Back and settles, so any save prompt or form change is in place before the caller
     * looks.
     */
    private void back() {
        app.activity.onBackPressed();
        app.settle();
    }

    // J18, J42: custom and form buttons open their forms with the Up arrow; Up and Back return.
    @Test
    public void buttonsOpenFormsAndUpAndBackReturn() {
        // The home tab shows no Up arrow. Opening Tools from it shows the arrow and the form
        // title.
        app.tab("home");
        assertFalse(upShown());
        app.press("Tools");
        app.waitForm("home-tools");
        assertTrue(upShown());
        assertEquals("Tools", app.activity.getActionBar().getTitle().toString());
        app.press("Share and social");
        app.waitForm("tools-share");
        assertTrue(AppRunner.visibleTexts(app.form()).contains("Email a friend"));
        // android.R.id.home is the Up arrow. It goes back one level to home-tools, and Back then
        // returns to home without the arrow.
        shadowOf(app.activity).clickMenuItem(android.R.id.home);
        app.waitForm("home-tools");
        back();
        app.waitForm("home");
        assertFalse(upShown());

        // Form buttons behave the same way: Feedback opens with its own title, and Back returns to
        // contact.
        app.more("Contact", "contact");
        app.press("Feedback");
        app.waitForm("contact-feedback");
        assertEquals("Feedback", app.activity.getActionBar().getTitle().toString());
        back();
        app.waitForm("contact");
    }

    // J40: leaving an edited form asks to save it; Cancel stays, Yes keeps a draft that the form
    // shows again when reopened, No drops it.
    @Test
    public void leavingAnEditedFormKeepsOrDropsItsDraft() {
        // Leaving an untouched form shows no prompt; Back goes straight to the More tab.
        app.more("Contact", "contact");
        back();
        app.waitForm(Config.ADDITIONAL_CONTROL_MORE_TAB_BUTTON);
        app.more("Contact", "contact");
        app.type("contact-name", "Ann Lee");
        // After an edit, Back asks saveDataInForm. The neutral button cancels, and contact stays
        // open.
        back();
        assertEquals(app.activity.getString(R.string.saveDataInForm), FormDriver.dialogMessage());
        app.answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("contact", app.form().getControlId());
        back();
        // The positive button keeps a draft, so reopening Contact shows "Ann Lee" again.
        app.answer(DialogInterface.BUTTON_POSITIVE);
        app.waitForm(Config.ADDITIONAL_CONTROL_MORE_TAB_BUTTON);
        app.more("Contact", "contact");
        assertEquals("Ann Lee", app.text("contact-name"));

        app.type("contact-name", "Bo Chen");
        back();
        // The negative button drops the edit and also removes the earlier draft, so the reopened
        // name is empty.
        app.answer(DialogInterface.BUTTON_NEGATIVE);
        app.waitForm(Config.ADDITIONAL_CONTROL_MORE_TAB_BUTTON);
        app.more("Contact", "contact");
        assertEquals("", app.text("contact-name"));
    }

    // J35, J38: a framed form scrolls inside the contact form and keeps what is typed in it; the
    // quick note submits its default text without showing its form.
    @Test
    public void nestedFormAndInvisibleSubmit() throws Exception {
        // contact-extra is a nested FormView with its own InnerScrollView. Text typed in
        // contact-order is read from the nested form's value.
        FormView contact = app.more("Contact", "contact");
        FormView nested = (FormView) FormDriver.byControlId(contact, "contact-extra");
        assertTrue(FormDriver.find(nested, InnerScrollView.class) != null);
        app.type("contact-order", "A-100");
        assertEquals("A-100", nested.getValue().getValueByControlId("contact-order").getTextValue());

        // Quick note posts its default text without leaving the page; the current form is still
        // contact afterward.
        app.press("Quick note");
        app.until(() -> submissions().size() == 1);
        assertTrue(submissions().get(0), submissions().get(0).contains("Please call me back"));
        assertEquals("contact", app.form().getControlId());
    }

    // J39: Clear empties every field, Reset brings the defaults back, from the menu and from the
    // form's own Clear and Reset buttons.
    @Test
    public void clearAndResetFromMenuAndButtons() {
        // Menu 102 clears every field, including pickup-date, which has a default. Menu 104 resets
        // it, bringing pickup-date back to today formatted as a DATE.
        app.tab("ship");
        app.type("sender-name", "Ann Lee");
        app.menu(102);
        assertEquals("", app.text("sender-name"));
        assertEquals("", app.text("pickup-date"));
        app.menu(104);
        assertEquals(Utils.formatDateToLocalString(new Date(), DataType.DATE), app.text("pickup-date"));

        // The same Clear and Reset run from buttons on page 2, and the check is on weight, whose
        // default is "1", on page 1.
        page(1);
        app.type("weight", "7");
        page(2);
        app.press("Clear");
        page(1);
        assertEquals("", app.text("weight"));
        page(2);
        app.press("Reset");
        page(1);
        assertEquals("1", app.text("weight"));
    }

    // J23: the count of shipments from the backend, counted again when the source changes.
    @Test
    public void dataSourceCountFollowsItsSource() throws Exception {
        // Two rows are seeded into source 1 before the form opens, so the count first shows 2.
        FormDriver.seed(1, "{\"name\":\"Parcel A\"}");
        FormDriver.seed(1, "{\"name\":\"Parcel B\"}");
        app.tab("home");
        app.press("Tools");
        app.waitForm("home-tools");
        app.press("Data");
        app.waitForm("tools-data");
        app.until(() -> "2".equals(app.text("data-count")));
        Map<String, String> row = new HashMap<>();
        row.put("name", "Parcel C");
        // Adding a row to source 1 while the form is open makes the count follow to 3 without
        // reopening.
        DataSourceManager.getInstance().add(1, row);
        app.until(() -> "3".equals(app.text("data-count")));
    }

    // J37: a command button in a list's detail view runs its command on the shown row.
    @Test
    public void commandButtonRunsOnTheListRow() throws Exception {
        // One seeded row fills the Shipments list. Tapping it opens the detail form, and until
        // waits for the form to change.
        FormDriver.seed(1, "{\"name\":\"Parcel A\",\"status\":\"new\"}");
        FormView list = app.tabNamed("Shipments");
        SAdvancedListView shipments = FormDriver.find(list, SAdvancedListView.class);
        app.until(() -> shipments.getAdapter().getCount() == 1);
        shipments.getAdapter().getView(0, null, shipments).performClick();
        app.until(() -> app.form() != list);
        app.settle();
        // The command updates that row in source 1 to "delivered" and keeps its name, then shows
        // the success toast.
        app.press("Mark delivered");
        app.until(() -> FormDriver.rows(1).contains("delivered"));
        assertTrue(FormDriver.rows(1).contains("Parcel A"));
        app.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.activity.getString(R.string.formSubmissionSuccessMessage), ShadowToast.getTextOfLatestToast());
    }

    // J43: the ship form is pre-filled from the last shipment; without shipments the defaults stay.
    @Test
    public void shipFormIsPreFilledFromTheLastShipment() throws Exception {
        // Parcel B is seeded after Parcel A and counts as the last shipment, so its destination
        // and weight fill the form. The shipment field itself stays empty.
        FormDriver.seed(1, "{\"name\":\"Parcel A\",\"destination\":\"Japan\",\"weight\":\"4\"}");
        FormDriver.seed(1, "{\"name\":\"Parcel B\",\"destination\":\"Brazil\",\"weight\":\"2.5\"}");
        app.tab("ship");
        page(1);
        assertEquals("Brazil", app.text("destination"));
        assertEquals("2.5", app.text("weight"));
        assertEquals("", app.text("shipment"));
    }
}
