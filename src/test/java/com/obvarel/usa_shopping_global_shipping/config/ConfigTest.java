/*
 * Checks that parsing the shipped control config turns each control type into the expected class
 * and keeps a few control settings. The test parses the file with Config.parse. It separately
 * walks the same JSON with Gson to find every object carrying both controlType and controlId, and
 * looks each id up in the parsed config. From that it builds a sorted type-to-class map that must
 * equal CLASSES word for word. A handful of assertions then read values back from specific
 * controls.
 */
package com.obvarel.usa_shopping_global_shipping.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvarel.usa_shopping_global_shipping.config.controls.CallButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShareButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Walks the whole JSON tree depth first and records, by controlId, every object that has both
     * controlType and controlId. Recursion continues into a recorded object, so controls nested
     * inside other controls are found too. A later object with an id already seen replaces the
     * earlier one.
     */
    private static void collect(JsonElement element, Map<String, JsonObject> byId) {
        if (element.isJsonArray()) {
            for (JsonElement item : (JsonArray) element) {
                collect(item, byId);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("controlType") && object.has("controlId")) {
                byId.put(object.get("controlId").getAsString(), object);
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                collect(entry.getValue(), byId);
            }
        }
    }

    /** Each control type of the shipped config and the class Config.parse builds for it. */
    private static final String CLASSES = "AddToContactsButton=AddToContactsButton AddToFavoritesButton=AddToFavoritesButton AdvancedFormButton=UniversalFormControl AdvancedGalleryButton=AdvancedGalleryControl AdvancedListButton=AdvancedListControl AdvancedMapButton=AdvancedMapControl AudioInput=AudioInput AudioPlayer=AudioPlayer BarCodeInput=CodeInput BooleanInput=BooleanInput BrowserButton=BrowserButton CalculateButton=CalculateButton CalculatorButton=UniversalFormControl CallButton=CallButton Clear=ClearButton ClearButton=ResetButton CustomButton=CustomButton DSCalculatedField=DSCalculatedField DatetimeCalculatedField=CalculatedField DatetimeInput=DatetimeInput DrawingButton=DrawingButton DrawingInput=DrawingInput EmailButton=EmailButton EmailPhotoButton=EmailPhotoButton ForgotPasswordButton=ForgotPasswordButton FormButton=UniversalFormControl FormReportListButton=FormReportList GetDirectionsButton=GetDirectionsButton Image=Image Label=Label ListButton=ListButton LocationInput=LocationInput LoginButton=LoginButton LoginFormButton=LoginControl LogoutButton=LogoutButton MapButton=MapButton MultipleChoiceList=MultipleChoiceList NavigationButton=NavigationButton NearbyButton=NearbyButton NearbyNoCategoriesButton=NearbyNoCategoriesButton NumberCalculatedField=CalculatedField PDFViewer=PDFViewerControl PayPal=PayPalButton PhotoInput=PhotoInput PostFacebookButton=PostFacebookButton PostTwitterButton=PostTwitterButton QRCodeButton=QRCodeButton QRCodeInput=CodeInput QRScannerButton=QRScannerButton RSSReaderButton=RSSReaderButton RemoveAccountButton=RemoveAccountButton SearchButton=SearchButton SelectContactButton=SelectContactButton SendEmailButton=EmailButton SendTextButton=SendSMSButton ShareButton=ShareButton ShoppingCartButton=ShoppingCartButton SignupButton=SignupButton SignupFormButton=SignUpControl SubmitButton=SubmitButton SubscriptionButton=SubscriptionButton TableInput=TableInput TableSelectionInput=TableSelectionControl TextCalculatedField=CalculatedField TextInput=TextInput UniversalFormButton=UniversalFormControl Video=VideoButton VideoButton=VideoButton VideoInput=VideoInput VideoPlayer=VideoPlayer";

    // J17: the shipped config holds every control type; each comes out as its class with its values
    @Test
    public void shippedConfigParsesEveryControlIntoItsClass() throws Exception {
        // A bare activity, built and set up by Robolectric, serves as the first argument
        // Config.parse takes.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The path is relative to the working directory, so the test has to run from the module
        // root, where src/main/config lives.
        String json = new String(Files.readAllBytes(Paths.get("src/main/config/control.json")), StandardCharsets.UTF_8);
        Config config = Config.parse(activity, json, 1);

        // TreeMaps keep both maps in key order, so the string built from classes comes out the
        // same on every run.
        Map<String, JsonObject> byId = new TreeMap<String, JsonObject>();
        collect(JsonParser.parseString(json), byId);
        Map<String, String> classes = new TreeMap<String, String>();
        // The result is keyed by control type, so several controls of one type collapse into one
        // entry: the one whose id sorts last decides the class recorded for that type.
        for (Map.Entry<String, JsonObject> control : byId.entrySet()) {
            SnappiiButton parsed = config.getControlById(control.getKey());
            classes.put(control.getValue().get("controlType").getAsString(), parsed.getClass().getSimpleName());
        }
        // TreeMap.toString gives {A=X, B=Y}; dropping braces and commas leaves A=X B=Y, the
        // space-separated form CLASSES uses. Natural String order puts uppercase before lowercase,
        // which is why DSCalculatedField precedes DatetimeCalculatedField there.
        assertEquals(CLASSES, classes.toString().replaceAll("[{},]", "").trim());

        // Spot checks that parsing keeps control settings and not just the class: a literal phone
        // number, a phone field id, and a share button's options and screenshot flag.
        assertEquals("+12125550100", ((CallButton) config.getControlById("home-call")).getPhoneNumber());
        assertEquals("phone", ((CallButton) config.getControlById("store-call")).getPhoneFieldId());
        ShareButton share = config.getControlById("share-app");
        assertEquals(Arrays.asList("email", "sms"), share.getShareOptions());
        assertTrue(share.isAttachScreenshot());
    }
}
