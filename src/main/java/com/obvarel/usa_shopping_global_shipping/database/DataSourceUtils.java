/*
 * Converts between datasource records and the typed values that UI controls show and submit. Raw
 * field name/value strings go through fillDataSourceItem, which builds an SValue subclass chosen
 * by the datasource field's type and stores it in the item's values map. Readers such as
 * getValueFromDatasourceItem, getSValues and the code and video helpers then pull clones or merged
 * composite values back out for each control. In the other direction, getDatasourceValues and
 * getDatasourceValuesFromTableSelection flatten control values into field-id-to-string maps. Most
 * lookups of controls and datasources go through the application-wide Config, and a few methods
 * build child queries or log out of every datasource whose web settings use the "user" OAuth mode.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import android.util.Log;

import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.controls.BooleanInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.CalculatedField;
import com.obvarel.usa_shopping_global_shipping.config.controls.CodeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataMapping;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.DatetimeInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.HasFieldId;
import com.obvarel.usa_shopping_global_shipping.config.controls.Label;
import com.obvarel.usa_shopping_global_shipping.config.controls.LocationInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.MultipleChoiceList;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.TableSelectionDataMapping;
import com.obvarel.usa_shopping_global_shipping.config.controls.VideoInput;
import com.obvarel.usa_shopping_global_shipping.config.controls.VideoPlayer;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SAudioValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SBooleanValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCalendarValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SCodeValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SImageValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SListValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SLocationValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SNumericValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SVideoValue;
import com.obvarel.usa_shopping_global_shipping.utils.LocationUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DataSourceUtils {

	private static final String TAG = DataSourceUtils.class.getName();
    public static int ERROR_DATASOURCE = -1;
	public static int ERROR_USER_TOKEN_EXPIRED = -2;
	public static int ERROR_RESPONSE_ERROR = -3;
	public static int ERROR_APPCREATOR_TOKEN_EXPIRED = -4;
    public static int ERROR_RESPONSE_PARSING_ERROR	= -5;

	public static int ERROR_CUSTOM_CONSUMER_TOKEN_EXPIRED_OR_MISSING	= -6;
    public static int ERROR_CUSTOM = -100;


	/**
	 * Key for an aggregate result; fillDataSourceItem stores a value under it only when the
	 * datasource defines no field with this id.
	 */
	public static String AGGREGATE_RESULT_FIELD_ID	= "result";

    /**
     * Resolves the control's field id, then reads a clone of that field's value. For a
     * BooleanInput, a boolean value whose text is exactly "true" or "false" is rewritten to the
     * control's yes or no text; any other text is left alone. Because the rewrite happens on the
     * clone, the item keeps its "true"/"false" text. Returns null when the control has no field id
     * or the item lacks the field.
     */
    public static SValue getValueFromDatasourceItem(DatasourceItem dsItem, SnappiiButton control){
		String fieldId = getDatasourceFieldIdForButton(control);
		SValue val =  getValueFromDSByFiledId(dsItem, fieldId);

        if (val != null) {
            if (val instanceof SBooleanValue && control instanceof BooleanInput) {
                if ("true".equals(val.getTextValue())) {
                    val.setTextValue(((BooleanInput)control).getYesValue());
                } else if ("false".equals(val.getTextValue())) {
                    val.setTextValue(((BooleanInput)control).getNoValue());
                }
            }
        }


		return val;
	}

	/**
	 * Returns null for a blank field id, a null item, or a field absent from the item's values;
	 * only the last case is logged.
	 */
	public static SValue getValueFromDSByFiledId(DatasourceItem dsItem, String fieldId) {
		SValue sv = null;
		if (StringUtils.isNotBlank(fieldId) && dsItem != null) {
			Map<String, SValue> values= dsItem.getValues();
			sv = values.get(fieldId);
			// create a clone of the value because the datasource item
			// will be used in both display and detail controller and both controllers
			// will modify it
			if (sv!= null) {
				// Each call hands back a separate clone created with a fresh Guid, so callers can
				// change it without touching the stored value.
				sv = sv.clone(Utils.Guid());
			}
			else {
				Log.d(TAG, "Field not found: " + fieldId + ". DatasourceId = " + dsItem.getDataSourceId());
			}
		}
		return sv;
	}
	
	/*
	 * Helper function. Shouldn't be called from main thread.
	 */
	public static DataSourceSelectResult getOneToOneDatasourceItemSync(int dataSourceId, DatasourceItem targetItem, NewSnappiiRequestor requestor){
		// Selects from the given datasource with targetItem as parent through the blocking
		// selectSync. Any exception is logged and null is returned, so callers must handle null as
		// well as an empty result.
		SelectDataQuery query =  new SelectDataQuery();
		query.setDataSourceId(dataSourceId);
		query.setParentDataSourceItem(targetItem);
		DataSourceSelectResult selectResult = null;
		try{
			selectResult = DataSourceManager.getInstance().selectSync(query);
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
		return selectResult;
	}
	
	/**
	 * Returns null for any button that does not implement HasFieldId; otherwise whatever id it
	 * reports, which may itself be blank.
	 */
	public static String getDatasourceFieldIdForButton(SnappiiButton button){
		String dsFieldId = null;
		if(button instanceof HasFieldId){
			HasFieldId labelWithFieldId = (HasFieldId) button;
			dsFieldId = labelWithFieldId.getFieldId();
		}
		return dsFieldId;
	}
	
	/**
	 * Parses one raw name/value pair of a record into item. The four snappii_ system names set
	 * item properties and skip typed conversion. Every other name is looked up among dataSource's
	 * fields; a matching field gets an SValue built for its type and stored under the field id.
	 * Names matching no field are kept only in the raw map, except the aggregate result id.
	 */
	public static void fillDataSourceItem(DataSource dataSource, DatasourceItem item, String fieldName, String fieldValue) {
		boolean isSystemField = false;
		if ("snappii_userid".equals(fieldName)) {
			item.setSnappiiUserId(fieldValue);
			isSystemField = true;
		} else if ("snappii_primary_key".equals(fieldName)) {
			item.setSnappiiPrimaryKey(fieldValue);
			isSystemField = true;
		} else if ("snappii_last_update".equals(fieldName)) {
			try {
				// The pattern has no zone part, so the text is read in the default time zone,
				// unlike the typed date fields below. A parse failure, null value included, is
				// logged and leaves the last-update unset, while the name still counts as a system
				// field.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
				item.setSnappiiLastUpdate(format.parse(fieldValue));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
			isSystemField = true;
		} else if ("snappii_is_deleted".equals(fieldName)) {
			// parseBoolean yields true only for "true" in any letter case; null or other text
			// yields false.
			item.setSnappiiIsDeleted(Boolean.parseBoolean(fieldValue));
			isSystemField = true;
		}

		// The raw map receives system fields and unknown fields as well, but never a pair with a
		// null name or value.
		if (fieldName != null && fieldValue != null) {
			item.getRawValues().put(fieldName, fieldValue);
		}

		if (!isSystemField) {
			DataField field = dataSource.getFieldById(fieldName);
			if (field != null) {

				SValue sValue = null;
				// Starts true and is cleared only by a branch that stored real content; it becomes
				// the value's empty flag at the end.
				boolean isValueEmpty = true;
				
				String fieldType = field.getFieldType();
				// A blank value, whitespace-only included, leaves an SValue with no text that is
				// marked empty.
				if ("text".equals(fieldType) || "address".equals(fieldType)) {
					sValue = new SValue();
					if (StringUtils.isNotBlank(fieldValue)) {
						sValue.setTextValue(fieldValue);
						isValueEmpty = false;
					}
				} else if ("numeric".equals(fieldType)) {
					// Numeric values take the raw text as is, null or blank included, and are
					// skipped by the setEmpty call below, so isValueEmpty is never applied to
					// them.
					sValue = new SNumericValue();
					sValue.setTextValue(fieldValue);
				} else if ("image".equals(fieldType)) {
					sValue = new SImageValue();
					SImageValue imgValue = (SImageValue)sValue;
					if (StringUtils.isNotBlank(fieldValue)) {
						imgValue.setPath(fieldValue);
						isValueEmpty = false;
					}					
				} else if ("audio".equals(fieldType)) {
					sValue = new SAudioValue();
					SAudioValue audioValue = (SAudioValue)sValue;
					if (StringUtils.isNotBlank(fieldValue)) {
						audioValue.setPath(fieldValue);
						isValueEmpty = false;
					}						
				} else if ("video".equals(fieldType)) {
					sValue = new SVideoValue();
					SVideoValue videoValue = (SVideoValue)sValue;
					if (StringUtils.isNotBlank(fieldValue)) {
						videoValue.setPath(fieldValue);
						isValueEmpty = false;
					}					
				} else if ("location".equals(fieldType)) {
                    // Accepts "lat,lng" or four comma parts when each coordinate was written with
                    // a comma decimal separator. With a '.' locale separator, "12,5,-3,25" becomes
                    // "12.5" and "-3.25". Any other part count still yields the new value, marked
                    // non-empty, with coordinates as its constructor leaves them.
                    if (StringUtils.isNotBlank(fieldValue)) {
                        try {
                            SLocationValue value = new SLocationValue();
                            String[] items = fieldValue.split(",");
                            if (items.length == 2) {
                                value.setLatitude(Double.parseDouble(items[0]));
                                value.setLongitude(Double.parseDouble(items[1]));
                            }
                            else if (items.length == 4) {
                                // coordinates written with a comma as decimal separator
                                DecimalFormat format = new DecimalFormat();
                                // DecimalFormat uses the default locale, so joining the parts with
                                // that locale's own separator lets the same format parse them
                                // back.
                                char sep = format.getDecimalFormatSymbols().getDecimalSeparator();
                                String latitudeString = (items[0] + sep + items[1]).trim();
                                value.setLatitude(format.parse(latitudeString).doubleValue());
                                String longitudeString = (items[2] + sep + items[3]).trim();
                                value.setLongitude(format.parse(longitudeString).doubleValue());
                            }
                            isValueEmpty = false;
                            sValue = value;
                        }
                        catch (Exception e) {
                            // A parse failure, such as a non-numeric part, falls back to an empty
                            // location before isValueEmpty is cleared, so the value stays empty.
                            Log.e(TAG, e.getMessage(), e);
                            sValue = SLocationValue.createEmpty();
                        }
                    }
                    else {
                        sValue = SLocationValue.createEmpty();
                    }
				} else if ("boolean".equals(fieldType)) {
                    sValue = new SBooleanValue();
                    // Uses isNotEmpty rather than isNotBlank, so whitespace-only text is kept and
                    // marks the value non-empty.
                    if (StringUtils.isNotEmpty(fieldValue)) {
                        sValue.setTextValue(fieldValue);
                        isValueEmpty = false;
                    }
                } else if ("datetime".equals(fieldType)) {
                    // The datetime, date and time branches differ only in the stored format and in
                    // how the calendar value is first created; the raw text is parsed as UTC with
                    // the field type. A ParseException leaves the calendar unset and the value
                    // empty.
                    sValue = new SCalendarValue();
                    SCalendarValue calendarValue = (SCalendarValue)sValue;
                    calendarValue.setFormat(DataType.DATETIME);
                    if (StringUtils.isNotBlank(fieldValue)){
                        try {
                            Date date = Utils.parseUTCStringDate(fieldValue, fieldType);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            calendarValue.setCalendar(calendar);
                            isValueEmpty = false;
                        } catch (ParseException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                } else if ("date".equals(fieldType)) {
                    sValue = SCalendarValue.createEmpty();
                    SCalendarValue calendarValue = (SCalendarValue)sValue;
                    calendarValue.setFormat(DataType.DATE);
                    if (StringUtils.isNotBlank(fieldValue)) {
                        try {
                            Date date = Utils.parseUTCStringDate(fieldValue, fieldType);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            calendarValue.setCalendar(calendar);
                            isValueEmpty = false;
                        } catch (ParseException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                } else if ("time".equals(fieldType)) {
                    sValue = SCalendarValue.createEmpty();
                    SCalendarValue calendarValue = (SCalendarValue)sValue;
                    calendarValue.setFormat(DataType.TIME);
                    if (StringUtils.isNotBlank(fieldValue)) {
                        try {
                            Date date = Utils.parseUTCStringDate(fieldValue, fieldType);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            calendarValue.setCalendar(calendar);
                            isValueEmpty = false;
                        } catch (ParseException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                } else {
					// sValue stays null here, so nothing is added to the typed values map; the
					// pair survives only in the raw map.
					Log.e(TAG, "Unimplemented type: " + fieldType + " for Datasource: " + dataSource.getId());
				}

				if (sValue !=null) {
					if (!(sValue instanceof SNumericValue)) {
						sValue.setEmpty(isValueEmpty);
					}
                    // Stored under the field's own id, replacing any earlier value for the same
                    // field.
                    item.getValues().put(field.getId(), sValue);
                }
			} else if (AGGREGATE_RESULT_FIELD_ID.equals(fieldName)) {
				// The aggregate text is stored even when null, and its empty flag is not set.
				SValue val =  new SValue();
				val.setTextValue(fieldValue);
				item.getValues().put(DataSourceUtils.AGGREGATE_RESULT_FIELD_ID, val);
			}
		}
	}
	
	public static SelectDataQuery composeChildDataSourceSelectQuery(DatasourceItem parentItem, int dataSourceId){
		// Builds a query for every child of parentItem: start 0 and a page size of
		// Integer.MAX_VALUE, so one page covers all rows.
		SelectDataQuery query = new SelectDataQuery();
		query.setDataSourceId(dataSourceId);
		query.setPageSize(Integer.MAX_VALUE);
		query.setStart(0);
		query.setParentDataSourceItem(parentItem);
		return query;
	}

	/**
	 * Groups the mappings by input control id, keeping every field id mapped to a control.
	 * Location, video, code and multiple-choice controls merge all their fields into one composite
	 * value; any other control, including an id missing from the config, gets a clone of a raw
	 * value relabelled with the control id. Every mapped field id must be present in rawValues.
	 * The key set of ArrayListMultimap is hash-based, so the returned list need not follow mapping
	 * order.
	 */
	public static List<SValue> getSValues(int dataSourceId, List<? extends DataMapping> dataMapping, Map<String, SValue> rawValues) {
		List<SValue> sValues = new ArrayList<SValue>();

		Multimap<String, String> mapInputAndField = ArrayListMultimap.create();
		for (DataMapping map : dataMapping){
			mapInputAndField.put(map.getInputFieldId(), map.getFieldId());
		}
		Config config= SnappiiApplication.getConfig();

		for (String controlId : mapInputAndField.keySet()) {
			Collection<String> fieldIds = mapInputAndField.get(controlId);
			SnappiiButton control= config.getControlById(controlId);
			SValue sValue = null;
			if (control instanceof LocationInput) {
				sValue= getsLocationValue(dataSourceId, controlId, fieldIds, rawValues);
			} else if (control instanceof VideoInput) {
				sValue= getVideoValue(dataSourceId, controlId, fieldIds, rawValues);
			} else if(control instanceof CodeInput){
				sValue= getCodeValue(dataSourceId, controlId, fieldIds, rawValues);
            }else if(control instanceof MultipleChoiceList){
                sValue= getMultipleChoiceValue(controlId, fieldIds, rawValues);
			}else {
				// Each iteration replaces sValue, so with several fields on a plain control the
				// clone of the last field in mapping order is kept.
				for (String fieldId : fieldIds) {
					sValue = rawValues.get(fieldId).clone(controlId);
				}
			}
			
			sValues.add(sValue);
			
		}
		return sValues;
		
	}

    /**
     * Each mapped field's text is split on commas, trimmed and stripped of empty pieces, then
     * appended: "a, b,,c" gives a, b and c. Several fields concatenate in order. The text must be
     * non-null, since Splitter rejects null input.
     */
    private static SValue getMultipleChoiceValue(String controlId, Collection<String> fieldIds, Map<String, SValue> rawValues) {
        SListValue sListValue = new SListValue();
        sListValue.setControlId(controlId);
        for (String fieldId : fieldIds) {
            SValue codeValue= rawValues.get(fieldId);
            String textValue= codeValue.getTextValue();
            Iterable<String> dataSplit=Splitter.on(',').trimResults().omitEmptyStrings().split(textValue);
            List<String> strings = Lists.newArrayList(dataSplit);
            sListValue.getData().addAll(strings);

        }
        return sListValue;
    }

    /**
     * Passes the image and data field ids to getCodeValue, which dispatches on each field's
     * datasource type rather than on list position. Returns null for a null item.
     */
    public static SCodeValue getCodeValueFromDatasourceItem(CodeInput codeInput, DatasourceItem datasourceItem) {
		SCodeValue sValue = null;
		
		if (datasourceItem !=null) {
			List<String> fieldIds= new ArrayList<String>();
			fieldIds.add(codeInput.getCodeImageFieldId());
			fieldIds.add(codeInput.getCodeDataFieldId());
			sValue = getCodeValue(datasourceItem.getDataSourceId(), codeInput.getControlId(), fieldIds, datasourceItem.getValues());
		}
		
		return sValue;
	}

	/**
	 * Passes the media and thumbnail field ids to getVideoValue, which dispatches on each field's
	 * type, so their order here has no effect. Returns null for a null item.
	 */
	public static SVideoValue getVideoValueFromDatasourceItem(VideoInput videoInput, DatasourceItem datasourceItem) {
		SVideoValue sValue = null;
		
		if (datasourceItem !=null) {
			List<String> fieldIds= new ArrayList<String>();
			fieldIds.add(videoInput.getFieldId());
			fieldIds.add(videoInput.getThumbnailFieldId());
			sValue = getVideoValue(datasourceItem.getDataSourceId(), videoInput.getControlId(), fieldIds, datasourceItem.getValues());
		}
		
		return sValue;
	}



    /**
     * Same as the VideoInput variant, but the media field comes from the player's media field id.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoPlayer videoPlayer, DatasourceItem datasourceItem) {
        SVideoValue sValue = null;

        if (datasourceItem !=null) {
            List<String> fieldIds= new ArrayList<String>();
            fieldIds.add(videoPlayer.getMediaFieldId());
            fieldIds.add(videoPlayer.getThumbnailFieldId());
            sValue = getVideoValue(datasourceItem.getDataSourceId(), videoPlayer.getControlId(), fieldIds, datasourceItem.getValues());
        }

        return sValue;
    }


	/**
	 * Image fields supply the thumbnail and video fields supply the path; fields of other types,
	 * or ids missing from the datasource, change nothing. The casts rely on fillDataSourceItem
	 * building SImageValue for image fields and SVideoValue for video fields.
	 */
	private static SVideoValue getVideoValue(int dataSourceId, String controlId, Collection<String> fieldIds, Map<String, SValue> rawValues) {
		SVideoValue videoValue= new SVideoValue();
		videoValue.setControlId(controlId);
		SValue sValue = null;
		for (String fieldId : fieldIds) {
			String typeName = getDataTypeOfMappedField(dataSourceId, fieldId);
			sValue = rawValues.get(fieldId);
			if (typeName.equals("image")) {

				videoValue.setThumbnail(((SImageValue)sValue).getPath());
			}
			else if (typeName.equals("video")){

				videoValue.setPath(((SVideoValue)sValue).getPath());
			}
		}

		return videoValue;
	}

	/**
	 * Image fields supply the code image path and text fields supply the decoded text; other types
	 * are ignored, and a later field of the same type overwrites an earlier one.
	 */
	private static SCodeValue getCodeValue(int dataSourceId, String controlId, Collection<String> fieldIds, Map<String, SValue> rawValues) {
		SCodeValue codeValue= new SCodeValue();
		codeValue.setControlId(controlId);
		SValue sValue = null;
		for (String fieldId : fieldIds) {
			String typeName= getDataTypeOfMappedField(dataSourceId, fieldId);
			sValue = rawValues.get(fieldId);
			if (typeName.equals("image")) {

				codeValue.setPath(((SImageValue)sValue).getPath());
			}
			else if (typeName.equals("text")){
				codeValue.setTextValue(sValue.getTextValue());
			}
		}

		return codeValue;
	}
	/**
	 * returns SLocationValue object. if datasource values doesn't exist to fill to the LocationValue, they will be filled if possible
	 * 
	 * 
	 * @param dataSourceId
	 * @param controlId
	 * @param fieldIds
	 * @param rawValues
	 * 
	 */
	private static SLocationValue getsLocationValue(int dataSourceId, String controlId, Collection<String> fieldIds, Map<String, SValue> rawValues) {
		// The fallbacks run after every field, using the coordinates known at that point: an empty
		// path gets a 200 by 200 map image URL and an empty description gets the address looked up
		// from the coordinates. A fallback set before the location field is reached is not
		// recomputed later, while a later image or address field overwrites it.
		SLocationValue locationValue= new SLocationValue();
		locationValue.setControlId(controlId);
		SValue sValue = null;
		for (String fieldId : fieldIds) {
			String typeName = getDataTypeOfMappedField(dataSourceId, fieldId);
			sValue = rawValues.get(fieldId);
			if(typeName.equals("location")){

				locationValue.setLatitude(((SLocationValue)sValue).getLatitude());
				locationValue.setLongitude(((SLocationValue)sValue).getLongitude());
			}
			else if(typeName.equals("image")) {

				locationValue.setPath(((SImageValue)sValue).getPath());
			}
			else if (typeName.equals("address")){

				locationValue.setDescription(sValue.getTextValue());	
			}
			
			if(StringUtils.isEmpty(locationValue.getPath())){
				locationValue.setPath(LocationUtils.getMapImageUrl(locationValue.getLatitude(),
						locationValue.getLongitude(), 200, 200));
			}
			if(StringUtils.isEmpty(locationValue.getDescription())){
				locationValue.setDescription(LocationUtils.getAddressStringByLocation(locationValue.getLatitude(), locationValue.getLongitude()));

			}

		}
		
		return locationValue;
	}

	private static String getDataTypeOfMappedField(int dataSourceId, String filedId) {
		// Scans the datasource's fields in order and returns "" when none matches, so the callers'
		// type checks match no branch. The datasource must exist in the config.
		String type= "";
		Config config = SnappiiApplication.getConfig();


		DataSource dataSource = config.getDataSourceById(dataSourceId);
		for (DataField field : dataSource.getFields()) {
			if(field.getId().equals(filedId)){
				type= field.getFieldType();
				break;
			}
		}
		return type;
	}

	/**
	 * Builds datasource field values from controls data
	 * @param values
	 * @return map of datasource field id to value
	 */
	public static Map<String, String> getDatasourceValues(Collection<SValue> values) {

		// Looks up each value's control by control id and lets the control type decide which
		// datasource fields get which strings. Blank field ids and "_dontuse_" are skipped
		// throughout. A later value writing the same field id replaces an earlier one. An
		// exception anywhere is logged and ends the loop, and the map filled so far is returned.
		Config config = SnappiiApplication.getConfig();
		Map<String,String> dsValues = new HashMap<String, String>();

        try {
            for (SValue val:values) {
                SnappiiButton btn = config.getControlById(val.getControlId());
                // A location control can write up to three fields: coordinates through toString,
                // the description, and the map image path with null turned into "".
                if(btn instanceof LocationInput){

                    SLocationValue locationValue=(SLocationValue)val;

                    LocationInput locationButton =(LocationInput) btn;

                    String locationField = locationButton.getLocationFieldId();
                    if(StringUtils.isNotBlank(locationField) && !locationField.equals("_dontuse_") )
                        dsValues.put(locationField, locationValue.toString());

                    String addressField =locationButton.getAddressFieldId();
                    if(StringUtils.isNotBlank(addressField) && !addressField.equals("_dontuse_"))
                        dsValues.put(addressField, locationValue.getDescription());

                    String mapImageField =locationButton.getMapImageFieldId();
                    if(StringUtils.isNotBlank(mapImageField) && !mapImageField.equals("_dontuse_"))
                        dsValues.put(mapImageField, locationValue.getPath()!=null? locationValue.getPath(): "");

                } else if(btn instanceof CodeInput && val instanceof SCodeValue){

                    CodeInput codeInput=(CodeInput) btn;

                    SCodeValue codeValue=(SCodeValue) val;

                    String codeImageField=codeInput.getCodeImageFieldId();
                    if(StringUtils.isNotBlank(codeImageField) && !codeImageField.equals("_dontuse_"))
                        dsValues.put(codeImageField, codeValue.getPath()!=null?codeValue.getPath():"");

                    String codeDataFileld=codeInput.getCodeDataFieldId();
                    if(StringUtils.isNotBlank(codeDataFileld) && !codeDataFileld.equals("_dontuse_"))
                        dsValues.put(codeDataFileld, codeValue.getTextValue());
                } else if( btn instanceof VideoInput && val instanceof SVideoValue){

                    VideoInput fileInput = (VideoInput) btn;
                    SVideoValue videoValue = (SVideoValue)val;
                    String mediaFileId = fileInput.getFieldId();
                    if(StringUtils.isNotBlank(mediaFileId) && !mediaFileId.equals("_dontuse_"))
                        dsValues.put(mediaFileId, videoValue.getPath());

                    String thumbFileId = fileInput.getThumbnailFieldId();
                    if(StringUtils.isNotBlank(thumbFileId) && !thumbFileId.equals("_dontuse_"))
                        dsValues.put(thumbFileId, videoValue.getThumbnail());
                } else if( btn instanceof DatetimeInput && val instanceof SCalendarValue) {
                    DatetimeInput fileInput = (DatetimeInput) btn;
                    SCalendarValue calendarValue = (SCalendarValue) val;
                    String calendarFileId = fileInput.getFieldId();
                    // Skips this value when the field id is blank or "_dontuse_"; otherwise the
                    // calendar is formatted to UTC with the value's own format, and a null
                    // calendar writes "".
                    if (!(StringUtils.isNotBlank(calendarFileId) && !calendarFileId.equals("_dontuse_")))
                        continue;
                    Calendar calendar = calendarValue.getCalendar();
                    if (calendar!=null){
                        dsValues.put(calendarFileId,
                                Utils.formatLocalDateTimeToUTC(
                                        calendarValue.getFormat(),
                                        calendarValue.getCalendar().getTime()));
                    }
                    else {
                        dsValues.put(calendarFileId, "");
                    }
                }else if (btn instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField)btn).getFieldType()) || DataType.DATE.equals(((CalculatedField)btn).getFieldType()) || DataType.TIME.equals(((CalculatedField)btn).getFieldType()))){
                    CalculatedField calcField = (CalculatedField) btn;
                    SValue calculatedValue = val;
                    String calculatedFiledFieldId = calcField.getFieldId();
                    if(StringUtils.isNotBlank(calculatedFiledFieldId) && !calculatedFiledFieldId.equals("_dontuse_"))
                        dsValues.put(calculatedFiledFieldId, Utils.formatLocalDateTimeToUTC(calcField.getFieldType(), calculatedValue.getTextValue()));

                } else if (btn instanceof HasFieldId) {

                    HasFieldId hasFieldIdInput = (HasFieldId) btn;
                    String fieldId = hasFieldIdInput.getFieldId();
                    if (StringUtils.isNotBlank(fieldId) && !fieldId.equals("_dontuse_")) {
                        if (!(btn instanceof Label)) {
                            if (val instanceof SBooleanValue) {
                                dsValues.put(fieldId,
                                        ((SBooleanValue) val).asBoolean()? "true" : "false");

                            } else {
                                dsValues.put(fieldId, val.toString());
                            }
                        }
                    }
                } else {
                    // Reached by controls without a field id, including a null control when the id
                    // is not found in the config.
                    Log.e(TAG, "No fieldId " + val.getControlId());

				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

        return dsValues;
	}

	public static Map<String,String> getDatasourceValuesFromTableSelection(TableSelectionControl selectionControl, Collection<SValue> values) {

		SnappiiApplication.getConfig();
		// For each value, the first mapping whose input field id equals the value's control id
		// picks the submit field, and the break stops the search there, so each value writes at
		// most one field. Values matching no mapping are skipped. An exception is logged and the
		// partial map is returned.
		Map<String,String> dsValues = new HashMap<String, String>();
		try {
			for (SValue val:values) {

				for (TableSelectionDataMapping data: selectionControl.getFields()) {
					if(data.getInputFieldId().equals(val.getControlId()) ){

						if(val instanceof SLocationValue){
							// Locations go through toString, images through their path, calendars
							// through UTC formatting with "" for a null calendar, and booleans
							// through asBoolean.
							dsValues.put(data.getSubmitFieldId(), val.toString());
						} else if(val instanceof SImageValue){
							dsValues.put(data.getSubmitFieldId(), ((SImageValue)val).getPath());
						} else if(val instanceof SCalendarValue){
							Calendar calendar = ((SCalendarValue)val).getCalendar();
							if (calendar != null) {
								dsValues.put(data.getSubmitFieldId(), Utils.formatLocalDateTimeToUTC(((SCalendarValue)val).getFormat(),
                                        calendar.getTime()));
							} else {
								dsValues.put(data.getSubmitFieldId(), "");
							}
						} else if(val instanceof SBooleanValue){
                            dsValues.put(data.getSubmitFieldId(), ((SBooleanValue)val).asBoolean() ? "true" : "false");
                       } else{
							dsValues.put(data.getSubmitFieldId(), val.toString());
						}

						break;

					}

				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return dsValues;
	}


	/**
	 * OAuth related methods
	 */
	private static List<DataSource> getDataSourceWithOAuth() {

		// Collects datasources whose web settings have the OAuth mode exactly "user"; those
		// without web settings are skipped.
		ArrayList<DataSource> result = new ArrayList<DataSource>();

		for (DataSource dataSource : SnappiiApplication.getConfig().getDataSources()) {
			if (dataSource.getWebSettings() != null) {
				if ("user".equals(dataSource.getWebSettings().getoAuthMode())) {
					result.add(dataSource);
				}
			}
		}
		return result;
	}

	public static boolean hasDataSourceWithOAuth() {
		// True when at least one datasource uses the "user" OAuth mode.
		return !(getDataSourceWithOAuth().isEmpty());
	}

	public static void logoutFromOAuthDataSources() {
		// Logs out each such datasource through the shared requestor, then clears the datasource
		// cache only if there was at least one. An exception is logged and stops the remaining
		// logouts and the cache clear.
		try {
			List<DataSource> dataSources = getDataSourceWithOAuth();

			for (DataSource dataSource : dataSources) {
				NewSnappiiRequestor.getSharedInstance().logoutOAuth(dataSource.getId());
			}
			if (!(dataSources.isEmpty())) {
				DataSourceManager.getInstance().clearCache();
			}
		} catch (Exception e) {
			Log.e(TAG, "on oAuth logout", e);
		}

	}

}
