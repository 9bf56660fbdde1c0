/*
 * Holds a QR code coupon parsed from a JSON response and turns coupon date strings into Date
 * values. getCouponFromString reads the "qrCode" object of the root JSON object and copies its
 * fields into a new instance through QRCodeUtils.getFieldByName. getDateFromCouponString accepts
 * either a date-and-time stamp ending in 'Z' or a bare date. Neither static method throws on
 * failure: both log it, and the parser returns null while the date reader returns the current
 * time.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvarel.usa_shopping_global_shipping.utils.QRCodeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QRCodeCoupon {
	
	private static final String TAG = QRCodeCoupon.class.getName();
	
	private int scanCount;
	/**
	 * String fields start empty, so a field that was never set reads as "" rather than null.
	 */
	private String showQRCodeImage = "";
	private String content = "";
	private int scansToUnlock;
	private String redeemed = "";
	private String tag = "";
	private String decodedContent = "";
	private String url = "";
	private String couponUrl = "";
	
	@Override
	public String toString() {
		// Lists only the content and URL fields; counts, flags and the tag are left out.
		return "content: " + content + " decodedContent: " + decodedContent + ", url: " + url + ", contentUrl: " + couponUrl;
	}
	
	public void setScanCount(int scanCount) {
		this.scanCount = scanCount;
	}
	public int getScanCount() {
		return scanCount;
	}

	public void setShowQRCodeImage(String showQRCodeImage) {
		this.showQRCodeImage = showQRCodeImage;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	public String getContent() {
		return content;
	}

	public void setDecodedContent(String decodedContent) {
		this.decodedContent = decodedContent;
	}
	public String getDecodedContent() {
		return decodedContent;
	}

	public void setScansToUnlock(int scansToUnlock) {
		this.scansToUnlock = scansToUnlock;
	}
	public int getScansToUnlock() {
		return scansToUnlock;
	}

	public void setRedeemed(String redeemed) {
		this.redeemed = redeemed;
	}
	public String getRedeemed() {
		return redeemed;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getTag() {
		return tag;
	}
	
	public static QRCodeCoupon getCouponFromString(String couponString) {
		QRCodeCoupon coupon;
		try {
			JsonElement rootElement = new JsonParser().parse(couponString);
			// If the root is not an object or it has no "qrCode" member, this line throws, and the
			// outer catch returns null.
			JsonObject qrCodeObj = rootElement.getAsJsonObject().get("qrCode").getAsJsonObject();
			coupon = new QRCodeCoupon();
			coupon.setContent(QRCodeUtils.getFieldByName(qrCodeObj, "content"));
			coupon.setDecodedContent(QRCodeUtils.getFieldByName(qrCodeObj, "decodedContent"));
			coupon.setRedeemed(QRCodeUtils.getFieldByName(qrCodeObj, "redeemed"));
			// A count that is not a number leaves the field at its default of 0 without failing
			// the whole coupon.
			try {
				coupon.setScanCount(Integer.parseInt(QRCodeUtils.getFieldByName(qrCodeObj, "scanCount")));
			} catch (NumberFormatException e) {
			}
			try {
				coupon.setScansToUnlock(Integer.parseInt(QRCodeUtils.getFieldByName(qrCodeObj, "scansToUnlock")));
			} catch (NumberFormatException e) {
			}
			coupon.setShowQRCodeImage(QRCodeUtils.getFieldByName(qrCodeObj, "showQRCodeImage"));
			coupon.setTag(QRCodeUtils.getFieldByName(qrCodeObj, "tag"));
		} catch (Exception e) {
			// The whole input string is logged, and the method then returns null, so callers must
			// check for it.
			Log.e(TAG, "On parse coupon response. String: " + couponString, e);
			coupon = null;
		}
		return coupon;
	}
	
	public static Date getDateFromCouponString(String dateString) {
		Date date;
		try {
			// The first pattern matches eight date digits, a literal T, six time digits and a
			// literal Z; the second matches the eight date digits alone.
			String oneDayFormat = "yyyyMMdd'T'HHmmss'Z'";
			String allDaysFormat = "yyyyMMdd";
			// The Z is quoted, so it is matched as text and the time is read in the default time
			// zone, not as UTC.
			SimpleDateFormat formatter = new SimpleDateFormat(oneDayFormat);
			// Without a trailing 'Z' the string holds only a date
			int dateLength = dateString.indexOf('Z');
			// A string with no 'Z', such as eight date digits alone, switches to the date-only
			// pattern, which gives midnight of that day.
			if(dateLength < 0){
				formatter = new SimpleDateFormat(allDaysFormat);
			}
			date = formatter.parse(dateString);
		} catch (Exception e) {
			Log.e(TAG, "On date parsing. Date: " + dateString, e);
			// Any parse failure, including a null string, returns the current time instead of
			// null.
			date = Calendar.getInstance().getTime();
		}
		return date;
	}
}
