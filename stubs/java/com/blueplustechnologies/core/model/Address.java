/*
 * Stand-in for the maker's model library, which is not served anywhere reachable: a delivery
 * address, made of the fields that the company's address-field rules ask for.
 */
package com.blueplustechnologies.core.model;

import java.util.Collection;

public class Address {
    private Integer id;
    private Collection<AddressField> addressFields;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Collection<AddressField> getAddressFields() {
        return addressFields;
    }

    public void setAddressFields(Collection<AddressField> addressFields) {
        this.addressFields = addressFields;
    }
}
