/*
 * Static helpers for the app: hashing and hex encoding, device and package lookups, localized
 * strings, shipping and tax lookup, conversion between local date display patterns and one fixed
 * UTC wire pattern, and small view utilities. Many helpers read application-wide state through
 * SnappiiApplication (context, localization map, config, stored address, user info), so the
 * application must be initialised before they run. The static initializer reads the device id on
 * the first use of any member of the class. Date text goes from local patterns into the wire
 * pattern through formatLocalDateTimeToUTC, and comes back through parseUTCStringDate or
 * parceUTCDateTime. Time-only values carry a placeholder date prefix, which the parsing side
 * replaces with today's date.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.paypal.PaypalSettings;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.acra.ACRA;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class Utils {
	
	private static final String TAG = Utils.class.getName();
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
	 * caller owns both. An exception from read or write ends the copy quietly, and the caller gets
	 * no sign of it.
	 */
	public static void copyStream(InputStream input, OutputStream out) {
		try { 
			byte[] buffer = new byte[1024]; 
			int size = 0; 
			while ((size = input.read(buffer, 0, buffer.length)) != -1) { 
				out.write(buffer, 0, size); 
			} 
		} catch (Exception ex) { }
	} 
	
	/**
	 * Returns null for null or empty input; otherwise each byte becomes two lowercase hex digits,
	 * high nibble first.
	 */
	public  static final String convertToHex(byte[] data) { 
		String result = null;
		if(data != null && data.length != 0){
			StringBuffer buf = new StringBuffer(); 
			for (int i = 0; i < data.length; i++) { 
				// The byte is widened to int with its sign, so the mask is what keeps only four
				// bits: byte -1 gives (-1 >>> 4) & 0x0F = 15, which becomes 'f'.
				int halfbyte = (data[i] >>> 4) & 0x0F; 
				int two_halfs = 0; 
				// The do-while runs exactly twice: first for the high nibble, then, after the
				// reassignment below, for the low one. Example: 0xA3 gives 'a' (10 - 10 + 'a') and
				// then '3'.
				do { 
					if ((0 <= halfbyte) && (halfbyte <= 9)){ 
						buf.append((char) ('0' + halfbyte)); 
					}else{ 
						buf.append((char) ('a' + (halfbyte - 10))); 
					}
					halfbyte = data[i] & 0x0F; 
				} while(two_halfs++ < 1); 
			} 
			result = buf.toString(); 
		}
		return result; 
		} 
	
	/**
	 * A null, empty or whitespace-only input skips hashing and returns null. Any digest or
	 * encoding failure is logged and also yields null.
	 */
	public static String md5(String input) {
		String md5 = null;
		if (!StringUtils.isBlank(input)) {
			try {
				// Create MD5 Hash
				MessageDigest digest = MessageDigest
						.getInstance("MD5");
				// Hashing UTF-8 bytes, rather than the platform charset, gives the same digest for
				// the same text on every device.
				byte[] bytes = input.getBytes("UTF-8");
				digest.update(bytes, 0, bytes.length);
				md5 = convertToHex(digest.digest());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return md5;
	}
	
	public static String Guid(){
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns the package's display label, or the literal "(unknown)" when the package manager has
	 * no such package.
	 */
	public static String GetApplicationName(Context context, String packageName) 
	{
	    final PackageManager pm = context.getPackageManager();
	    ApplicationInfo ai;
	    try {
	        ai = pm.getApplicationInfo(packageName, 0);
	    } catch (final PackageManager.NameNotFoundException e) {
	        ai = null;
	    }
	    final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
	    return applicationName;
	}
	
	/**
	 * Returns the manifest versionName of this app. On any failure it logs and returns "1"
	 * instead.
	 */
	public static String getBuildVersion(Context context){
		String appVersion = "";

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (Exception exc) {
			Log.e(TAG, "On get build version", exc);
			appVersion = "1";
		}

		return appVersion;
	}
	
	/**
	 * Set once in the static block below and never changed. Every caller of getDeviceId sees the
	 * same value for the life of the process.
	 */
	private static final String deviceId;
	
	static {
		// Runs when the class is first used, so SnappiiApplication.getContext() must already
		// return a context by then.
		TelephonyManager tManager = (TelephonyManager)SnappiiApplication.getContext()
	            .getSystemService(Context.TELEPHONY_SERVICE);
		
		String uid = tManager.getDeviceId();
		
		// When the telephony id is null or empty, it falls back to the secure ANDROID_ID setting.
		if (StringUtils.isEmpty(uid)) {
			uid = Settings.Secure.getString(SnappiiApplication.getContext().getContentResolver(), 
					Settings.Secure.ANDROID_ID);
		}
		
		deviceId = uid;
	}
	
	public static String getDeviceId(){
		return deviceId;
	}
	
	
	 /**
	  * Input must be non-null, since replaceAll is called on it directly.
	  */
	 public static String removeTags(String htmlString){
	      // The non-greedy match removes each tag on its own; &quot; is the only entity decoded.
	      String noHTMLString = htmlString.replaceAll("\\<.*?\\>", "");
	      return noHTMLString.replace("&quot;", "\"");
	 }
	 
	 /**
	  * The same as the two-argument lookup with "--" as the default, so a missing key shows up on
	  * screen as "--".
	  */
	 public static String getLocalString(String id) {
		 return getLocalString(id, "--");
	 }

	/**
	 * Looks up id in the application's localization map. A null map or a missing key logs a
	 * warning and returns defaultValue.
	 */
	public static String getLocalString(String id, String defaultValue) {
		 String localString = null;
		 
		 Map<String, String> localizationStrings = SnappiiApplication.getInstance().getLocalizationStrings();
		 
		 if (localizationStrings != null) {
			 localString = localizationStrings.get(id);
		 }
		 
		 if (localString == null) {
			 Log.w(TAG, "Local string not found: " + id);
			 localString = defaultValue;
		 }
		 
		 return localString;
	 }
	
	 /**
	  * Builds a map from every R.string field name to its resolved, unescaped text. The keys are
	  * resource names, so getLocalString can use the same ids.
	  */
	 public static HashMap<String, String> getLocalizationMap(Context context){
		 	
		 	HashMap<String, String> localizationMap = new HashMap<String, String>();
		 	
		 	// Use reflection
		 	Field[] drawableFields = R.string.class.getFields();
		 	
		 	// Each field is read as a static int resource id. A field that fails to read or
		 	// resolve is logged and left out, and the loop goes on with the rest.
		 	for(Field f:drawableFields){
		 		try {
					localizationMap.put(f.getName(), Utils.escapeUnicodeString(
							context.getString(f.getInt(null))));
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
		 	}
		 	return localizationMap;
	 }
	 
	 public static String escapeUnicodeString(String str){
		return StringEscapeUtils.unescapeJava(str.replace("\\U", "\\u"));
	 }
	 
	 /**
	  * Delegates to the configured PayPal settings; paidTotal is passed on as text.
	  */
	 public static double getShipingTax(String countryCode, String paidTotal){
		 		return SnappiiApplication.getConfig().getPaypalSettings()
		 				.getShippingByCountryCode(countryCode,paidTotal);
	 }
	 
	 public static double getTax(String countryCode, String stateCode, String paidTotal) {
		 return SnappiiApplication.getConfig().getPaypalSettings()
		 				.getTaxByCountryCode(countryCode, stateCode,paidTotal);
	 }
	 
	 /**
	  * Reads the address held by PreferencesDelegate, not the one that
	  * SnappiiApplication.getAddress returns to getShippingTaxArray.
	  */
	 public static Address getCurrentAddress(){
		 return PreferencesDelegate.getInstance().getCurrentAddress();
	 }
	 
	 /**
	  * Uses the application's stored address. The admin area is always turned into a state code
	  * before the tax lookup. Returns {shipping, tax}, or null when there is no address or any
	  * step throws.
	  */
	 public static double[] getShippingTaxArray(String paidTotal){
		    try {	 
				Address addr = SnappiiApplication.getInstance().getAddress();
				if (addr != null) {
					String countryCode = addr.getCountryCode();
					// An admin area that is not in the table gives a null code, and that null is
					// passed to the tax lookup. A null admin area throws inside
					// getCodeByStateName, and the catch below turns that into a null result.
					String stateCode = getCodeByStateName(addr.getAdminArea());
					PaypalSettings paypalSettings = SnappiiApplication.getConfig()
							.getPaypalSettings();
					
					double shipping = paypalSettings.getShippingByCountryCode(
							countryCode, paidTotal);
					 
					double tax =  paypalSettings.getTaxByCountryCode(
							 countryCode, stateCode,paidTotal);
					
					return new double[]{shipping, tax};
				}
		    } catch (Exception exc) {
		    	Log.e(TAG, "On coordinates to address convert", exc);
		    }
	    return null;
	 }
	 
	 /**
	  * Like the one-argument version, but takes an explicit address and tries the raw admin-area
	  * text as the state code first.
	  */
	 public static double[] getShippingTaxArray(String paidTotal, Address addr){
		    try {	 
				if (addr != null) {
					String countryCode = addr.getCountryCode();
					String stateCode = addr.getAdminArea();
					PaypalSettings paypalSettings = SnappiiApplication.getConfig()
							.getPaypalSettings();
					
					double shipping = paypalSettings.getShippingByCountryCode(
							countryCode, paidTotal);
					 
					double tax =  paypalSettings.getTaxByCountryCode(
							 countryCode, stateCode,paidTotal);
					
					// try to convert state to code
					if (tax == 0) {
						stateCode = getCodeByStateName(stateCode);
						if (stateCode != null) {
							tax = paypalSettings.getTaxByCountryCode(
									 countryCode, stateCode,paidTotal);
						}
					}
					
					return new double[]{shipping, tax};
				}
		    } catch (Exception exc) {
		    	Log.e(TAG, "On coordinates to address convert", exc);
		    }
	    return null;
	 }
	 
	 /**
	  * Maps the exact, case-sensitive English name of a US state, DC or a territory to its
	  * two-letter code. Any other name gives null, and a null name throws.
	  */
	 public static String getCodeByStateName(String stateName){
		 return stateName.equals("Alabama")?"AL":
			 stateName.equals("Alaska")?"AK":
			 stateName.equals("Arizona")?"AZ":
			 stateName.equals("Arkansas")?"AR":
			 stateName.equals("California")?"CA":
			 stateName.equals("Colorado")?"CO":
			 stateName.equals("Connecticut")?"CT":
			 stateName.equals("Delaware")?"DE":
			 stateName.equals("Florida")?"FL":
			 stateName.equals("Georgia")?"GA":
			 stateName.equals("Hawaii")?"HI":
			 stateName.equals("Idaho")?"ID":
			 stateName.equals("Illinois")?"IL":
			 stateName.equals("Indiana")?"IN":
			 stateName.equals("Iowa")?"IA":
			 stateName.equals("Kansas")?"KS":
			 stateName.equals("Kentucky")?"KY":
			 stateName.equals("Louisiana")?"LA":
			 stateName.equals("Maine")?"ME":
			 stateName.equals("Maryland")?"MD":
			 stateName.equals("Massachusetts")?"MA":
			 stateName.equals("Michigan")?"MI":
			 stateName.equals("Minnesota")?"MN":
			 stateName.equals("Mississippi")?"MS":
			 stateName.equals("Missouri")?"MO":
			 stateName.equals("Montana")?"MT":
			 stateName.equals("Nebraska")?"NE":
			 stateName.equals("Nevada")?"NV":
			 stateName.equals("New Hampshire")?"NH":
			 stateName.equals("New Jersey")?"NJ":
			 stateName.equals("New Mexico")?"NM":
			 stateName.equals("New York")?"NY":
			 stateName.equals("North Carolina")?"NC":
			 stateName.equals("North Dakota")?"ND":
			 stateName.equals("Ohio")?"OH":
			 stateName.equals("Oklahoma")?"OK":
			 stateName.equals("Oregon")?"OR":
			 stateName.equals("Pennsylvania")?"PA":
			 stateName.equals("Rhode Island")?"RI":
			 stateName.equals("South Carolina")?"SC":
			 stateName.equals("South Dakota")?"SD":
			 stateName.equals("Tennessee")?"TN":
			 stateName.equals("Texas")?"TX":
			 stateName.equals("Utah")?"UT":
			 stateName.equals("Vermont")?"VT":
			 stateName.equals("Virginia")?"VA":
			 stateName.equals("Washington")?"WA":
			 stateName.equals("West Virginia")?"WV":
			 stateName.equals("Wisconsin")?"WI":
			 stateName.equals("Wyoming")?"WY":
			 stateName.equals("American Samoa")?"AS":
			 stateName.equals("District of Columbia")?"DC":
			 stateName.equals("Federated States of Micronesia")?"FM":
			 stateName.equals("Guam")?"GU":
			 stateName.equals("Marshall Islands")?"MH":
			 stateName.equals("Northern Mariana Islands")?"MP":
			 stateName.equals("Palau")?"PW":
			 stateName.equals("Puerto Rico")?"PR":
			 stateName.equals("Virgin Islands")?"VI":null;
	 }
	 
	/**
	 * Shows a cancelable dialog whose single button, labelled from the "okButton" localization
	 * key, just closes it. The context must be able to host a dialog.
	 */
	public static void showAlertMessage(String message, Context context){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message)
					.setCancelable(true)
					.setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
	 }
	
	/**
	 * Counts as connected only when an active network exists and reports itself both connected and
	 * available. A missing active network gives false.
	 */
	public static boolean isConnected() {
		ConnectivityManager conMgr = (ConnectivityManager)SnappiiApplication.getContext()
	            .getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo i = conMgr.getActiveNetworkInfo();
	    if (i == null)
	      return false;
	    if (!i.isConnected())
	      return false;
	    if (!i.isAvailable())
	      return false;
	    
	    return true;
	}
	
	/**
	 * Reads the device's date pattern by casting the platform DateFormat to SimpleDateFormat. Any
	 * failure, the cast included, leaves the fallback pattern.
	 */
	public static String getDateFormat(){
		String dateFormat = "MM/dd/yyyy";
		try{
			SimpleDateFormat df =  (SimpleDateFormat)DateFormat.getDateFormat(SnappiiApplication.getContext());
			dateFormat = df.toPattern();
		}catch(Exception ex){}
		return dateFormat;
	}

	public static String getTimeFormat(){
		String timeFormat = "hh:mm a";
		try{
			SimpleDateFormat df =  (SimpleDateFormat)DateFormat.getTimeFormat(SnappiiApplication.getContext());
			timeFormat = df.toPattern();
		}catch(Exception ex){}
		return timeFormat;
	}
	
	/**
	 * Joins the device date and time patterns with a single space. The fallback instead puts ", "
	 * between the two parts.
	 */
	public static String getDateTimeFormat(){
		String dateTimeFormat = "MM/dd/yyyy, hh:mm a";
		try{
			SimpleDateFormat df =  (SimpleDateFormat)DateFormat.getDateFormat(SnappiiApplication.getContext());
			SimpleDateFormat df1 =  (SimpleDateFormat)DateFormat.getTimeFormat(SnappiiApplication.getContext());
			dateTimeFormat =  df.toPattern() + " " +  df1.toPattern();
		}catch(Exception ex){}
		return dateTimeFormat;
	}
	
	public static String formatDateToLocalString(Date date, DataType dataFieldType){
		return formatDateToLocalString(date, getDataFieldType(dataFieldType));
	}
	
	/**
	 * Only "datetime" and "date" are matched. Every other value, such as "time" or an unknown
	 * string, formats with the time pattern. The pattern given to the constructor is always
	 * replaced by applyPattern.
	 */
	public static String formatDateToLocalString(Date date, String dataFieldType){
		String stringDate = "";
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy, hh:mm a");
		sdf.setTimeZone(TimeZone.getDefault());
		
		if(dataFieldType.equals("datetime")){
			sdf.applyPattern(Utils.getDateTimeFormat());
			stringDate = sdf.format(date);
		}else if(dataFieldType.equals("date")){
			sdf.applyPattern(getDateFormat());
			stringDate = sdf.format(date);
		}else{
			sdf.applyPattern(getTimeFormat());
			stringDate = sdf.format(date);
		}
		
		return stringDate;
	}
	
	/**
	 * Trims the input first; blank text returns null. The constructor pattern is replaced by
	 * format before parsing. A parse failure is logged and returns null.
	 */
	public static Date localStringToDateWithFormat(String localDateString, String format){
		Date date = null;
		String stringDate = localDateString.trim();
		if(StringUtils.isNotEmpty(stringDate)){
			SimpleDateFormat sdf = new SimpleDateFormat(getDateTimeFormat());
			sdf.setTimeZone(TimeZone.getDefault());
			sdf.applyPattern(format);
			try {
				date = sdf.parse(stringDate);
			} catch (ParseException e) {
				Log.e(TAG, "localStringToDateWithFormat", e);
			}
		}
		return date;
	}
	
	/**
	 * Picks the device pattern matching dataFieldType, in the same way formatDateToLocalString
	 * does, so the text that method writes parses back. Blank input logs and returns null, and so
	 * does a parse failure.
	 */
	public static Date localStringToDate(String localDateString, String dataFieldType){
		Date date = null;
		if(StringUtils.isNotBlank(localDateString)){
			SimpleDateFormat sdf = new SimpleDateFormat(Utils.getDateTimeFormat());
			sdf.setTimeZone(TimeZone.getDefault());
			try {
				if(dataFieldType.equals("datetime"))
					sdf.applyPattern(Utils.getDateTimeFormat());
				else if(dataFieldType.equals("date"))
					sdf.applyPattern(Utils.getDateFormat());
				else
					sdf.applyPattern(Utils.getTimeFormat());
				date = sdf.parse(localDateString);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
		}else{
			Log.w(TAG, "Empty string date to parsing");
		}
		
		return date;
	}
	
	/**
	 * Parses txtValue with the device pattern for the field type, then delegates to the Date
	 * overload. If parsing fails it logs and returns an empty string.
	 */
	public static String formatLocalDateTimeToUTC(String fieldType, String txtValue){
		String out = "";
		try {
			SimpleDateFormat sdf = null;
			if(fieldType.equals("date")){
				sdf = new SimpleDateFormat(Utils.getDateFormat());
			}else if(fieldType.equals("datetime")){
				sdf = new SimpleDateFormat(Utils.getDateTimeFormat());
			}else{
				sdf = new SimpleDateFormat(getTimeFormat());
			}
			Date parse = sdf.parse(txtValue);
			out = formatLocalDateTimeToUTC(fieldType, parse);
		  } catch (ParseException exc) {
			   Log.e(TAG, "Failed datetime parsing: " + txtValue, exc);
		  }
		return out;
	}
	public static String formatLocalDateTimeToUTC(DataType fieldType, Date date){
		String type = getDataFieldType(fieldType);
		return formatLocalDateTimeToUTC(type, date);
	}

	public static String formatLocalDateTimeToUTC(DataType fieldType, String dt){
		String type = getDataFieldType(fieldType);;
			return formatLocalDateTimeToUTC(type, dt);
	}
	/**
	 * DATE maps to "date" and TIME to "time"; every other constant maps to "datetime". A null
	 * argument throws in the switch.
	 */
	public static String getDataFieldType(DataType fieldType){
		switch(fieldType){
			case DATE:
				return "date";
			case TIME:
				return "time";
			default:
				return "datetime";
		}
	}
	
	/**
	 * Writes the wire pattern: a literal ".0000000" fraction followed by the numeric zone offset.
	 * "datetime" and unknown types keep the calendar's date, time and default zone.
	 */
	public static String formatLocalDateTimeToUTC(String fieldType, Date parse){
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(parse);
		
		SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z");

		if("time".equals(fieldType)){
			// A parsed time-only value has the epoch date, so copying today's date makes the
			// offset written by Z the one in force today. The new pattern then prints the
			// placeholder date prefix instead of that date.
			Calendar now = Calendar.getInstance();
			// set default date
			cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
			outFormat = new SimpleDateFormat("0001-01-01'T'HH:mm:ss.0000000Z");
		}else if("date".equals(fieldType)){
			// set default time
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
	        cal.set(Calendar.SECOND, 0);
	        
			// Hour, minute and second are zeroed, and then both the calendar and the formatter
			// switch to the first zone whose raw offset is zero, so the written offset is +0000.
			cal.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
	        outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
		}
		
		return outFormat.format(cal.getTime());
	}
	
	/**
	 * Reverses formatLocalDateTimeToUTC. The placeholder date prefix is replaced with today's
	 * yyyy-MM-dd, so time-only values come back on today's date. For every type except "date", the
	 * formatter zone is the first zero-offset zone.
	 */
	public static Date parseUTCStringDate(String utcDateString, String dateType) throws ParseException {
		SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z");
		if(!"date".equals(dateType))
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
		
		SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = shortDateFormat.format(Calendar.getInstance().getTime());
		String dTxtValue = utcDateString.replace("0001-01-01", dateString);
		
		Date date = null;
		try{
			date = simpleDateFormat.parse(dTxtValue);
		}catch(ParseException e){
			// Second attempt for text with a literal ".000" fraction and no offset. If that also
			// fails, it throws a new ParseException that carries the original string and error
			// offset 0.
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000");
			if(!"date".equals(dateType))
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
			try{
				date = simpleDateFormat.parse(dTxtValue);
			}catch(ParseException ex){
				Log.e(TAG, ex.getMessage());
				throw new ParseException(utcDateString, 0);
			}
		}
		return date;
	}
	
	/**
	 * Parses into a calendar in UTC. Non-time types use the wire pattern. For "time", text split
	 * into exactly two parts on "T" is cut to its part after the "T" and read as HH:mm:ss.SSS. A
	 * parse failure is logged and returns null.
	 */
	public static Calendar parceUTCDateTime(String fieldType, String txtValue) {
		try {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat sdf = new SimpleDateFormat();

			if (!fieldType.equals("time")) {
				sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.0000000Z");
			} else {
				sdf.applyPattern("HH:mm:ss.SSS");
				String[] tmp = txtValue.split("T");
				if (tmp.length == 2) {
					txtValue = tmp[1];
				}
			}
			calendar.setTime(sdf.parse(txtValue));
			return calendar;
		} catch (ParseException exc) {
			Log.e(TAG, "Failed datetime parsing: " + txtValue, exc);
		}

		return null;
	}
	
	/**
	 * Finds the child view and sets its text through reflection, so any view type with
	 * setText(CharSequence) works. A view without that method, or a missing view, is logged and
	 * left as it is. Returns the view found, which may be null.
	 */
	public static View localizeView(View baseView,
			int viewId, String localizeKey) {

		View view = baseView.findViewById(viewId);
	    try { 
	        Class c = view.getClass();	        
	        Method m = c.getMethod("setText", new Class[] {CharSequence.class});
	        String localizedStr = Utils.getLocalString(localizeKey);
	        m.invoke(view, (CharSequence) localizedStr);	        
	        
	    } catch (Exception e) {
	    	Log.e("ERROR_LOCALIZE", e.getMessage(), e);
	    }
	    return view;
	}
	
	public static String replaceDeviceTags(String rawString){
		return replaceDeviceTags(rawString, false);
	}
	
	/**
	 * Replaces every "TIMESTAMP" with the current date and time in the default locale's format.
	 * The three device placeholders are replaced only when "<device" appears somewhere in the
	 * text.
	 */
	public static String replaceDeviceTags(String rawString, boolean placeIntoQuotes){
		String result = rawString.replace("TIMESTAMP", 
				SimpleDateFormat.getDateTimeInstance().format(new Date()));
		if(result.indexOf("<device") != -1){		
			String language = Locale.getDefault().getLanguage();
			String version = Build.VERSION.RELEASE;
			// The manufacturer is put in front unless the model name already contains it: maker
			// "M" and model "X1" give "M X1", but model "M X1" stays "M X1".
			String model = Build.MODEL.indexOf(Build.MANUFACTURER) == -1 ?
					String.format("%s %s", Build.MANUFACTURER, Build.MODEL) : Build.MODEL; 
			
			// With placeIntoQuotes set, each value is wrapped in double quotes, for templates that
			// need quoted string values.
			if (placeIntoQuotes) {
				version = "\"" + version + "\"";
				model = "\"" + model + "\"";
				language = "\"" + language + "\"";
			}
					
			result = result
					.replace("<device.version>", version)
					.replace("<device.model>", model)
					.replace("<device.language>", language);						
		}
		return result;
	}
	
	/**
	 * The three placeholder tokens that replaceDeviceTags substitutes.
	 */
	public static final String[] DEVICE_VALUES = new String[]{
		"<device.language>",
		"<device.model>",
		"<device.version>",		
	};
	
	/**
	 * Builds an object-literal string with unquoted keys, and puts each value into double quotes
	 * through %s. When no user is stored, an empty UserLoginInfo supplies the values.
	 */
	public static String getUserInfoInJSON(){
		UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
		if(userInfo == null) userInfo = new UserLoginInfo();	

		StringBuilder builder = new StringBuilder();
		builder.append("{");
				
		builder.append(String.format("userId:\"%s\",", userInfo.getId()));
		builder.append(String.format("userName:\"%s\",", userInfo.getName()));
		builder.append(String.format("emailAddress:\"%s\",", userInfo.getEmail()));
		// Decimal commas become dots before the two values are joined with a comma: latitude
		// "12,5" and longitude "-3,25" give location:"12.5,-3.25".
		builder.append(String.format("location:\"%s\",", String.format("%s,%s", userInfo.getLatitude().replace(",", "."), userInfo.getLongitude().replace(",", "."))));
		builder.append(String.format("userType:\"%s\",", userInfo.getUserType()));
		builder.append(String.format("memberId:\"%s\"", userInfo.getMemberId()));
		
		builder.append("}");
		return builder.toString();
	}
	
	/**
	 * Returns false only when the package manager reports NameNotFoundException for the package.
	 */
	public static boolean isPackageExists(String targetPackage){
	    PackageManager pm = SnappiiApplication.getContext().getPackageManager();
	    boolean found = true;
	    try {
	        pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	        found = false;
	    }
	    return found;
	}
	
	/**
	 * Computes the physical diagonal from pixels divided by the true x and y dpi, and records
	 * every intermediate value as ACRA custom data for crash reports.
	 */
	public static int getDeviceType(){
		int widthPixels, heightPixels;
		float widthDpi, heightDpi;
		float widthInches, heightInches;
		double  diagonalInches;
		DisplayMetrics metrics = SnappiiApplication.getContext().getResources().getDisplayMetrics();
		int type;
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;
		widthDpi = metrics.xdpi;
		heightDpi = metrics.ydpi;
		// Example: 1080 x 1920 pixels at 480 dpi gives 2.25 x 4 inches, a diagonal of
		// sqrt(21.0625) ≈ 4.59, and so type 3. A diagonal of 6.5 inches or more gives 4.
		widthInches = widthPixels / widthDpi;
		heightInches = heightPixels / heightDpi; 
		diagonalInches = Math.sqrt((widthInches * widthInches)+(heightInches * heightInches));
		ACRA.getErrorReporter().putCustomData("widthPixels", Integer.toString(widthPixels));
		ACRA.getErrorReporter().putCustomData("heightPixels", Integer.toString(heightPixels));
		ACRA.getErrorReporter().putCustomData("widthDpi", Float.toString(widthDpi));
		ACRA.getErrorReporter().putCustomData("heightDpi", Float.toString(heightDpi));
		ACRA.getErrorReporter().putCustomData("widthInches", Float.toString(widthInches));
		ACRA.getErrorReporter().putCustomData("heightInches", Float.toString(heightInches));
		ACRA.getErrorReporter().putCustomData("diagonalInches", Double.toString(diagonalInches));
		if ( diagonalInches>=6.5 ){
			type = 4;
        } else {
        	type = 3;
        }
		return type;
	}
	
	public static int getPixelsFromDp(Context context, float dp){
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at
		// density 1.5 gives 15.5, which becomes 15.
		return (int)(dp *scale + 0.5f);
	}
	
	
	/**
	 * Only null is replaced by "N/A"; an empty string is returned as it is.
	 */
	public static String checkStringForNull(String string){
		return StringUtils.defaultString(string, "N/A");
	}

	/** Hides the soft keyboard and clears focus from the view */
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		view.clearFocus();
	}
	
	public static Uri resIdToUri(Context context, int resId) {
	    return Uri.parse("drawable://" + resId);
	}

	/**
	 * A counter whose next() returns the current value and then increments it: seed 5 gives 5, 6,
	 * 7. Past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
	 */
	public static class Sequence {
		private int current;

		public Sequence(int seed) {
			this.current = seed;
		}

		public int next() {
			return current++;
		}
	}
	
	/**
	 * True when Gson parses s without a JsonSyntaxException. Other exception types thrown by the
	 * parser are not caught here and reach the caller.
	 */
	public static boolean maybeJson(String s) {
		boolean valid = false;
		try {
			(new JsonParser()).parse(s);
			valid = true;
		} catch (JsonSyntaxException e){
			// not valid json
		}
		
		return valid;
	}
	
}
