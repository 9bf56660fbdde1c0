/*
 * Describes one link between two data sources: a parent data source and id field, a child data
 * source and id field, label fields, an optional junction table id and a relationship kind.
 * Instances come from a JSON object through ParceFromJson or from an Android Parcel through
 * CREATOR. writeToParcel and readFromParcel must keep the same field order for a round trip to
 * restore the object.
 */
package com.obvarel.usa_shopping_global_shipping.database.relationship;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class Relationship implements Parcelable {
    private String id = "";
    private Type type;
    private int parentDataSourceId;
    private String parentIdField = "";
    private int childDataSourceId;
    private String childIdField = "";

    private String parentLabelField = "";
    private String childLabelField = "";
    private String name = "";

    private int junctionTableId;

    /**
     * Maps the JSON's "current*" keys to the parent side and its "related*" keys to the child
     * side. Every key except junctionTableId must be present: JsonObject.get returns null for a
     * missing key, and the next getAs call then throws NullPointerException. An unrecognised
     * "type" string becomes ONE_TO_ONE.
     */
    public static Relationship ParceFromJson(JsonObject json) {

        Relationship rel = new Relationship();
        rel.setId(json.get("id").getAsString());
        rel.setType(Type.resolveType(json.get("type").getAsString()));
        rel.setName(json.get("name").getAsString());

        rel.setParentDataSourceId(json.get("currentDsId").getAsInt());
        rel.setParentIdField(json.get("currentIdField").getAsString());
        rel.setParentLabelField(json.get("currentLabelField").getAsString());

        rel.setChildDataSourceId(json.get("relatedDsId").getAsInt());
        rel.setChildIdField(json.get("relatedIdField").getAsString());
        rel.setChildLabelField(json.get("relatedLabelField").getAsString());

        // The key is optional. When it is absent, junctionTableId keeps its int default of 0,
        // which is also what gets parcelled.
        if (json.get("junctionTableId") != null) {
            rel.setJunctionTableId(json.get("junctionTableId").getAsInt());
        }

        return rel;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType()
    {
        return this.type;
    }

    public void setParentIdField(String parentIdField) {
        this.parentIdField = parentIdField;
    }

    public String getParentIdField() {
        return parentIdField;
    }


    public void setChildIdField(String childIdField) {
        this.childIdField = childIdField;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public void setParentLabelField(String parentLabelField) {
        this.parentLabelField = parentLabelField;
    }

    public void setChildLabelField(String childLabelField) {
        this.childLabelField = childLabelField;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public void setParentDataSourceId(int parentDataSourceId) {
        this.parentDataSourceId = parentDataSourceId;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public void setChildDataSourceId(int childDataSourceId) {
        this.childDataSourceId = childDataSourceId;
    }

    public int getJunctionTableId() {
        return junctionTableId;
    }

    public void setJunctionTableId(int junctionTableId) {
        this.junctionTableId = junctionTableId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that readFromParcel reads back one for one, so a new field
     * must go at the same position in both. The kind is written as its string value, so type must
     * be set before this call.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.type.value);

        parcel.writeInt(this.parentDataSourceId);
        parcel.writeString(this.parentIdField);
        parcel.writeInt(this.childDataSourceId);
        parcel.writeString(this.childIdField);
        parcel.writeString(this.parentLabelField);
        parcel.writeString(this.childLabelField);
        parcel.writeString(this.name);
        parcel.writeInt(this.junctionTableId);
    }

    /**
     * Reads in exactly the order writeToParcel writes. The type string goes back through
     * resolveType, which returns the same constant that was written.
     */
    public void readFromParcel(Parcel in) {

        this.id = in.readString();
        this.type = Type.resolveType(in.readString());

        this.parentDataSourceId = in.readInt();
        this.parentIdField = in.readString();
        this.childDataSourceId = in.readInt();
        this.childIdField = in.readString();
        this.parentLabelField = in.readString();
        this.childLabelField = in.readString();
        this.name = in.readString();
        this.junctionTableId = in.readInt();

    }




    /**
     * Rebuilds a Relationship by delegating to readFromParcel, so the read order lives in one
     * place.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Relationship createFromParcel(Parcel in) {
            Relationship relationship = new Relationship();
            relationship.readFromParcel(in);
            return relationship;
        }

        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };

    /**
     * Each kind carries the string used both in the JSON "type" key and in the parcel.
     */
    public enum Type {
        ONE_TO_ONE("OneToOne"),
        ONE_TO_MANY("OneToMany"),
        MANY_TO_MANY("ManyToMany");

        private String value;

        Type(String val) {
            this.value = val;
        }

        // Unknown values fall back to ONE_TO_ONE
        public static Type resolveType(String value) {
            // A linear scan over the constants' stored strings. A null input matches none, because
            // equals(null) is false, so it also falls back.
            for (Type type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return ONE_TO_ONE;
        }

    }
}
