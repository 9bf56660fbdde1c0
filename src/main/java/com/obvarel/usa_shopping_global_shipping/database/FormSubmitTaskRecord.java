/*
 * Describes one queued form submission as a row of the SubmitTasks table. The form value, its
 * actions and the chosen report format are stored as serialized blobs, next to creation and update
 * times and a finished flag. The copy constructor builds an unsaved duplicate, and the nested enum
 * maps integer codes back to report formats.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "SubmitTasks")
public class FormSubmitTaskRecord {

    /**
     * Assigned by the database on insert; null until the record is added.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Actions actions = new Actions();

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;


    @DatabaseField(columnName = "user_format", dataType = DataType.SERIALIZABLE)
    private UserChosenReportType userChosenReportType = UserChosenReportType.DEFAULT;

    @DatabaseField(columnName = "createdAt")
    private Date createdAt;

    @DatabaseField(columnName = "lastUpdateAt")
    private Date lastUpdateAt;

    /**
     * FormSubmitTaskHelper queries this column by name to list or delete tasks that are not
     * finished.
     */
    @DatabaseField(columnName = "finished")
    private boolean finished;


    public FormSubmitTaskRecord() {

    }

    /**
     * The id is left null so the copy is inserted as a new row; the form value is cloned under its
     * own control id, and the actions get a new list holding the same action objects.
     */
    public FormSubmitTaskRecord(FormSubmitTaskRecord other) {
        formValue = other.formValue.clone(other.formValue.getControlId());
        createdAt = other.createdAt;
        lastUpdateAt = other.lastUpdateAt;
        finished = other.finished;
        userChosenReportType = other.userChosenReportType;
        actions = new Actions();
        actions.getList().addAll(other.getActions().getList());
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public Actions getActions() {
        return actions;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setLastUpdateAt(Date lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public UserChosenReportType getUserChosenReportType() {
        return userChosenReportType;
    }

    public void setUserChosenReportType(UserChosenReportType userChosenReportType) {
        this.userChosenReportType = userChosenReportType;
    }

    public enum UserChosenReportType implements Serializable {
        DEFAULT(0),
        XLS(1),
        PDF(2),
        BOTH(3);

        private final int value;

        UserChosenReportType(int value) {
            this.value = value;
        }

        /**
         * Searches the constants in order; an unknown code falls back to DEFAULT, e.g. 2 gives PDF
         * but 9 gives DEFAULT.
         */
        public static UserChosenReportType fromValue(int target) {
            for (UserChosenReportType type : UserChosenReportType.values()) {
                if (type.value == target) {
                    return type;
                }
            }

            return DEFAULT;
        }
    }
}
