/*
 * Describes one configured data source and builds it from a Gson JSON object in parceFromJson,
 * which fills the identity fields, the field list, optional common and binding settings,
 * type-specific settings and relationships. The type chosen there decides which settings key is
 * read. It also decides which object getDataSourceActionsProvider returns later: the external
 * database settings, the web service settings, or a default provider for the other types. isRemote
 * combines the type with the common settings scope, and the field lookups scan the parsed field
 * list in order.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.database.relationship.Relationship;

import java.util.ArrayList;
import java.util.List;

public class DataSource {
    private static final String TAG = DataSource.class.getSimpleName();
    /**
     * Each constant carries the exact string used in the JSON "type" key.
     */
    public enum Type{
        SPREADSHEET("spreadsheet"), WEB_SERVICE("webService"), EXTERNAL_DB("externalDb"), FAVORITES("favorites");
        private final String value;

        private Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching is exact and case-sensitive, and anything unmatched, including null, falls back
         * to SPREADSHEET: "webService" gives WEB_SERVICE, while "WebService" gives SPREADSHEET.
         */
        public static Type fromValue(String value){
            for (Type type: Type.values()){
                if(type.getValue().equals(value)){
                    return type;
                }
            }
            return Type.SPREADSHEET;
        }
    }

    public enum Scope{
        GLOBAL("global"), RUNTIME("runtime"), LOCAL("local");

        private final String value;

        private Scope(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Same lookup as Type.fromValue, but the fallback is GLOBAL, so an unknown scope string
         * counts as remote in isRemote.
         */
        public static Scope fromValue(String value){
            for (Scope scope: Scope.values()){
                if(scope.getValue().equals(value)){
                    return scope;
                }
            }
            return Scope.GLOBAL;
        }
    }

    private String name = "";
    private String albumId = "";
    private String albumUsername = "";
    private String albumPassword = "";
    private String guid = "";
    private int id;
    /**
     * Null until set; getDataSourceActionsProvider switches on it and throws NullPointerException
     * while it is null.
     */
    private Type type;
    private String status = "";
    private List<DataField> fields = new ArrayList<>();
    private DataSourceCommonSettings commonSettings;
    /**
     * Null when the settings lack a categoryBinding key; otherwise a list, possibly empty.
     */
    private ArrayList<DataSourceBindingSettings> bindingSettings;
    private ArrayList<Relationship> relationships;

    private DataSourceWebServiceSettings webSettings;
    private DataSourceExternalDbSettings extDbSettings;

    /**
     * Returned by getDataSourceActionsProvider for SPREADSHEET and FAVORITES.
     */
    private DataSourceActionsProvider defaultActionsProvider = new SimpleDataSourceActionsProvider();

    /**
     * Keys type, albumId, albumUsername, albumPassword, guid, id, name and fields must be present,
     * because json.get returns null for an absent key and the chained getAs call then throws;
     * status, settings and relationships are optional.
     */
    public static DataSource parceFromJson(JsonObject json){
        DataSource source = new DataSource();

        // Type is set first because the settings switch below reads it back through getType.
        source.setType(Type.fromValue(json.get("type").getAsString()));
        source.setAlbumId(json.get("albumId").getAsString());
        source.setAlbumUsername(json.get("albumUsername").getAsString());
        source.setAlbumPassword(json.get("albumPassword").getAsString());
        source.setGuid(json.get("guid").getAsString());
        source.setId(json.get("id").getAsInt());
        source.setName(json.get("name").getAsString());

        JsonElement status = json.get("status");
        if(status != null){
            source.setStatus(status.getAsString());
        }

        JsonArray fieldArray = json.get("fields").getAsJsonArray();

        List<DataField> fieldsSet = new ArrayList<>();

        int i;
        // Fields keep their JSON order, which decides the match that getPrimaryKeyField and
        // getFieldById return first; an empty array gives an empty list.
        for(i=0;i<fieldArray.size();++i){
            DataField field = DataField.ParceFromJson(fieldArray.get(i).getAsJsonObject());
            fieldsSet.add(field);
        }

        source.setFields(fieldsSet);

        JsonElement settings = json.get("settings");
        if(settings != null){
            JsonObject setJson = settings.getAsJsonObject();

            JsonElement common = setJson.get("common");
            if(common != null){
                source.setCommonSettings(DataSourceCommonSettings.ParseFromJson(common.getAsJsonObject()));
            }

            JsonElement categoryBinding = setJson.get("categoryBinding");
            if(categoryBinding != null){
                source.bindingSettings = new ArrayList<>();
                // A single object becomes a one-item list, an array adds each element in order,
                // and any other shape leaves the list empty.
                if(categoryBinding.isJsonObject()) {

                    source.bindingSettings.add(DataSourceBindingSettings.ParseFromJson(categoryBinding.getAsJsonObject()));
                }else if(categoryBinding.isJsonArray()){
                    JsonArray categoryBindingArray = categoryBinding.getAsJsonArray();
                    for (i = 0; i < categoryBindingArray.size(); i++) {
                        source.bindingSettings.add(DataSourceBindingSettings.ParseFromJson(categoryBindingArray.get(i).getAsJsonObject()));
                    }
                }
            }

            // Only EXTERNAL_DB and WEB_SERVICE read a settings key here; if that key is absent,
            // the matching settings stay null, and so does the provider returned for that type.
            switch (source.getType()){
                case EXTERNAL_DB:
                    JsonElement dbSettings = setJson.get("extDbSettings");
                    if (dbSettings != null) {
                        source.setExtDbSettings(DataSourceExternalDbSettings.parse(dbSettings.getAsJsonObject()));
                    }

                    break;

                case WEB_SERVICE:
                    JsonElement webServiceSettings = setJson.get("webServiceSettings");
                    if(webServiceSettings != null){
                        source.setWebSettings(DataSourceWebServiceSettings.ParseFromJson(webServiceSettings.getAsJsonObject()));
                    }

                    break;
            }
        }

        // relationships stays null when the key is absent (getRelationships then reads it as none)
        // and becomes an empty list for an empty array.
        JsonElement relationships = json.get("relationships");
        if(relationships != null){
            source.relationships = new ArrayList<>();
            JsonArray rels = relationships.getAsJsonArray();
            for (i = 0; i < rels.size(); i++) {
                JsonObject relObj = rels.get(i).getAsJsonObject();
                source.relationships.add(Relationship.ParceFromJson(relObj));
            }
        }

        return source;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setAlbumUsername(String albumUsername) {
        this.albumUsername = albumUsername;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * EXTERNAL_DB and WEB_SERVICE are remote by type; other types are remote when common settings
     * exist with scope RUNTIME or GLOBAL. For example, a SPREADSHEET whose common settings omit
     * scope keeps the GLOBAL default and returns true, while LOCAL scope or no common settings
     * returns false.
     */
    public boolean isRemote() {
        Type type = this.getType();
        if((type == Type.EXTERNAL_DB) || (type == Type.WEB_SERVICE)){
            return true;
        }

        DataSourceCommonSettings commonSettings = this.getCommonSettings();
        if (commonSettings != null) {
            Scope scope = commonSettings.getScope();
            if (Scope.RUNTIME.equals(scope) || Scope.GLOBAL.equals(scope)) {
                return true;
            }
        }
        return false;
    }

    public void setFields(List<DataField> fields) {
        this.fields = fields;
    }

    public List<DataField> getFields() {
        return fields;
    }


    public void setCommonSettings(DataSourceCommonSettings commonSettings) {
        this.commonSettings = commonSettings;
    }

    public DataSourceCommonSettings getCommonSettings(){
        return  commonSettings;
    }

    public void setAlbumPassword(String albumPassword) {
        this.albumPassword = albumPassword;
    }


    /**
     * Returns the first field in list order flagged as primary key, or null when none is.
     */
    public DataField getPrimaryKeyField(){
        DataField res = null;
        for (DataField curField: fields) {
            if(curField.isPrimaryKey()){
                res = curField;
                break;
            }
        }

        return res;
    }

    /**
     * Compares ids after lowercasing both sides, so "Price" finds a field with id "price"; the
     * first match wins, no match gives null, and a null id argument throws.
     */
    public DataField getFieldById(String id) {
        DataField res = null;

        for(int i=0; i<fields.size(); ++i){
            if(fields.get(i).getId().toLowerCase().equals(id.toLowerCase())) {
                res = fields.get(i);
                break;
            }
        }

        return res;
    }


    /**
     * Builds a new list on each call, keeping field order; the list is empty when no field is
     * searchable.
     */
    public ArrayList<DataField> getSearchableFields(){
        ArrayList<DataField> searchableFields = new ArrayList<>();

        for (DataField curField: fields) {
            if(curField.isSearchable()){
                searchableFields.add(curField);
            }
        }

        return searchableFields;
    }

    public void setWebSettings(DataSourceWebServiceSettings webSettings) {
        this.webSettings = webSettings;
    }

    public DataSourceWebServiceSettings getWebSettings(){
        return  webSettings;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * When the relationships key was absent, each call returns a fresh empty list, so adding to it
     * changes nothing; otherwise the stored list itself is returned.
     */
    public ArrayList<Relationship> getRelationships() {
        return relationships != null ? relationships : new ArrayList<Relationship>();
    }

    public DataSourceExternalDbSettings getExtDbSettings() {
        return extDbSettings;
    }

    public void setExtDbSettings(DataSourceExternalDbSettings extDbSettings) {
        this.extDbSettings = extDbSettings;
    }

    /**
     * For example, a WEB_SERVICE source returns its web settings, an EXTERNAL_DB source its
     * external database settings, and SPREADSHEET or FAVORITES the shared default provider.
     */
    public DataSourceActionsProvider getDataSourceActionsProvider(){
        DataSourceActionsProvider provider;

        switch (type){
            case EXTERNAL_DB:
                provider = getExtDbSettings();
                break;

            case WEB_SERVICE:
                provider = getWebSettings();
                break;

            default:
                provider = defaultActionsProvider;
        }

        return provider;
    }
}
