/*
 * Form input for a location that stores parameter names for latitude, longitude, address and map
 * image, field ids for the location, address and map image, and flags for including a map image
 * and for a default value. Every string field starts empty, so the getters return an empty string
 * rather than null until a value is set. As HasFieldId it reports only the location field id; the
 * address and map image ids are reached through their own getters.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class LocationInput extends FormInput implements HasFieldId {

	private String latitudeParameterName = "";
	private String longitudeParameterName = "";
	private String addressParameterName = "";
	private String mapImageParameterName = "";
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * False unless setIncludeMapImage(true) is called.
	 */
	private boolean includeMapImage;
	private String locationFieldId = "";
	private String addressFieldId = "";
	private String mapImageFieldId = "";
	/**
	 * Read through isDefaultValue and false until setDefaultValue(true) is called.
	 */
	private boolean defaultValue;

	public LocationInput(SnappiiButton location) {
		super(location);
	}
	
	public String getLocationFieldId() {
		return locationFieldId;
	}

	public void setLocationFieldId(String locationFieldId) {
		this.locationFieldId = locationFieldId;
	}
	
	public String getAddressFieldId() {
		return addressFieldId;
	}

	public void setAddressFieldId(String addressFieldId) {
		this.addressFieldId = addressFieldId;
	}

	public String getMapImageFieldId() {
		return mapImageFieldId;
	}

	public void setMapImageFieldId(String mapImageFieldId) {
		this.mapImageFieldId = mapImageFieldId;
	}

	public void setLatitudeParameterName(String latitudeParameterName) {
		this.latitudeParameterName = latitudeParameterName;
	}

	public String getLatitudeParameterName() {
		return latitudeParameterName;
	}

	public void setLongitudeParameterName(String longitudeParameterName) {
		this.longitudeParameterName = longitudeParameterName;
	}

	public String getLongitudeParameterName() {
		return longitudeParameterName;
	}

	public void setAddressParameterName(String addressParameterName) {
		this.addressParameterName = addressParameterName;
	}

	public String getAddressParameterName() {
		return addressParameterName;
	}

	public void setIncludeMapImage(boolean includeMapImage) {
		this.includeMapImage = includeMapImage;
	}
	
	public boolean isIncludeMapImage() {
		return includeMapImage;
	}
	
	public void setMapImageParameterName(String mapImageParameterName) {
		this.mapImageParameterName = mapImageParameterName;
	}

	public String getMapImageParameterName() {
		return mapImageParameterName;
	}

	public boolean isDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the location field id, so code working through HasFieldId identifies this control by
	 * that id alone.
	 */
	@Override
	public String getFieldId() {
		return getLocationFieldId();
	}
	
}
