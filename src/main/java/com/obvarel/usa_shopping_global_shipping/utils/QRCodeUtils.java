/*
 * Classifies scanned QR code text by its prefix, parses it with ZXing result parsers into flat
 * string maps, and renders those maps as HTML for display. getType picks the kind, parseContent
 * sends the text to the matching parse method, toString turns the map into HTML using the labels
 * in fieldNames, and toStringShort keeps its first line. Each map holds field codes such as "TEL"
 * or "DTSTART" plus a "type" entry with the enum name. Separately, the coupon helpers decrypt the
 * "request=" value of processor URLs, look for "scanCoupon", and can re-encrypt it with user and
 * device parameters added. The only shared state is fieldNames, filled once in the static block.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookDoCoMoResultParser;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressResultParser;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.GeoResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.SMSTOMMSTOResultParser;
import com.google.zxing.client.result.TelResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.URIResultParser;
import com.google.zxing.client.result.VCardResultParser;
import com.google.zxing.client.result.VEventResultParser;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.view.QRCodeCoupon;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QRCodeUtils {
    public static final String TAG = QRCodeUtils.class.getSimpleName();

    /**
     * Each parse method stores one of these names under "type", and toString reads it back with
     * valueOf.
     */
    public enum QRCodeType {
        TEXT, PHONE, GEO, EVENT, CONTACT, YOUTUBE, URL, SMS, EMAIL
    }


    /**
     * Display labels keyed by field code, read through getFieldNameByCode; codes without an entry,
     * such as "TITLE" or "TEXT", give null.
     */
    public static Map<String, String> fieldNames = new HashMap<>();

    static {
        fieldNames.put("N", "Name");
        fieldNames.put("ADR", "Address");
        fieldNames.put("NOTE", "Note");
        fieldNames.put("TEL", "Phone Number");
        fieldNames.put("EMAIL", "Email Address");
        fieldNames.put("URL", "Website");
        fieldNames.put("ORG", "Company");
        fieldNames.put("SUMMARY", "Summary");
        fieldNames.put("LOCATION", "Location");
        fieldNames.put("DESCRIPTION", "Description");
        fieldNames.put("DTSTART", "Start");
        fieldNames.put("DTEND", "End");
        // This second put replaces "Note", so NOTE is shown as "Memo".
        fieldNames.put("NOTE", "Memo");
        fieldNames.put("ltd", "Latitude");
        fieldNames.put("lng", "Longitude");
    }


    /**
     * Gives an empty string instead of null when the member is absent.
     */
    public static String getFieldByName(JsonObject obj, String name) {
        return obj.get(name) != null ? obj.get(name).getAsString() : "";
    }

    public static Map<String, String> parseContentVEvent(String content) {
        Map<String, String> mp = new HashMap<String, String>();
        VEventResultParser parser = new VEventResultParser();
        // The raw text is wrapped in a ZXing Result with no bytes, points or barcode format,
        // because these parsers only read the text.
        Result result = new Result(content, null, null, null);

        CalendarParsedResult r = parser.parse(result);
        SimpleDateFormat f;
        // An all-day end gives a date-only pattern; otherwise the pattern adds the time with a
        // literal "T" and a trailing literal "Z".
        if (r.isEndAllDay()) {
            f = new SimpleDateFormat("yyyyMMdd");
        } else f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        mp.put("type", QRCodeType.EVENT.name());
        mp.put("DTSTART", f.format(r.getStart()));
        mp.put("DTEND", f.format(r.getEnd()));
        mp.put("SUMMARY", r.getSummary());
        mp.put("DESCRIPTION", r.getDescription());
        mp.put("LOCATION", r.getLocation());
        // Stored as "true" or "false"; toString drops this key before listing the remaining
        // fields.
        mp.put("allDays", Boolean.toString(r.isEndAllDay()));
        return mp;
    }

    public static Map<String, String> parseContentVCard(String content) {
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("type", QRCodeType.CONTACT.name());
        VCardResultParser parser = new VCardResultParser();
        Result result = new Result(content, null, null, null);
        AddressBookParsedResult r = parser.parse(result);
        // Names are joined with a bare comma and the other lists with ", "; StringUtils.join turns
        // a null array into a null value.
        mp.put("N", StringUtils.join(r.getNames(), ","));
        mp.put("ORG", r.getOrg());
        mp.put("TITLE", r.getTitle());
        mp.put("TEL", StringUtils.join(r.getPhoneNumbers(), ", "));
        mp.put("ADR", StringUtils.join(r.getAddresses(), ", "));
        mp.put("EMAIL", StringUtils.join(r.getEmails(), ", "));
        mp.put("NOTE", r.getNote());
        return mp;
    }

    /**
     * Fills the same keys as parseContentVCard except NOTE.
     */
    public static Map<String, String> parseContentMeCard(String content) {
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("type", QRCodeType.CONTACT.name());
        AddressBookDoCoMoResultParser parser = new AddressBookDoCoMoResultParser();
        Result result = new Result(content, null, null, null);
        AddressBookParsedResult r = parser.parse(result);
        mp.put("N", StringUtils.join(r.getNames(), ","));
        mp.put("ORG", r.getOrg());
        mp.put("TITLE", r.getTitle());
        mp.put("TEL", StringUtils.join(r.getPhoneNumbers(), ", "));
        mp.put("ADR", StringUtils.join(r.getAddresses(), ", "));
        mp.put("EMAIL", StringUtils.join(r.getEmails(), ", "));
        return mp;
    }

    /**
     * getType returns CONTACT only when isVCard or isMeCard holds, so one contact branch always
     * runs. Each QRCodeType has a case and each parse method puts "type", so toString can rely on
     * that entry.
     */
    public static Map<String, String> parseContent(String content) {
        QRCodeType c = getType(content);
        Map<String, String> mp = new HashMap<String, String>();
        switch (c) {
            case EVENT:
                mp = parseContentVEvent(content);
                break;
            case TEXT:
                mp = parseContentText(content);
                break;
            case CONTACT:
                if (isVCard(content)) {
                    mp = parseContentVCard(content);
                } else if (isMeCard(content)) {
                    mp = parseContentMeCard(content);
                }
                break;
            case URL:
                mp = parseContentUrl(content);
                break;
            case SMS:
                mp = parseContentSms(content);
                break;
            case GEO:
                mp = parseContentGeo(content);
                break;
            case EMAIL:
                mp = parseContentEmail(content);
                break;
            case PHONE:
                mp = parseContentTel(content);
                break;
            case YOUTUBE:
                mp = parseContentYoutube(content);
                break;
        }
        return mp;
    }

    private static Map<String, String> parseContentSms(String content) {
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("type", QRCodeType.SMS.name());
        // Fills "TEL" with the recipient numbers joined by ", " and "TEXT" with the message body.
        SMSTOMMSTOResultParser smsParser = new SMSTOMMSTOResultParser();
        final Result result = new Result(content, null, null, null);
        SMSParsedResult r = smsParser.parse(result);
        mp.put("TEL", StringUtils.join(r.getNumbers(), ", "));
        mp.put("TEXT", r.getBody());
        return mp;
    }

    private static Map<String, String> parseContentYoutube(String content) {
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("type", QRCodeType.YOUTUBE.name());
        // The YouTube link is stored unparsed under "URL", so toString's default branch renders it
        // as a link.
        mp.put("URL", content);
        return mp;
    }

    private static Map<String, String> parseContentUrl(String content) {
        URIResultParser uriResultParser = new URIResultParser();
        final Result result = new Result(content, null, null, null);
        URIParsedResult parse = uriResultParser.parse(result);
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("type", QRCodeType.URL.name());
        // Keeps the URI as URIResultParser normalises it, not the raw text.
        mp.put("URL", parse.getURI());
        return mp;
    }

    private static Map<String, String> parseContentGeo(String content) {
        GeoResultParser geoParser = new GeoResultParser();
        final Result result = new Result(content, null, null, null);
        GeoParsedResult parse = geoParser.parse(result);
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("type", QRCodeType.GEO.name());
        // The keys "ltd" and "lng" match the fieldNames entries labelled Latitude and Longitude.
        mp.put("ltd", Double.toString(parse.getLatitude()));
        mp.put("lng", Double.toString(parse.getLongitude()));
        return mp;

    }

    private static Map<String, String> parseContentText(String content) {
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("type", QRCodeType.TEXT.name());
        mp.put("TEXT", content);
        return mp;
    }

    private static Map<String, String> parseContentTel(String content) {
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("type", QRCodeType.PHONE.name());
        TelResultParser telParser = new TelResultParser();
        final Result result = new Result(content, null, null, null);
        mp.put("TEL", telParser.parse(result).getNumber());
        return mp;

    }

    private static Map<String, String> parseContentEmail(String content) {
        Map<String, String> mp = new HashMap<String, String>();
        mp.put("type", QRCodeType.EMAIL.name());
        EmailAddressResultParser emailParser = new EmailAddressResultParser();
        final Result result = new Result(content, null, null, null);
        mp.put("EMAIL", emailParser.parse(result).getEmailAddress());
        return mp;
    }

    public static String getFieldNameByCode(String key) {
        return fieldNames.get(key);
    }

    /**
     * Rewrites only URLs that contain the processor URL and "request="; any other url comes back
     * unchanged. The value between the first "request=" and the next "&" is taken, so
     * "...?request=ABC&x=1" yields "ABC".
     */
    public static String combineCouponUrl(String url, Integer appDbId, Integer userId, String deviceId, String redeem) {
        String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
        if (url.contains(processorUrl) && url.contains("request=")) {
            String[] splits = url.split("request=");
            if (splits.length > 1) {
                String paramStr = splits[1];
                if (paramStr.indexOf("&") > 0) {
                    paramStr = paramStr.split("&")[0]; // we remove parameters
                }
                // The value is URL-decoded and then decrypted; only a non-blank plaintext
                // containing "scanCoupon" is rewritten.
                String decryptString = Encryptor.decryptToString(URLDecoder.decode(paramStr));
                if (StringUtils.isNotBlank(decryptString) && decryptString.contains("scanCoupon")) {
                    NewSnappiiRequestor.RequestParams params = new NewSnappiiRequestor.RequestParams()
                            .add("appDbId", appDbId)
                            .add("userId", userId)
                            .add("deviceId", deviceId)
                            .add("format", "json")
                            .add("redeem", redeem);
                    // The request parameters are appended to the decrypted text after "&", then
                    // the whole text is encrypted and URL-encoded again. The new URL is built on
                    // RequestProcessor.ashx, so other query parameters of the input are not
                    // carried over.
                    decryptString += "&" + params.toString();
                    url = processorUrl + "/RequestProcessor.ashx?request=" + URLEncoder.encode(Encryptor.Encrypt(decryptString));
                }
            }
        }
        return url;
    }

    /**
     * Stricter than combineCouponUrl: the content must start with the processor URL, not merely
     * contain it.
     */
    public static boolean isCoupon(String content) {
        if (content.indexOf(SnappiiApplication.getInstance().getProcessorUrl()) == 0 && content.contains("request=")) {
            String[] splits = content.split("request=");
            if (splits.length > 1) {
                String paramStr = splits[1];
                if (paramStr.indexOf("&") > 0) {
                    paramStr = paramStr.split("&")[0]; // we remove parameters
                }
                String decryptString = Encryptor.decryptToString(URLDecoder.decode(paramStr));
                // True only when the decrypted text is non-null, non-empty and contains
                // "scanCoupon".
                return !(decryptString == null || decryptString.length() == 0 || !decryptString.contains("scanCoupon"));
            }
        }
        return false;
    }

    public static boolean isUrl(String content) {
        return content.toLowerCase().startsWith("http://") ||
                content.toLowerCase().startsWith("https://");
    }


    public static boolean isPhoneNumber(String content) {
        return content.toLowerCase().startsWith("tel:");
    }


    public static boolean isEmail(String content) {
        // Case-sensitive, unlike isPhoneNumber: "MAILTO:" falls through to TEXT in getType.
        return content.startsWith("mailto:");
    }

    public static boolean isContact(String content) {
        return isVCard(content) || isMeCard(content);
    }

    private static boolean isVCard(String content) {
        return content.startsWith("BEGIN:VCARD");
    }

    private static boolean isMeCard(String content) {
        return content.startsWith("MECARD");
    }

    public static boolean isGeo(String content) {
        // Any text starting with "geo" matches, so a plain word like "geography" is classed as
        // GEO.
        return content.startsWith("geo");
    }

    public static boolean isEvent(String content) {
        return content.startsWith("BEGIN:VEVENT");
    }

    public static boolean isYouTube(String content) {
        return content.startsWith("http://www.youtube");
    }

    public static QRCodeType getType(String content) {
        QRCodeType c;
        // Order matters: the YouTube test must come before the URL test, because every string that
        // passes isYouTube also passes isUrl. Text matching no test becomes TEXT.
        if (isPhoneNumber(content))
            c = QRCodeType.PHONE;
        else if (isYouTube(content))
            c = QRCodeType.YOUTUBE;
        else if (isUrl(content))
            c = QRCodeType.URL;
        else if (isGeo(content))
            c = QRCodeType.GEO;
        else if (isEvent(content))
            c = QRCodeType.EVENT;
        else if (isContact(content))
            c = QRCodeType.CONTACT;
        else if (isEmail(content))
            c = QRCodeType.EMAIL;
        else if (isSMS(content))
            c = QRCodeType.SMS;
        else c = QRCodeType.TEXT;
        return c;
    }

    private static boolean isSMS(String content) {
        // Case-sensitive prefix, so "smsto:" is classed as TEXT.
        return content.startsWith("SMSTO:");
    }

    private static String htmlEncode(String s) {
        // Passes null through; otherwise TextUtils.htmlEncode escapes the HTML special characters.
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * EVENT and CONTACT are rendered in a fixed field order, skipping blank fields. TEXT and URL
     * are just the encoded value. Every other type goes through the default loop over the parsed
     * map.
     */
    public static String toString(String conten) {
        String info = "";
        Map<String, String> map = QRCodeUtils.parseContent(conten);
        QRCodeUtils.QRCodeType c = QRCodeUtils.QRCodeType.valueOf(map.get("type"));
        switch (c) {
            case EVENT:
                String summary = map.get("SUMMARY");
                if (StringUtils.isNotBlank(summary))
                    info += htmlEncode(summary) + "<br/><br/>";
                String location = map.get("LOCATION");
                if (StringUtils.isNotBlank(location))
                    info += QRCodeUtils.getFieldNameByCode("LOCATION") + ": " + htmlEncode(location) + "<br/><br/>";
                String datesStart = map.get("DTSTART");
                if (StringUtils.isNotBlank(datesStart))
                    info += "Starts: " + QRCodeCoupon.getDateFromCouponString(datesStart) + "<br/>";
                String datesEnd = map.get("DTEND");
                if (StringUtils.isNotBlank(datesEnd))
                    info += "Ends: " + QRCodeCoupon.getDateFromCouponString(datesEnd) + "<br/>";
                break;
            case TEXT:
                info += htmlEncode(map.get("TEXT"));
                break;
            case CONTACT:
                String name = map.get("N");
                if (StringUtils.isNotBlank(name))
                    info += QRCodeUtils.getFieldNameByCode("N") + ": " + htmlEncode(name) + "<br/>";
                String org = map.get("ORG");
                if (StringUtils.isNotBlank(org))
                    info += QRCodeUtils.getFieldNameByCode("ORG") + ": " + htmlEncode(org) + "<br/>";
                String phone = map.get("TEL");
                if (StringUtils.isNotBlank(phone))
                    info += QRCodeUtils.getFieldNameByCode("TEL") + ": " + "<a href=\"tel:" + htmlEncode(phone) + "\">" + htmlEncode(phone) + "</a><br/>";
                String mail = map.get("EMAIL");
                if (StringUtils.isNotBlank(mail))
                    info += QRCodeUtils.getFieldNameByCode("EMAIL") + ": " + "<a href=\"mailto:" + htmlEncode(mail) + "\">" + htmlEncode(mail) + "</a><br/>";
                String address = map.get("ADR");
                if (StringUtils.isNotBlank(address))
                    info += QRCodeUtils.getFieldNameByCode("ADR") + ": " + htmlEncode(address) + "<br/>";
                String url = map.get("URL");
                if (StringUtils.isNotBlank(url))
                    info += QRCodeUtils.getFieldNameByCode("URL") + ": <a href=\"" + htmlEncode(url) + "\">" + htmlEncode(url) + "</a><br/>";
                String memo = map.get("NOTE");
                if (StringUtils.isNotBlank(memo))
                    info += QRCodeUtils.getFieldNameByCode("NOTE") + ": " + htmlEncode(memo) + "<br/>";
                break;
            case URL:
                info += htmlEncode(map.get("URL"));
                break;
            default:
                // These keys are removed so that only data fields are listed.
                map.remove("type");
                map.remove("allDays");
                // The map is a HashMap, so the order of the listed fields is not fixed.
                for (Map.Entry<String, String> m : map.entrySet()) {
                    try {
                        String key = m.getKey();
                        String value = m.getValue();
                        String name2 = QRCodeUtils.getFieldNameByCode(key);
                        String display;
                        if (key.equals("URL")) {
                            display = "<a href=\"" + htmlEncode(value) + "\">" + htmlEncode(value) + "</a>";
                            info += name2 + ": " + display;
                        } else if (key.equals("EMAIL")) {
                            display = "<a href=\"mailto:" + htmlEncode(value) + "\">" + htmlEncode(value) + "</a>";
                            info += name2 + ": " + display;
                        } else if (key.equals("DTSTART") || key.equals("DTEND")) {
                            Date date = QRCodeCoupon.getDateFromCouponString(value);
                            display = date.toLocaleString();
                            info += name2 + ": " + display;
                        } else {
                            info += name2 + ": " + htmlEncode(value);
                        }
                        info += "<br/>";
                    } catch (Exception exc) {
                        Log.e(TAG, "On parse coupon item", exc);
                    }
                }
                break;
        }
        return info;
    }

    /**
     * Returns the text before the first "<br/>" of toString. Only TEXT is shortened: 80 characters
     * become the first 50 plus "&hellip;". Lengths are counted on the HTML-encoded string, so each
     * entity counts at its full length.
     */
    public static String toStringShort(String content) {
        String result;
        QRCodeUtils.QRCodeType type = QRCodeUtils.getType(content);
        // If toString returns an empty string, split still gives one empty element, so the result
        // is "". For CONTACT the result is the labelled name line; for EVENT it is the summary, or
        // the location line when the summary is blank.
        result = QRCodeUtils.toString(content).split("<br/>")[0];
        if (type == QRCodeUtils.QRCodeType.TEXT && result.length() > 50) {
            result = result.substring(0, 50) + "&hellip;";
        }
        return result;
    }
}
