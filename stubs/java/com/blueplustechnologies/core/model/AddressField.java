/*
 * Stand-in for the maker's model library, which is not served anywhere reachable: one named field
 * of an address, and, in Company, the rule that asks for it.
 */
package com.blueplustechnologies.core.model;

public class AddressField {
    private String fieldName;
    private String fieldValue;

    public AddressField() {
    }

    public AddressField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }
}
