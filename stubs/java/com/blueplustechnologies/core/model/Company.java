/*
 * Stand-in for the maker's model library, which is not served anywhere reachable: the company
 * that the app orders from, with the fields that each of its addresses has, in order.
 */
package com.blueplustechnologies.core.model;

import java.util.Collection;

public class Company {
    private Collection<AddressField> addressFieldRules;

    public Collection<AddressField> getAddressFieldRules() {
        return addressFieldRules;
    }
}
